package za.co.raldevex.android.forms.data.expressions;

/**
 * Left and right (boolean AND) expression.
 *
 */
final class LogicalAnd extends BooleanBinaryExpression
{
    public double getPrecendence()
    {
        return 5;
    }

    public Boolean getBooleanValue()
    {
        // NOTE second operand will be evaluated even if the first one yielded
        // null, this could be considered incorrect with respect to the strict
        // meaning of logic
        Boolean b1 = leftValue();
        Boolean b2 = rightValue();
        // Any null operand yields null, so false and null gives null, not false.
        return b1 == null || b2 == null ? null : b1 && b2;
    }
}
