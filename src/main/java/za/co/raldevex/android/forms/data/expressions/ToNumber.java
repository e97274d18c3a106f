/*
 * Converts the string value of its single argument to a number by parsing it with Double.valueOf.
 * A null string gives a null result, and any failure gives NaN rather than an exception. validate
 * enforces the single-argument rule, and evaluation reads only item 0.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Converts its single argument to a number.
 *
 */
final class ToNumber extends NumericExpression implements Function {
    /**
     * Expression arguments
     */
    private ExpressionList args;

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
        // A list of any length satisfies this, and validate rejects any count other than one.
        return this.args != null;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Function#deferArgumentParsing()
     */
    public boolean deferArgumentParsing() {
        return false;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Expression#validate()
     */
    public void validate() {
        if (args == null || args.itemCount() != 1)
            throw new IllegalStateException("only accepts single argument");

        args.validate();
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.NumericExpression#getNumericValue()
     */
    public Number getNumericValue() {
        Number number;

        try {
            // Only the string form of the argument is used, so a numeric argument is first
            // rendered as text and then parsed back.
            String stringValue = args.getItem(0).getValue();

            if (stringValue == null) {
                number = null;
            } else {
                // Double.valueOf trims surrounding whitespace and accepts signs and exponents, so
                // " 1.5e2 " becomes 150.0, while "12abc" throws and falls through to NaN.
                Double value = Double.valueOf(stringValue);
                number = new Number(value.doubleValue());
            }
        } catch (Exception e) {
            // Any exception at all lands here, including one from getItem or getValue, so callers
            // see NaN instead of a failure.
            number = new Number(Double.NaN);
        }

        return number;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Expression#substituteNode(za.co.raldevex.android.forms.data.expressions.DataModelNode, za.co.raldevex.android.forms.data.expressions.DataModelNode)
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
}
