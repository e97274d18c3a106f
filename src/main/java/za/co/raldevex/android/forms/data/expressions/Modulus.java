package za.co.raldevex.android.forms.data.expressions;

/**
 * Modulus expression (% operator). Each operand must be non-null numeric.
 */
final class Modulus extends NumericBinaryExpression
{   
    @Override
    public double getPrecendence()
    {
        // Same precedence as multiply, 9, above the comparisons at 6.
        return 9;
    }

    @Override
    public Number getNumericValue()
    {
        return Number.modulus(leftValue(), rightValue());
    }
}
