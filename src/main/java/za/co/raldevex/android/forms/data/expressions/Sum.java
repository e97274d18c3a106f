package za.co.raldevex.android.forms.data.expressions;

/**
 * Implementation of a sum operation
 *
 */
final class Sum extends NumericExpression implements Function {
    /**
     * Expression arguments
     */
    private ExpressionList args;

    /**
     * Adds a number to a total
     *
     * @param total      The total
     * @param expression An expression containing the value to adds, which may contain simple or compound values
     * @return The total - either unaltered or incremented by the number
     */
    private static Number add(Number total, Expression expression) {
        // A null expression leaves the total unchanged.
        if (expression != null) {
            if (expression.isList()) {
                ValueList list = expression.asList();
                int count = list == null ? 0 : list.itemCount();

                // Lists of any size but one, and non-numeric lists, are summed item by item. The
                // method recurses, so nested lists are flattened into the total.
                if (count != 1 || !expression.isNumeric()) {
                    for (int item = 0; item < count; item++)
                        total = add(total, list.getItem(item));

                    return total;
                }
                // if the expression has one item and is numeric then discard the list() and treat the function as though it had been called
                // with the single argument itself.
            }

            // Expressions that are neither lists nor numeric are skipped rather than rejected.
            if (expression.isNumeric()) {
                NumericValue value = expression.asNumeric();

                // Null values are skipped and leave the total unaltered.
                if (value != null) {
                    Number n = value.getNumericValue();
                    if (n != null)
                        total = Number.add(total, n);
                }
            }
        }

        return total;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Function#setArgs(za.co.raldevex.android.forms.data.expressions.ExpressionList, za.co.raldevex.android.forms.data.expressions.DataModelNode)
     */
    public void setArgs(ExpressionList args, DataModelNode contextNode) {
        this.args = args;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Function#hasArgs()
     */
    public boolean hasArgs() {
        // True only with at least one item. The single-argument functions accept an empty list
        // object here and leave the count check to validate().
        return this.args != null && this.args.itemCount() > 0;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Function#deferArgumentParsing()
     */
    public boolean deferArgumentParsing() {
        return true;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Expression#validate()
     */
    public void validate() {
        if (args != null)
            for (int item = 0; item < args.itemCount(); item++)
                args.getItem(item).validate();
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.NumericExpression#getNumericValue()
     */
    public Number getNumericValue() {
        // The total starts at integer zero, so a call with no arguments, or only null values,
        // returns 0 rather than null.
        Number total = new Number(0L);

        if (args != null)
            for (int item = 0; item < args.itemCount(); item++)
                total = add(total, args.getItem(item));

        return total;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Expression#substituteNode(za.co.raldevex.android.forms.data.expressions.DataModelNode, za.co.raldevex.android.forms.data.expressions.DataModelNode)
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
}
