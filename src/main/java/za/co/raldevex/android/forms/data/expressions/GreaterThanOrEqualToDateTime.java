package za.co.raldevex.android.forms.data.expressions;

/**
 * Expression class that implements the &gt;= operator for DateTime operands.
 */
final class GreaterThanOrEqualToDateTime extends OrderedDateTimeComparison {
	/**
	 * @see Operator#getPrecendence
	 */	
	@Override
	public double getPrecendence() {
		return 6;
	}
	
	/**
	 * @see OrderedDateTimeComparison#getBooleanValue(int)
	 */	
	@Override
	protected boolean getBooleanValue(int c) {
		// Zero also counts as true, so equal date-times pass.
		return c >= 0;
	}
}
