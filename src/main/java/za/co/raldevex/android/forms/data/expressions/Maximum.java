package za.co.raldevex.android.forms.data.expressions;

/**
 * Maximum function. Takes numeric arguments. Returns the highest of the given
 * arguments. Null arguments are ignored. Returns null if all numeric
 * arguments are null.
 * 
 */
final class Maximum extends NumericFunction
{
    @Override
    public Number getNumericValue()
    {
        Number max = null;
        for (int i = 0; i < argCount(); i++) {
            Number n = argValue(i);
            // Strict greaterThan keeps the first of equal maxima; nulls are skipped, so max(null,
            // 2, null) is 2.
            if (n != null && (max == null || n.greaterThan(max))) {
                max = n;
            }
        }
        return max;
    }
}
