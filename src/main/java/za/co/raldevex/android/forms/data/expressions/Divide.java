package za.co.raldevex.android.forms.data.expressions;

/**
 * <p><blockquote><tt>divide(leftValue, rightValue)</tt></blockquote></p>
 * <p>is the same as</p>
 * <p><blockquote><tt>leftValue / rightValue</tt></blockquote></p>
 */
final class Divide extends NumericBinaryExpression {

	/**
	 * Precedence 9, above the 6 used by the equality comparison.
	 */
	public double getPrecendence() {
		return 9.0;
	}

	public Number getNumericValue() {
		return Number.divide(leftValue(), rightValue());
	}
}
