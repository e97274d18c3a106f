package za.co.raldevex.android.forms.data.expressions;

/**
 * Left less than right expression. Evaluates to true if left is less than
 * right, null if either operand is null, otherwise false.
 */
final class LessThan extends OrderedComparison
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
        // Null on either side propagates as null rather than false, so unknown stays unknown.
        return n1 == null || n2 == null ? null : n1.lessThan(n2);
    }
}
