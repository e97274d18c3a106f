package za.co.raldevex.android.forms.data.expressions;

/**
 * Left or right (boolean OR) expression.
 */
final class LogicalOr extends BooleanBinaryExpression
{
    public double getPrecendence()
    {
        return 4;
    }

    public Boolean getBooleanValue()
    {
        // NOTE second operand will be evaluated even if the first one yielded
        // null, this could be considered incorrect with respect to the strict
        // meaning of logic
        Boolean b1 = leftValue();
        Boolean b2 = rightValue();
        // Never null: null operands count as false, so null or null yields false.
        return (b1 != null && b1) || (b2 != null && b2);
    }
}
