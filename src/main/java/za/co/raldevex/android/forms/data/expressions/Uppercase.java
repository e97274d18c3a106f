/*
 * Upper-cases the string value of its single argument, passing null through unchanged. validate
 * enforces exactly one argument before getValue reads item 0. hasValue calls getValue, so the
 * argument is evaluated again on every call.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Implementation of the upper-case function
 *
 */
final class Uppercase extends Expression implements Function {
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
        // Any non-null list passes here, and the one-argument rule is left to validate.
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

    /**
     * Returns the upper-case string value of the argument
     *
     * @return The string
     */
    public String getValue() {
        String value = args.getItem(0).getValue();
        // toUpperCase with no locale uses the device's default locale, so results can differ
        // between locales for some letters.
        return value != null ? value.toUpperCase() : null;
    }

    public boolean hasValue() {
        // An argument whose value is an empty string counts as having no value, the same as null.
        String value = getValue();
        return value != null && value.length() > 0;
    }

    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.Expression#substituteNode(za.co.raldevex.android.forms.data.expressions.DataModelNode, za.co.raldevex.android.forms.data.expressions.DataModelNode)
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
}
