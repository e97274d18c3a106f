package za.co.raldevex.android.forms.data.expressions;

/**
 * Negate - this is the unary minus, eg. -2. It is implemented as (0 - 2).
 */
final class Negate extends NumericUnaryExpression
{    
    public double getPrecendence()
    {
        return 16;
    }

    public Number getNumericValue()
    {
        // Computed as 0 - x, so an operand of 5 yields -5 under subtract's rules.
        return Number.subtract(new Number(0L), operandValue());
    }
}
