package za.co.raldevex.android.forms.data.expressions;

/**
 * Left or right (boolean exclusive OR) expression.
 */
final class LogicalXor extends BooleanBinaryExpression
{
    public double getPrecendence()
    {
        // Sits between or at 4 and and at 5, so xor binds tighter than or.
        return 4.5;
    }

    public Boolean getBooleanValue()
    {
        // NOTE, both operands are always evaluated
        Boolean b1 = leftValue();
        Boolean b2 = rightValue();
        return b1 == null || b2 == null ? null : (b1 ^ b2);
    }
}
