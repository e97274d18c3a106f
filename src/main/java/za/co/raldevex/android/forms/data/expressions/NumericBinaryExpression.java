/*
 * Base for two-operand arithmetic nodes. The setters attach each operand and link it back to this
 * node as its parent. validate checks that both operands exist and are numeric, then validates
 * them recursively. The leftValue and rightValue accessors rely on that check having passed. Node
 * substitution is passed down to both operands.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for arithmetic operators on two numeric operands.
 */
abstract class NumericBinaryExpression extends NumericExpression
                                       implements BinaryOperator
{
    protected Expression left;
    protected Expression right;


    @Override
    public Expression
    getLeft()
    {
        return(this.left);
    }


    @Override
    public void
    setLeft(Expression left)
    {
        this.left = left;
        if (left != null)
        {
                // The back-link lets the child reach this node through its parent reference.
                left.setParent(this);
        }
    }


    public Number
    leftValue()
    {
        // Assumes validate has confirmed left is non-null and numeric; the result may still be
        // null when the operand has no value.
        return(this.left.asNumeric().getNumericValue());
    }


    @Override
    public Expression
    getRight()
    {
        return(this.right);
    }


    @Override
    public void
    setRight(Expression right)
    {
        this.right = right;
        if (right != null)
        {
                right.setParent(this);
        }
    }


    public Number
    rightValue()
    {
        return(this.right.asNumeric().getNumericValue());
    }


    @Override
    public void
    validate()
    {
        // Type checks run before the operands' own validate, so a non-numeric operand is reported
        // here rather than inside the child.
        if (this.left == null || !this.left.isNumeric())
        {
                throw new IllegalStateException("left operand must be"
                                                + " non-null numeric");
        }

        if (this.right == null || !this.right.isNumeric())
        {
                throw new IllegalStateException("right operand must be"
                                                + " non-null numeric");
        }

        this.left.validate();
        this.right.validate();
    }


    @Override
    public void
    substituteNode(DataModelNode node, DataModelNode replacement)
    {
        // Both operands are used without null checks, so this assumes a tree that has already been
        // validated.
        this.left.substituteNode(node, replacement);
        this.right.substituteNode(node, replacement);
    }
}
