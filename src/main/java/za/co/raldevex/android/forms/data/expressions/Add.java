package za.co.raldevex.android.forms.data.expressions;

/**
 * Adds two numerical expressions and returns the result.
 */
final class Add extends NumericBinaryExpression {

    /**
     * Gets the precendence of this operator
     */
    @Override
    public double getPrecendence() {
        // Operators compare their precedence against this value. Changing it regroups mixed
        // expressions.
        return 8.0;
    }

    /**
     * Gets the additive value of the left and right subexpressions
     */
    @Override
    public Number getNumericValue() {
        return Number.add(leftValue(), rightValue());
    }
}
