package za.co.raldevex.android.forms.data.expressions;

/**
 * Returns true if the first string contains the second string.
 */
final class Contains extends BooleanExpression implements Function {

    private ExpressionList args;

    @Override
    public void setArgs(ExpressionList arguments, DataModelNode context) {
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
     * Validates that this function has exactly two arguments
     */
    @Override
    public void validate() {
        // The count is checked before the arguments are validated, so getBooleanValue can rely on
        // two items.
        if (args == null || args.itemCount() != 2)
            throw new IllegalStateException("requires exactly two arguments");
        args.validate();    // ensure parsed OK
    }

    /**
     * Returns true if the first string contains the second string
     */
    @Override
    public Boolean getBooleanValue() {
        String arg1 = args.getItem(0).getValue();
        String arg2 = args.getItem(1).getValue();
        // An empty or null second argument always matches, even against a null first argument.
        // contains("", "a") is false. Matching is case-sensitive.
        if (arg2 == null || arg2.length() == 0)
            return true;
        else if (arg1 == null || arg1.length() == 0)
            return false;
        else
            return arg1.indexOf(arg2) != -1;
    }

    /**
     * Replaces all subnodes of the indicated existing node in this expression with the
     * indicated replacement node
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
}
