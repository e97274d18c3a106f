package za.co.raldevex.android.forms.data.expressions;

/**
 * Class that implements the floor function:
 *     <br>
 *         <em>floor(number)</em> truncates floating point numbers
 *     and returns the largest whole number not greater than the floating point number
 *     example: floor(-1.5) gives -2
 */
final class Floor extends NumericFunction {
	/**
	 * @see Expression#validate
	 */
	@Override
	public void validate() {
		// Validate...
		if (args == null || args.itemCount() != 1 || !args.getItem(0).isNumeric()) {
			// There must be exactly one argument, and it must be numeric. The type is checked
			// before the argument itself is validated.
			throw new IllegalStateException("floor() requires exactly one numeric argument");
		}
		
		// Validate the argument...
		args.validate();
	}

	/**
	 * @see Expression#getNumericValue
	 */
	@Override
	public Number getNumericValue() {
		Number n = argValue(0);
		// The cast to long drops the fraction, so floor(-1.5) gives -2. A missing argument value
		// gives null rather than an exception.
		return (n == null ? null : new Number((long)Math.floor(n.doubleValue())));
	}
}
