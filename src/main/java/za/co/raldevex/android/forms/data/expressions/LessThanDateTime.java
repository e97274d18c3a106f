package za.co.raldevex.android.forms.data.expressions;

/**
 * Left less than right date/time expression. Evaluates to true if left is less
 * than right, otherwise false.
 */
final class LessThanDateTime extends OrderedDateTimeComparison
{
    @Override
    public double getPrecendence()
    {
        return 6.0;
    }

    @Override
    protected boolean getBooleanValue(int compareResult)
    {
        // compareResult follows compareTo sign rules: negative means left is earlier than right.
        return compareResult < 0;
    }
}
