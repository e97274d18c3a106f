package za.co.raldevex.android.forms.data.expressions;

/**
 * Minimum function. Takes numeric arguments. Returns the lowest of the given
 * arguments. Null arguments are ignored. Returns null if all numeric
 * arguments are null.
 * 
 */
final class Minimum extends NumericFunction
{
    @Override
    public Number getNumericValue()
    {
        Number min = null;
        for (int i = 0; i < argCount(); i++) {
            Number n = argValue(i);
            // Strict lessThan keeps the first of equal minima; nulls are skipped, so min(null, 4,
            // 1) is 1.
            if (n != null && (min == null || n.lessThan(min))) {
                min = n;
            }
        }
        return min;
    }
}
