package za.co.raldevex.android.forms.data.expressions;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.ReferenceColumn;
import za.co.raldevex.android.forms.data.ReferenceTable;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;

/**
 * Performs a value lookup in a reference data set, given a key column name, value
 * column name, and key value. Example call:
 * 
 * {@code lookup('countries', 'capital_by_country', 'country', 'capital', 'South Africa')}
 * 
 * This symbolises: find in resource 'countries', the table 'capital_by_country'.
 * Match the value 'South Africa' in the column 'country' to retrieve the
 * text 'Pretoria' from the column 'capital'.
 * 
 * The function expects 5 arguments:
 *   - the resource identifier (eg. "countries")
 *   - the reference table identifier (eg. "capital_by_country")
 *   - the name of the key column (eg. "country"), where we perform the lookup
 *     and seek a match
 *   - the name of the value column (eg. "capital"), from where we retrieve
 *     the value
 *   - the key value (eg. "South Africa") we are seeking
 * 
 * N.B. the lookup is performed on only the first match that is found. So if a
 * key had multiple values it would only return the value that appears nearer
 * the top of the table rows. This could be considered a limitation.
 * 
 */
final class Lookup extends Expression implements Function
{  
    // Cached lookup table data
    private ReferenceTable referenceTable;
    private ExpressionList args;
    /**
     * One flag covers every failure kind, so at most one error is logged per instance over its
     * lifetime.
     */
    private boolean resourceErrorAlreadyLogged = false;

    Lookup()
    {
    }
    
    public void setArgs(ExpressionList args, DataModelNode context)
    {
        this.args = args;
    }

    public boolean hasArgs()
    {
        return args != null;
    }

    public boolean deferArgumentParsing()
    {
        return false;
    }

    public void validate()
    {
        if (args == null || args.itemCount() != 5) {
            // Exactly five arguments are required; their types are not checked, as every argument
            // is read as a string through getValue().
            throw new IllegalStateException("function requires 5 arguments: " +
                "lookup(resource, table, key_column, value_column, key_value) ");
        }
        args.validate();
    }

    @Override
    public String getValue()
    {
        String result = null;
        ReferenceTable rdt = getReferenceTable();
        if (rdt != null) {
            // Column names and the key value are evaluated on every call, but the table is cached,
            // so changes to the first two arguments after a successful lookup are not seen.
            String keyColumnName = args.getItem(2).getValue();
            ReferenceColumn keyColumn = rdt.getColumn(keyColumnName);
            String valueColumnName = args.getItem(3).getValue();
            ReferenceColumn valueColumn = rdt.getColumn(valueColumnName);
            if (keyColumn != null && valueColumn != null) {
                String findKeyValue = args.getItem(4).getValue();
                int rowIndex = keyColumn.getRowIndex(findKeyValue);
                // A negative index means no row matched the key, leaving the result null.
                if (rowIndex >= 0) {
                    result = valueColumn.getRowValue(rowIndex);
                }
            } else {
                if (!resourceErrorAlreadyLogged) {
                    FormsLog.logErrorLocally(getClass().getName(), "getValue()",
                        "Table " + rdt.getIdentifier() + " in resource " +
                        args.getItem(0).getValue() + " is missing key column " +
                        keyColumnName + " and/or value column" + valueColumnName);
                    resourceErrorAlreadyLogged = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasValue()
    {
        String v = getValue();
        // An empty string counts as no value, the same as null.
        return v != null && v.length() > 0;
    }

    private ReferenceTable getReferenceTable()
    {
        // Only a found table is cached; a missing resource or table is looked up again on every
        // call, though it is logged only once.
        if (referenceTable == null) {
            String resourceId = args.getItem(0).getValue();
            Resource resource = ResourceStore.getInstance().getResource(resourceId);
            if (resource == null) {
                if (!resourceErrorAlreadyLogged) {
                    FormsLog.logErrorLocally(getClass().getName(), "getReferenceTable()",
                        "No resource available for identifier " + resourceId);
                    resourceErrorAlreadyLogged = true;
                }
                return null;
            }
            String referenceTableId = args.getItem(1).getValue();
            referenceTable = resource.getReferenceData().getTable(referenceTableId);
            if (referenceTable == null) {
                if (!resourceErrorAlreadyLogged) {
                    FormsLog.logErrorLocally(getClass().getName(), "getReferenceTable()",
                        "Resource " + resourceId + " does not contain a table with identifier " +
                        referenceTableId);
                    resourceErrorAlreadyLogged = true;
                }
                return null;
            }
        }
        return referenceTable;
    }

    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        args.substituteNode(existingNode, replacementNode);
    }
}
