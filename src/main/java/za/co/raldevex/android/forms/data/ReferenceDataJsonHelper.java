/*
 * Parses reference data JSON with a streaming JsonReader into tables, columns and rows. The top
 * level is an array of table objects; each table has a columns array, and each column a rows array
 * of objects holding a row number and a value. Keys are compared case-insensitively, keys whose
 * value is JSON null are consumed and leave the field unset, and unknown keys are logged and
 * skipped. Duplicate table identifiers, column identifiers or row numbers raise ResourceException.
 */
package za.co.raldevex.android.forms.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import za.co.raldevex.android.forms.FormsLog;

class ReferenceDataJsonHelper
   {

   public static Map<String, ReferenceTable> readReferenceTablesByIdentifier(JsonReader reader) throws IOException, ResourceException
      {
      Map<String, ReferenceTable> tablesByIdentifier = new HashMap<String, ReferenceTable>();

      reader.beginArray();
      while(reader.hasNext())
         {
         ReferenceTable table = readReferenceTable(reader);
         String identifier = table.getIdentifier();
         // Identifiers are unique at each level; a second table with the same identifier aborts
         // the whole parse rather than replacing the first.
         if(tablesByIdentifier.containsKey(identifier))
            {
            throw new ResourceException("Reference data contains multiple tables with identifier " + identifier);
            }//if
         tablesByIdentifier.put(identifier, table);
         }//while
      reader.endArray();

      return tablesByIdentifier;
      }//method

   private static ReferenceTable readReferenceTable(JsonReader reader) throws IOException, ResourceException
      {
      String tableName = null;
      String tableIdentifier = null;
      Map<String, ReferenceColumn> columnsByIdentifier = null;

      reader.beginObject();
      while(reader.hasNext())
         {
         // Lowercased with Locale.US, so "Table_ID" matches "table_id" whatever the device locale
         // is.
         String jsonKey = reader.nextName().toLowerCase(Locale.US);
         // A null value is consumed here to keep the reader in step, and the field stays null. A
         // null or missing table_id then makes the ReferenceTable constructor throw
         // IllegalArgumentException.
         if(reader.peek() == JsonToken.NULL)
            {
            reader.nextNull();
            }//if
         else if(jsonKey.equals("table_name"))
            {
            tableName = reader.nextString().trim();
            }//if
         else if(jsonKey.equals("table_id"))
            {
            tableIdentifier = reader.nextString().trim();
            }//if
         else if(jsonKey.equals("columns"))
            {
            columnsByIdentifier = readColumnsByIdentifier(reader);
            }//if
         else
            {
            FormsLog.logWarning("", "", "Unrecognized key '" + jsonKey + "' in reference table JSON.");
            // skipValue consumes the whole value, nested arrays and objects included, so parsing
            // continues at the next key.
            reader.skipValue();
            }//else
         }//while
      reader.endObject();

      // A table without a columns key passes null here, which ReferenceTable replaces with an
      // empty map.
      return new ReferenceTable(tableName, tableIdentifier, columnsByIdentifier);
      }//method

   private static Map<String, ReferenceColumn> readColumnsByIdentifier(JsonReader reader) throws IOException, ResourceException
      {
      Map<String, ReferenceColumn> columnsByIdentifier = new HashMap<String, ReferenceColumn>();

      reader.beginArray();
      while(reader.hasNext())
         {
         ReferenceColumn column = readReferenceColumn(reader);
         String identifier = column.getIdentifier();
         if(columnsByIdentifier.containsKey(identifier))
            {
            throw new ResourceException("Reference data contains multiple columns with identifier " + identifier);
            }//if
         columnsByIdentifier.put(identifier, column);
         }//while
      reader.endArray();

      return columnsByIdentifier;
      }//method

   private static ReferenceColumn readReferenceColumn(JsonReader reader) throws IOException, ResourceException
      {
      String columnName = null;
      Integer columnNumber = null;
      String columnIdentifier = null;
      Map<Integer, String> rowValues = null;

      reader.beginObject();
      while(reader.hasNext())
         {
         String jsonKey = reader.nextName().toLowerCase(Locale.US);
         if(reader.peek() == JsonToken.NULL)
            {
            reader.nextNull();
            }//if
         else if(jsonKey.equals("column_name"))
            {
            columnName = reader.nextString().trim();
            }//if
         else if(jsonKey.equals("column_number"))
            {
            // columnNumber stays null when the key is absent or null.
            columnNumber = reader.nextInt();
            }//if
         else if(jsonKey.equals("column_id"))
            {
            columnIdentifier = reader.nextString().trim();
            }//if
         else if(jsonKey.equals("rows"))
            {
            rowValues = readRowValues(reader);
            }//if
         else
            {
            FormsLog.logWarning("", "", "Unrecognized key '" + jsonKey + "' in reference column JSON.");
            reader.skipValue();
            }//else
         }//while
      reader.endObject();

      // A blank or missing column_id makes the ReferenceColumn constructor throw
      // IllegalArgumentException. Missing rows give a column with no rows and a max index of -1.
      return new ReferenceColumn(columnName, columnNumber, columnIdentifier, rowValues);
      }//method

   private static Map<Integer, String> readRowValues(JsonReader reader) throws IOException, ResourceException
      {
      Map<Integer, String> rowValues = new HashMap<Integer, String>();

      reader.beginArray();
      while(reader.hasNext())
         {
         readRowValue(reader, rowValues);
         }//while
      reader.endArray();

      return rowValues;
      }//method

   private static void readRowValue(JsonReader reader, Map<Integer, String> rowValues) throws IOException, ResourceException
      {
      Integer index = null;
      String value = null;

      reader.beginObject();
      while(reader.hasNext())
         {
         String jsonKey = reader.nextName().toLowerCase(Locale.US);
         if(reader.peek() == JsonToken.NULL)
            {
            reader.nextNull();
            }//if
         else if(jsonKey.equals("row_number"))
            {
            index = reader.nextInt();
            }//if
         else if(jsonKey.equals("row_value"))
            {
            value = reader.nextString().trim();
            }//if
         else
            {
            FormsLog.logWarning("", "", "Unrecognized key '" + jsonKey + "' in reference column JSON.");
            reader.skipValue();
            }//else
         }//while
      reader.endObject();

      // Rows are keyed by row_number, so it is required: a row without one, with a negative one,
      // or repeating an earlier one throws ResourceException. row_value may be absent, which
      // stores null for that index; for example, {"row_number": 2} maps 2 to null.
      if(index == null)
         {
         throw new ResourceException("Reference data row is missing row_number");
         }//if

      if(index < 0)
         {
         throw new ResourceException("Reference data row has negative row_number");
         }//if

      if(rowValues.containsKey(index))
         {
         throw new ResourceException("Reference data rows have duplicate row_number " + index.toString());
         }//if

      rowValues.put(index, value);
      }//method

   }//class
