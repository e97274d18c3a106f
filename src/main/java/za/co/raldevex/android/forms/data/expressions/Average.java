package za.co.raldevex.android.forms.data.expressions;

/**
 * Averages its numeric arguments
 */
final class Average extends NumericFunction {

    @Override
    public Number getNumericValue() {

        Number sum = argValue(0);
        // A null argument adds nothing but still counts in the divisor. Averaging 2, null and 4
        // gives 6/3 = 2.
        if (sum == null) sum = new Number(0L);
        for (int i = 1; i < argCount(); ++ i) {
            Number add = argValue(i);
            if (add != null) {
                sum = Number.add(sum, add);
            }
        }
        return Number.divide(sum, new Number(argCount()));
    }
}
