package za.co.raldevex.android.forms.data.expressions;

/**
 * Class representing a boolean constant of value false.
 */
final class FalseConstant extends BooleanConstant {
	/**
	 * @see Expression#getBooleanValue
	 */
	@Override
	public Boolean getBooleanValue() {
		// Always false, whatever node context the expression is evaluated in.
		return false;
	}
}
