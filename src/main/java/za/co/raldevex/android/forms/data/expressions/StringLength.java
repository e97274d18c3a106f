/*
 * Function returning the character count of its single argument as a long-form Number. The
 * argument may be of any type; its string value is measured.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * String function returning the number of characters in a string argument.
 * This function requires a single argument.
 */
final
class StringLength extends NumericExpression implements Function
{
    private ExpressionList args;


    @Override
    public void
    setArgs(ExpressionList    args,
            DataModelNode node)
    {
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
        // Only the count is checked, since any expression has a string value.
        if (this.args == null || !(this.args.itemCount() == 1))
        {
                throw new IllegalStateException("only accepts single argument");
        }

        this.args.validate();
    }


    @Override
    public Number
    getNumericValue()
    {
	String value = this.args.getItem(0).getValue();

        // A null string counts as 0, so the result is never null; "abc" gives 3.
        return(new Number(value == null ? 0L : value.length()));
    }


    @Override
    public void
    substituteNode(DataModelNode node, DataModelNode replacement)
    {
        // Assumes setArgs has supplied a list.
        this.args.substituteNode(node, replacement);
    }
}
