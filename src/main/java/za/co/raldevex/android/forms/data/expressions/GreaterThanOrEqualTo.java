package za.co.raldevex.android.forms.data.expressions;

/**
 * Expression class that implements the &gt;= operator.
 */
final class GreaterThanOrEqualTo extends OrderedComparison {
	/**
	 * @see Operator#getPrecendence
	 */	
	@Override
	public double getPrecendence() {
		// Same precedence as the other comparisons.
		return 6;
	}
	
	/**
	 * @see Expression#getBooleanValue
	 */	
	@Override
	public Boolean getBooleanValue() {
		Number l = leftValue();
		Number r = rightValue();
		// Null when either operand has no value.
		return (l == null || r == null ? null : Boolean.valueOf(l.greaterThanOrEqualTo(r)));
	}
}
