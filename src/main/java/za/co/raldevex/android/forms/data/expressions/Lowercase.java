/*
 * Implements a one-argument function that returns its argument's text in lower case, and passes a
 * missing value through as null.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Lowercase(string) function.
 */
final class Lowercase extends Expression implements Function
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
        if (args == null || args.itemCount() != 1) {
            throw new IllegalStateException("only accepts single argument");
        }
        args.validate();
    }

    @Override
    public String getValue()
    {
        String s = args.getItem(0).getValue();
        // With no argument, toLowerCase() uses the default locale, so the result can differ
        // between device locales.
        return s == null ? null : s.toLowerCase();
    }

    @Override
    public boolean hasValue()
    {
        String s = getValue();
        // Empty text counts as no value, so this is false both for a missing argument and for "".
        return s != null && s.length() > 0;
    }

    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        args.substituteNode(existingNode, replacementNode);
    }
}
