/*
 * Base for one-operand arithmetic nodes. setOperand stores the operand and links it back to this
 * node as parent. validate requires a non-null numeric operand before recursing into it.
 * operandValue reads the operand's number for subclasses.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for arithmetic operators on a single numeric operand.
 */
abstract class NumericUnaryExpression extends NumericExpression
                                      implements UnaryOperator
{
    protected Expression operand;


    @Override
    public Expression
    getOperand()
    {
        return(this.operand);
    }


    @Override
    public void
    setOperand(Expression operand)
    {
        this.operand = operand;
        if (operand != null)
        {
                operand.setParent(this);
        }
    }


    public Number
    operandValue()
    {
        // Relies on validate having confirmed the operand is numeric; the number returned can
        // still be null.
        return(this.operand.asNumeric().getNumericValue());
    }


    @Override
    public void
    validate()
    {
        if (this.operand == null || !this.operand.isNumeric())
        {
                throw new IllegalStateException("operand must be"
                                                + " non-null numeric");
        }

        this.operand.validate();
    }


    @Override
    public void
    substituteNode(DataModelNode node, DataModelNode replacement)
    {
        // No null check here, so this expects an operand to have been set.
        this.operand.substituteNode(node, replacement);
    }
}
