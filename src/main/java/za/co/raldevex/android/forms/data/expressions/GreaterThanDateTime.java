package za.co.raldevex.android.forms.data.expressions;

/**
 * Expression class that implements the &gt; operator of DateTime operands.
 */
final class GreaterThanDateTime extends OrderedDateTimeComparison {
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
		// True only for a positive comparison result.
		return c > 0;
	}
}
