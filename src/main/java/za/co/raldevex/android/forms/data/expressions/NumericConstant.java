/*
 * Leaf expression wrapping a fixed Number; validate rejects a null constant, and the node has no
 * child nodes to substitute.
 */
package za.co.raldevex.android.forms.data.expressions;

final
class NumericConstant extends NumericExpression
{
    private Number constant;


    NumericConstant(Number constant)
    {
        this.constant = constant;
    }


    @Override
    public void
    validate()
    {
        if (this.constant == null)
        {
                throw new IllegalStateException("constant value cannot be null");
        }
    }


    @Override
    public Number
    getNumericValue()
    {
        // A null constant makes hasValue false and getValue null through NumericExpression.
        return(this.constant);
    }


    @Override
    public void
    substituteNode(DataModelNode node, DataModelNode replacement)
    {
    }
}
