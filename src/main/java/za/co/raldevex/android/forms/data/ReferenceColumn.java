package za.co.raldevex.android.forms.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One column of reference data. It holds row values keyed by row index, plus a reverse lookup from
 * value to index that is built lazily.
 */
public class ReferenceColumn
   {

   // ============================================================
   // fields
   // ============================================================

   private volatile Map<String, Integer> rowIndicesByValue;
   private Map<Integer, String> rowValues;
   private int                  maxRowIndex;
   private String               name;
   private Integer              number;
   private String               identifier;

   // ============================================================
   // construction
   // ============================================================

   public ReferenceColumn(String name, Integer number, String identifier, Map<Integer, String> values)
      {
      // A null or blank identifier is rejected, and the stored identifier is trimmed.
      if(identifier == null || identifier.trim().length() == 0)
         {
         throw new IllegalArgumentException("Reference column identifier can't be blank");
         }//if

      this.name = name;
      this.number = number;
      this.identifier = identifier.trim();

      setRowValues(values);
      }//constructor

   // ============================================================
   // public getters
   // ============================================================

   public String getName()
      {
      return name;
      }//method

   public Integer getNumber()
      {
      return number;
      }//method

   public String getIdentifier()
      {
      return identifier;
      }//method

   public int getRowIndex(String value)
      {
      if(this.rowIndicesByValue == null)
         {
         buildValueToIndexMap();
         }//if
      Integer index = this.rowIndicesByValue.get(value);
      // Returns -1 for a value that appears in no row.
      return index == null ? -1 : index;
      }//method

   public String getRowValue(int index)
      {
      // Indices outside 0..maxRowIndex, and gaps inside that range, give null.
      return rowValues != null && index >= 0 && index <= maxRowIndex ? rowValues.get(index) : null;
      }//method

   public int getMaxRowIndex()
      {
      return maxRowIndex;
      }//method

   // ============================================================
   // initialization
   // ============================================================

   private void setRowValues(Map<Integer, String> values)
      {
      // Keys must be non-null. With no values, maxRowIndex is -1. Keys 0, 2 and 5 give maxRowIndex
      // 5.
      if(values != null && !values.isEmpty())
         {
         int maxIndex = -1;

         Set<Integer> keySet = values.keySet();
         for(Integer i : keySet)
            {
            maxIndex = Math.max(maxIndex, i);
            }//for

         rowValues = new HashMap<Integer, String>();
         for(Integer i : keySet)
            {
            String v = values.get(i);
            rowValues.put(i, v);
            }//for
         maxRowIndex = maxIndex;
         }//if

      else
         {
         rowValues = new HashMap<Integer, String>();
         maxRowIndex = -1;
         }//else
      }//method

   /**
    * Built on first lookup. Synchronized with a second null check so only one thread builds it,
    * and the volatile field is assigned only after the map is full, so a reader sees it whole.
    */
   private synchronized void buildValueToIndexMap()
      {
      if(this.rowIndicesByValue == null)
         {
         Map<String, Integer> indices = new HashMap<String, Integer>();
         for(Map.Entry<Integer, String> entry : rowValues.entrySet())
            {
            String v = entry.getValue();
            if(v != null)
               {
               Integer existing = indices.get(v);
               // When a value occurs in several rows, the lowest index wins: "a" at rows 1 and 4
               // maps to 1.
               if(existing == null || existing > entry.getKey())
                  {
                  indices.put(v, entry.getKey());
                  }//if
               }//if
            }//for
         // null maps to the highest index whose value is absent or null. Keys 0, 1 and 3 with
         // maxRowIndex 3 give null -> 2.
         for(int i = maxRowIndex; i >= 0; i--)
            {
            if(rowValues.get(i) == null)
               {
               indices.put(null, i);
               break;
               }//if
            }//for
         this.rowIndicesByValue = indices;
         }//if
      }//method

   // ============================================================
   // end of class
   // ============================================================

   }//class
