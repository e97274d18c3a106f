/*
 * Base for functions whose arguments are all numeric. setArgs stores the argument list, ignoring
 * the node argument. validate requires at least one argument, validates the whole list, then
 * checks each item is numeric. argValue reads one evaluated argument for subclasses to combine.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for functions which return numeric results.
 */
abstract class NumericFunction extends NumericExpression implements Function
{
    protected ExpressionList args;


    @Override
    public void
    setArgs(ExpressionList    args,
            DataModelNode node)
    {
        // The node parameter is not used here.
        this.args = args;
    }


    @Override
    public boolean
    hasArgs()
    {
        return(this.args != null);
    }


    @Override
    public boolean
    deferArgumentParsing()
    {
        return(false);
    }


    @Override
    public void
    validate()
    {
        // An empty list fails the same way as a missing one.
        if (this.args == null || this.args.itemCount() == 0)
        {
                throw new IllegalStateException("function requires at least"
                                                + " one argument");
        }

        this.args.validate();
        for (int i = 0; i < this.args.itemCount(); ++i)
        {
                if (!this.args.getItem(i).isNumeric())
                {
                        throw new IllegalStateException("arguments must be"
                                                        + " numeric");
                }
        }
    }


    protected int
    argCount()
    {
        return(this.args.itemCount());
    }


    protected Number
    argValue(int argIndex)
    {
        // Assumes validate has passed; a negative or too-large index is not checked here.
        return(this.args.getItem(argIndex).asNumeric().getNumericValue());
    }


    @Override
    public void
    substituteNode(DataModelNode node, DataModelNode replacement)
    {
        this.args.substituteNode(node, replacement);
    }
}
