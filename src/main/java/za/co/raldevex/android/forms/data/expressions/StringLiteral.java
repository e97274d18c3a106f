/*
 * Leaf expression holding fixed text; a null literal reads as the empty string, and an empty or
 * null literal has no value.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Represents a string whose value is known at parse time.
 */
final
class StringLiteral extends Expression
{
    private String literal;


    StringLiteral(String value)
    {
        this.literal = value;
    }


    @Override
    public void
    validate()
    {
    }


    @Override
    public String
    getValue()
    {
        // Callers never receive null from this node.
        return(this.literal == null ? "" : this.literal);
    }


    @Override
    public boolean
    hasValue()
    {
        // Empty text is treated the same as absent text.
        return(this.literal != null && this.literal.length() > 0);
    }


    @Override
    public void
    substituteNode(DataModelNode existingNode, DataModelNode replacement)
    {
    }
}
