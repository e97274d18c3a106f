package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for binary operators with boolean arguments
 */
abstract class BooleanBinaryExpression extends BooleanBinaryBase {

	public Boolean leftValue() {
		// This returns null when the operand has no value, so callers must handle null as unknown.
		return left.asBoolean().getBooleanValue();
	}
	public Boolean rightValue() {
		return right.asBoolean().getBooleanValue();
	}

    /**
     * Validates that the left and right subexpressions are non-null boolean expressions
     */
    @Override
    public void validate() {
        // The type is checked before recursing, so the error names which side is at fault.
        if (left == null || !left.isBoolean()) throw new IllegalStateException("left operand must be non-null boolean");
        if (right == null || !right.isBoolean()) throw new IllegalStateException("right operand must be non-null boolean");
        left.validate();
        right.validate();
    }
}
