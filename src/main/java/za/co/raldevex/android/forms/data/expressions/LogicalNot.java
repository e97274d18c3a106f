package za.co.raldevex.android.forms.data.expressions;

/**
 * Logical not(...) function. Argument must be a single boolean value. Returns
 * the logical negation of the argument, or null if the argument is null.
 * 
 */
final class LogicalNot extends BooleanExpression implements Function
{
    private ExpressionList args;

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
        // Arity and type are checked before the arguments are validated, so getBooleanValue() can
        // assume one boolean item.
        if (args == null || args.itemCount() != 1 || !args.getItem(0).isBoolean()) {
            throw new IllegalStateException("not(...) requires a single boolean argument");
        }
        args.validate();
    }

    @Override
    public Boolean getBooleanValue()
    {
        Boolean b = args.getItem(0).asBoolean().getBooleanValue();
        // Null stays null, so not(unknown) is still unknown rather than true.
        return b == null ? null : !b;
    }

    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        args.substituteNode(existingNode, replacementNode);
    }
}
