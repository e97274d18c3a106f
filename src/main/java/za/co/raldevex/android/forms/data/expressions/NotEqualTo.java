package za.co.raldevex.android.forms.data.expressions;

/**
 * Left not equal to right expression. Evaluates to true if the operands do not
 * match, otherwise false.
 */
final class NotEqualTo extends UnorderedComparison
{
    public double getPrecendence()
    {
        return 6;
    }

    public Boolean getBooleanValue()
    {
        // Plain negation, so the result is never null and any mismatch yields true.
        return !operandsMatch();
    }
}
