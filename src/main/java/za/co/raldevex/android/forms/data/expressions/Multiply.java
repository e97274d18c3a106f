package za.co.raldevex.android.forms.data.expressions;

/**
 * Multiply expression (* operator). Each operand must be non-null numeric.
 */
final class Multiply extends NumericBinaryExpression
{
    @Override
    public double getPrecendence()
    {
        // Shares precedence 9 with modulus, above the comparisons at 6.
        return 9;
    }

    @Override
    public Number getNumericValue()
    {
        return Number.multiply(leftValue(), rightValue());
    }
}
