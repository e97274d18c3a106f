/*
 * Comparison base that reads both operands as Numbers; validate requires two non-null numeric
 * operands before either is validated itself.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for boolean comparison operators.
 */
abstract
class OrderedComparison extends BooleanBinaryBase
{
    public Number
    leftValue()
    {
        // Assumes validate passed, since asNumeric is called without a check.
        return(this.left.asNumeric().getNumericValue());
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
}
