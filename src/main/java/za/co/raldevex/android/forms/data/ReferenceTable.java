/*
 * Groups a table's columns by identifier and keeps a row figure taken from the columns' highest
 * row indices. The identifier is required and trimmed, and the column map is kept as given, or
 * replaced by an empty map when it is null.
 */
package za.co.raldevex.android.forms.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReferenceTable
   {

   // ============================================================
   // fields
   // ============================================================

   private String                       name;
   private String                       identifier;
   private Map<String, ReferenceColumn> columnsByIdentifier;
   /**
    * The largest maxRowIndex among the columns, floored at 0. Columns with max indices 3 and 7
    * give 7, and a table with no columns or only empty columns (index -1) gives 0.
    */
   private int rowCount;

   // ============================================================
   // construction
   // ============================================================

   public ReferenceTable(String name, String identifier, Map<String, ReferenceColumn> columnsByIdentifier)
      {
      if(identifier == null || identifier.trim().length() == 0)
         {
         throw new IllegalArgumentException("Reference table identifier can't be blank");
         }//if

      this.name = name;
      this.identifier = identifier.trim();

      setColumns(columnsByIdentifier);
      }//constructor

   // ============================================================
   // public getters
   // ============================================================

   public String getName()
      {
      return name;
      }//method

   public String getIdentifier()
      {
      return identifier;
      }//method

   public ReferenceColumn getColumn(String identifier)
      {
      // Returns null when the map has no column under this identifier.
      return this.columnsByIdentifier.get(identifier);
      }//method

   public Collection<ReferenceColumn> getColumns()
      {
      // Returns the map's values view, not a copy.
      return columnsByIdentifier.values();
      }//method

   // ============================================================
   // private setters
   // ============================================================

   private void setColumns(Map<String, ReferenceColumn> map)
      {
      this.columnsByIdentifier = map == null ? new HashMap<String, ReferenceColumn>() : map;
      rowCount = 0;
      for(ReferenceColumn c : this.columnsByIdentifier.values())
         {
         rowCount = Math.max(rowCount, c.getMaxRowIndex());
         }//for
      }//method

   public int getRowCount()
      {
      return rowCount;
      }//method

   // ============================================================
   // end of class
   // ============================================================

   }//class
