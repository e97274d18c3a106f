/*
 * Holds a resource's reference tables keyed by identifier, backed by a database for each resource
 * through ReferenceDataSqlHelper. getReferenceData loads the tables from an existing database and
 * returns null when there is none. generate parses JSON through ReferenceDataJsonHelper and writes
 * the tables to SQL, deleting the database and rethrowing if construction or the write fails.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;

import com.google.gson.stream.JsonReader;

import java.util.Collection;
import java.util.Map;

import za.co.raldevex.android.forms.data.sql.ReferenceDataSqlHelper;

public class ReferenceData
   {
   // ============================================================
   // fields
   // ============================================================

   private Resource                resource;
   /**
    * Filled either from SQL or from parsed JSON; getTable reads it directly.
    */
   private Map<String, ReferenceTable> tablesByIdentifier;
   private ReferenceDataSqlHelper  sqlHelper;

   // ============================================================
   // construction
   // ============================================================

   private ReferenceData(Resource resource, Context context)
      {
      this.resource = resource;
      this.sqlHelper = new ReferenceDataSqlHelper(resource, context);
      // Tables are read from SQL at construction; the only caller shown, getReferenceData, reaches
      // this constructor after referenceDataExists has found the database.
      this.tablesByIdentifier = sqlHelper.readReferenceTablesByIdentifier();
      }//constructor

   private ReferenceData(Resource resource, Context context, Map<String, ReferenceTable> tablesByIdentifier)
      {
      this.resource = resource;
      this.sqlHelper = new ReferenceDataSqlHelper(resource, context);
      this.tablesByIdentifier = tablesByIdentifier;
      }//constructor

   // ============================================================
   // public static methods
   // ============================================================

   public static ReferenceData getReferenceData(Resource resource, Context context)
      {
      return referenceDataExists(resource, context) ? new ReferenceData(resource, context) : null;
      }//method

   public static ReferenceData generate(Resource resource, JsonReader reader, Context context) throws Exception
      {
      Map<String, ReferenceTable> tablesByIdentifier = null;
      // Parsing happens before any database is touched, so malformed JSON throws here without
      // needing cleanup.
      tablesByIdentifier = ReferenceDataJsonHelper.readReferenceTablesByIdentifier(reader);

      ReferenceData data = null;
      try
         {
         data = new ReferenceData(resource, context, tablesByIdentifier);
         data.writeTablesToSql();
         }//try
      catch(Exception e)
         {
         // Removes a partly written database so a later getReferenceData doesn't find and load it,
         // then rethrows the original exception.
         ReferenceDataSqlHelper.deleteDatabase(resource, context);
         throw e;
         }//catch

      return data;
      }//method

   static void addDatabaseNames(Resource resource, Collection<String> databaseNames)
      {
      ReferenceDataSqlHelper.addDatabaseNames(resource, databaseNames);
      }//method

   private static boolean referenceDataExists(Resource resource, Context context)
      {
      return ReferenceDataSqlHelper.databaseExists(resource, context);
      }//method

   // ============================================================
   // public methods
   // ============================================================

   public Resource getResource()
      {
      return resource;
      }//method

   /**
    * Returns null when the map has no table under this identifier.
    */
   public ReferenceTable getTable(String identifier)
      {
      return this.tablesByIdentifier.get(identifier);
      }//method

   // ============================================================
   // sql methods
   // ============================================================

   private void writeTablesToSql() throws ResourceException
      {
      sqlHelper.writeReferenceTables(tablesByIdentifier.values());
      }//method

   // ============================================================
   // end of class
   // ============================================================

   }//class
