package za.co.raldevex.android.forms.data.expressions;

/**
 * Averages its numeric arguments
 */
final class Average extends NumericFunction {

    @Override
    public Number getNumericValue() {

        Number sum = argValue(0);
        int count = argCount();
        // A null argument adds nothing and is left out of the divisor. Averaging 2, null and 4
        // gives 6/2 = 3.
        if (sum == null) { sum = new Number(0L); count--; }
        for (int i = 1; i < argCount(); ++ i) {
            Number add = argValue(i);
            if (add != null) {
                sum = Number.add(sum, add);
            } else count--;
        }
        return Number.divide(sum, new Number(Math.max(count, 1)));
    }
}
