/*
 * Subtraction node with precedence 8.0; its value is Number.subtract of the two operands, null if
 * either is missing, and long form only when both are long.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Evaluates the difference between two numeric operands.
 */
final
class Subtract extends NumericBinaryExpression
{
    @Override
    public double
    getPrecendence()
    {
        return(8.0);
    }


    @Override
    public Number
    getNumericValue()
    {
        // Left minus right, for example integer 5 minus decimal 1.5 gives decimal 3.5.
        return(Number.subtract(this.leftValue(), this.rightValue()));
    }
}
