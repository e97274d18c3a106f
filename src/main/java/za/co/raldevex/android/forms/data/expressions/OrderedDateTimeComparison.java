/*
 * Compares two date-time operands and leaves subclasses to turn the sign of the comparison into a
 * boolean. validate requires both operands to be non-null date-times. getBooleanValue returns null
 * if either date is missing. It removes the date part only when neither side has one, and the time
 * part only when neither side has one.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for boolean comparison operators on date or time values.
 */
abstract
class OrderedDateTimeComparison extends BooleanBinaryBase
{
    @Override
    public void
    validate()
    {
        if (this.left == null || !this.left.isDateTime())
        {
                throw new IllegalStateException("left operand must be"
                                                + " non-null date-time");
        }

        if (this.right == null || !this.right.isDateTime())
        {
                throw new IllegalStateException("right operand must be"
                                                + " non-null date-time");
        }

        this.left.validate();
        this.right.validate();
    }


    @Override
    public Boolean
    getBooleanValue()
    {
        DateTimeValue leftValue = this.left.asDateTime();
	DateTimeValue rightValue = this.right.asDateTime();
	java.util.Date leftDate = leftValue.getDateTimeValue();
	java.util.Date rightDate = rightValue.getDateTimeValue();
	Boolean value;

        // A missing date on either side gives null rather than false.
        if (leftDate == null || rightDate == null)
        {
                value = null;
        }
        else
	{
		// Stripping happens only when both sides lack the part. If one side is time-only and the
		// other a full date-time, nothing is stripped and the full instants are compared.
		if ((!leftValue.hasDatePart()) && (!rightValue.hasDatePart()))
		{
			leftDate = DateTimeExpression.removeDatePart(leftDate);
			rightDate = DateTimeExpression.removeDatePart(rightDate);
		}

		if ((!leftValue.hasTimePart()) && (!rightValue.hasTimePart()))
		{
			leftDate = DateTimeExpression.removeTimePart(leftDate);
			rightDate = DateTimeExpression.removeTimePart(rightDate);
		}

		// compareTo yields negative, zero or positive, and the subclass maps that sign to true or
		// false.
		value = this.getBooleanValue(leftDate.compareTo(rightDate));
	}

        return(value);
    }


    /**
     * Returns a boolean value based on the result of comparing the left and
     * right values.
     *
     * @param comparison Comparison value.
     *
     * @return Boolean result.
     */
    protected abstract boolean
    getBooleanValue(int comparison);
}
