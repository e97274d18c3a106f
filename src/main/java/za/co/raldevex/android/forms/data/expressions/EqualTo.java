package za.co.raldevex.android.forms.data.expressions;

/**
 * <p><blockquote><tt>equal(leftValue, rightValue)</tt></blockquote></p>
 * <p>is the same as</p>
 * <p><blockquote><tt>leftValue == rightValue</tt></blockquote></p>
 * <p>is the same as</p>
 * <p><blockquote><tt>equal-to(leftValue, rightValue)</tt></blockquote></p>
 */
final class EqualTo extends UnorderedComparison {

	/**
	 * Precedence 6, below the 9 used by division.
	 */
	public double getPrecendence() {
		return 6.0;
	}

	public Boolean getBooleanValue() {
		return operandsMatch();
	}
}
