package za.co.raldevex.android.forms.data.expressions;

/**
 * Left less than or equal to right date/time expression. Evaluates to true if
 * left is less than or equal to right, otherwise false.
 */
final class LessThanOrEqualToDateTime extends OrderedDateTimeComparison
{
    @Override
    public double getPrecendence()
    {
        return 6.0;
    }

    @Override
    protected boolean getBooleanValue(int compareResult)
    {
        // Zero means equal instants, which count as true here, unlike in the strict comparison.
        return compareResult <= 0;
    }
}
