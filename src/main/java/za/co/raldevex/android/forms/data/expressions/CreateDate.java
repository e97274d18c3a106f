package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Creates a date from the indicated arguments year, month, date
 */
final class CreateDate extends DateTimeExpression implements Function {

    protected ExpressionList args;

    @Override
    public void setArgs(ExpressionList arguments, DataModelNode context) {
        this.args = arguments;
    }

    @Override
    public boolean hasArgs() {
        return args != null;
    }

    /**
     * Don't need to defer parsing
     */
    @Override
    public boolean deferArgumentParsing() {
        return false;
    }

    /**
     * Validates that there are three arguments and that they are all numeric
     */
    @Override
    public void validate() {
        // The argument count is checked first. args.validate only runs on a three-item list, and
        // the numeric check runs after it.
        boolean valid = args != null && args.itemCount() == 3;
        if (valid) {
            args.validate();    // parsed OK, so validate the argument operand
            for (int i = 0; i < args.itemCount(); ++ i) {
                if (!args.getItem(i).isNumeric()) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid)
            throw new IllegalStateException("function requires 3 numeric arguments: date(year, month, day)");
    }

    /**
     * Gets the numeric value of the indicated argument
     */
    protected Number argValue(int i) {
        // asNumeric assumes a numeric operand, which validate guarantees.
        return args.getItem(i).asNumeric().getNumericValue();
    }

    /**
     * Gets the date specified by the date values
     */
    @Override
    public Date getDateTimeValue() {

        Number year = argValue(0);
        Number month = argValue(1);
        Number day = argValue(2);
        Date result = null;

        // If any part has no value, the result is null rather than a partial date.
        if (year != null && month != null && day != null) {
            // Hour, minute and second keep the current time of day. Only milliseconds are reset.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year.intValue());
            // Expression months are 1-based and Calendar months 0-based, so date(2024, 3, 5) sets
            // MONTH 2, which is March. Calendar is lenient by default, so date(2023, 13, 1)
            // becomes 1 January 2024.
            cal.set(Calendar.MONTH, month.intValue() - 1);
            cal.set(Calendar.DAY_OF_MONTH, day.intValue());
            cal.set(Calendar.MILLISECOND, 0);
            result = cal.getTime();
        }

        return result;
    }

    /**
     * Returns whether a date part is defined for this date/time value
     */
    @Override
    public boolean hasDatePart() {
        return true;
    }

    /**
     * Returns whether a time part is defined for this date/time value
     */
    @Override
    public boolean hasTimePart() {
        return false;
    }

    /**
     * Replaces all subnodes of the indicated existing node in this expression with the
     * indicated replacement node
     */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
}
