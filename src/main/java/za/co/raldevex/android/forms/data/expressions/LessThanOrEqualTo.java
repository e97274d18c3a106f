package za.co.raldevex.android.forms.data.expressions;

/**
 * Left less than or equal to right expression. Evaluates to true if left is
 * less than or equal to right, null if either operand is null, otherwise false.
 */
final class LessThanOrEqualTo extends OrderedComparison
{   
    @Override
    public double getPrecendence()
    {
        return 6.0;
    }

    @Override
    public Boolean getBooleanValue()
    {
        Number n1 = leftValue();
        Number n2 = rightValue();
        // Null, not false, when either side is missing; equal values such as 3 and 3 yield true.
        return n1 == null || n2 == null ? null : n1.lessThanOrEqualTo(n2);
    }
}
