package za.co.raldevex.android.forms.data.expressions;

/**
 * The string concatenation function
 */
final class Concat extends Expression implements Function {

    private ExpressionList args;

    @Override
    public void setArgs(ExpressionList arguments, DataModelNode context) {
        // Null is accepted and means no argument list.
        this.args = arguments;
    }

    @Override
    public boolean hasArgs() {
        return args != null;
    }

    /**
     * Don't need to defer parsing
     */
    @Override
    public boolean deferArgumentParsing() {
        return false;
    }

    /**
     * Allows validation of the expression, throwing an IllegalStateException if the
     * expression is invalid, and doing nothing otherwise
     */
    @Override
    public void validate() {
        if (args != null) {
            args.validate();
        }
    }

    /**
     * Gets the result of concatenating the string values of all arguments,
     * skipping arguments with null values.
     */
    @Override
    public String getValue() {

        // Without args the result is an empty string, never null.
        if (args == null) {
            return "";
        }
        else {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < args.itemCount(); ++i) {
                Expression expr = args.getItem(i);
                String value = expr.getValue();
                // Null argument values are skipped, so "a", null, "b" gives "ab".
                if (value != null) {
                    result.append(value);
                }
            }
            return result.toString();
        }
    }

    /**
     * Returns whether a non-empty String value is available from the value for this
     * expression
     */
    @Override
    public boolean hasValue() {
        // This evaluates the whole concatenation. An empty result counts as no value.
        String value = getValue();
        return value != null && value.length() > 0;
    }

    /**
     * Replaces all subnodes of the indicated existing node in this expression with the
     * indicated replacement node
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        // This requires setArgs to have been given a list.
        args.substituteNode(existingNode, replacementNode);
    }
}
