package za.co.raldevex.android.forms.data.expressions;

/**
 * Rounds the argument up to the nearest integer
 */
final class Ceil extends NumericFunction {

    /**
     * Validates that this function has exactly one numeric argument
     */
    @Override
    public void validate() {
        // Check for exactly 1 numeric argument
        if (args != null && args.itemCount() == 1 && args.getItem(0).isNumeric()) {
            // The count and type are checked first, so the operand is only validated once its
            // shape is right.
            args.validate();    // parsed OK, so validate the argument operand
        }
        else
            throw new IllegalStateException("ceil() requires exactly one numeric argument");
    }

    /**
     * Returns the next-nearest integer by rounding up to the nearest integer value
     */
    @Override
    public Number getNumericValue() {

        Number arg = argValue(0);
        // The result is a whole number: 2.1 gives 3 and -2.5 gives -2. Results beyond the long
        // range are clamped by the cast.
        return arg == null ? null : new Number((long) Math.ceil(arg.doubleValue()));
    }
}
