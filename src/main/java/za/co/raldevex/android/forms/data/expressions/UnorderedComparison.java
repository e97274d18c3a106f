/*
 * Base for equality-style boolean operators over the inherited left and right operands. The
 * protected operandsMatch chooses how to compare: as numbers when both operands are numeric, as
 * date-times when both are date-times, and as strings otherwise. validate must succeed first,
 * because the matching code dereferences both operands without null checks.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Date;

/**
 * Provides a base for boolean operations that may be described as unordered comparisons, for example equality or inequality. The
 * operands are compared as numbers, as date-times, or as strings, as determined from the operands themselves.
 *
 */
abstract class UnorderedComparison extends BooleanBinaryBase {
    /*
     * (non-Javadoc)
     *
     * @see za.co.raldevex.android.forms.data.expressions.Expression#validate()
     */
    public void validate() {
        if (left == null)
            throw new IllegalStateException("left operand may not be null");

        if (right == null)
            throw new IllegalStateException("right operand may not be null");

        left.validate();
        right.validate();
    }

    protected boolean operandsMatch() {
        // Numeric values are compared as doubles, so 2 and 2.0 match; two null values match each
        // other and nothing else.
        if (left.isNumeric() && right.isNumeric()) {
            Number leftValue = left.asNumeric().getNumericValue();
            Number rightValue = right.asNumeric().getNumericValue();

            if (leftValue == null)
                return rightValue == null;
            else
                return rightValue != null && leftValue.doubleValue() == rightValue.doubleValue();
        } else if (left.isDateTime() && right.isDateTime()) {
            return dateTimeOperandsMatch();
        } else {
            // In string comparison a null value matches an empty string, so an unanswered operand
            // equals "" but never "0".
            String leftValue = left.getValue();
            String rightValue = right.getValue();

            if (leftValue == null) {
                return rightValue == null || rightValue.length() == 0;
            } else if (rightValue == null)
                return leftValue.length() == 0;
            else
                return leftValue.equals(rightValue);
        }
    }

    /**
     * Two null dates match; a single null never does. When both dates are present, parts are
     * stripped only when neither operand carries them.
     */
    private boolean dateTimeOperandsMatch() {
        DateTimeValue leftDTE = left.asDateTime();
        DateTimeValue rightDTE = right.asDateTime();
        Date leftDate = leftDTE.getDateTimeValue();
        Date rightDate = rightDTE.getDateTimeValue();

        if (leftDate == null) {
            return rightDate == null;
        } else if (rightDate == null) {
            return false;
        } else {
            // For example, two time-only values on different days compare by time of day alone; if
            // either side has a date, full instants are compared.
            if (!leftDTE.hasDatePart() && !rightDTE.hasDatePart()) {
                leftDate = DateTimeExpression.removeDatePart(leftDate);
                rightDate = DateTimeExpression.removeDatePart(rightDate);
            }

            if (!leftDTE.hasTimePart() && !rightDTE.hasTimePart()) {
                leftDate = DateTimeExpression.removeTimePart(leftDate);
                rightDate = DateTimeExpression.removeTimePart(rightDate);
            }

            // The date is checked again after stripping, and compareTo equal to zero means the
            // same millisecond.
            if (rightDate != null)
                return leftDate.compareTo(rightDate) == 0;
            else
                return false;
        }
    }
}
