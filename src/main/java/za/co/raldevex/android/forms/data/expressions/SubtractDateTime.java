package za.co.raldevex.android.forms.data.expressions;

import java.util.Date;

/**
 * Subtracts one date-time from another. Returns the difference between two date times in seconds.
 *
 */
final class SubtractDateTime extends NumericExpression implements BinaryOperator {
    /**
     * The operand on the left-hand side of the operator
     */
    private Expression left;

    /**
     * The operand on the right-hand side of the operator
     */
    private Expression right;

    /**
     * Returns the operand on the left-hand side of the operator
     *
     * @return The operand
     */
    public Expression getLeft() {
        return left;
    }

    /**
     * Sets the operand on the left-hand side of the operator
     *
     * @param operand The operand
     */
    public void setLeft(Expression operand) {
        // Setting the parent links the operand back to this operator. A null operand is stored as
        // given, and validate() later rejects it.
        this.left = operand;
        if (operand != null) {
            operand.setParent(this);
        }
    }

    /**
     * Returns the operand on the right-hand side of the operator
     *
     * @return The operand
     */
    public Expression getRight() {
        return right;
    }

    /**
     * Sets the operand on the right-hand side of the operator
     *
     * @param operand The operand
     */
    public void setRight(Expression operand) {
        this.right = operand;
        if (operand != null) {
            operand.setParent(this);
        }
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Expression#validate()
         */
    public void validate() {
        // Both operands must be date-times. Each is checked before either is validated, so a wrong
        // type is reported here before any nested error.
        if (left == null || !left.isDateTime())
            throw new IllegalStateException("left operand must be non-null date-time");

        if (right == null || !right.isDateTime())
            throw new IllegalStateException("right operand must be non-null date-time");

        left.validate();
        right.validate();
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Expression#getPrecendence()
         */
    public double getPrecendence() {
        return 8.0;
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.NumericExpression#getNumericValue()
         */
    public Number getNumericValue() {
        // The result stays null when either date is null, so a missing date gives no number rather
        // than zero.
        Number result = null;
        DateTimeValue leftValue = left.asDateTime();
        DateTimeValue rightValue = right.asDateTime();
        Date leftDate = leftValue.getDateTimeValue();
        Date rightDate = rightValue.getDateTimeValue();

        if (leftDate != null && rightDate != null) {
            long diff;

            // The date part is dropped from both dates when neither operand has one, and the time part likewise.
            if (!leftValue.hasDatePart() && !rightValue.hasDatePart()) {
                leftDate = DateTimeExpression.removeDatePart(leftDate);
                rightDate = DateTimeExpression.removeDatePart(rightDate);
            }

            if (!leftValue.hasTimePart() && !rightValue.hasTimePart()) {
                leftDate = DateTimeExpression.removeTimePart(leftDate);
                rightDate = DateTimeExpression.removeTimePart(rightDate);
            }

            //
            // Compute the difference of the two dates in seconds.

            diff = leftDate.getTime() - rightDate.getTime();
            // Dividing by 1000.0 keeps fractions. A difference of 90,500 ms gives 90.5 seconds,
            // and the result is negative when the left date is earlier.
            result = new Number(diff / 1000.0);           // milliseconds to seconds.
        }

        return result;
    }

    /**
     * Both operands are used without a null check, so they must already be set.
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        left.substituteNode(existingNode, replacementNode);
        right.substituteNode(existingNode, replacementNode);
    }
}
