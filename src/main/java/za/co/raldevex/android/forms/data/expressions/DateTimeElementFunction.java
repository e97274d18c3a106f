/*
 * Base for functions that take one numeric field out of a date-time argument. The argument list is
 * stored as given. validate requires exactly one date-time item and then validates the list.
 * getNumericValue loads the date into a calendar in the default time zone and asks the subclass
 * for the field.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Extracts a date-time element from a date-time:
 * <p><blockquote><tt>second(datetime)</tt></blockquote></p>
 * <p><blockquote><tt>minute(datetime)</tt></blockquote></p>
 * <p><blockquote><tt>hour(datetime)</tt></blockquote></p>
 * <p><blockquote><tt>day(datetime)</tt></blockquote></p>
 * <p><blockquote><tt>month(datetime)</tt></blockquote></p>
 * <p><blockquote><tt>year(datetime)</tt></blockquote></p>
 * <ul>
 * <li>datetime &mdash; the date-time from which to extract the element</li>
 * </ul>
 */
abstract class DateTimeElementFunction extends NumericExpression implements Function {

	protected ExpressionList args;
	
	public void setArgs(ExpressionList args, DataModelNode currentNode) {
		this.args = args;
	}

	public boolean hasArgs() {
		return args != null;
	}
	
	public boolean deferArgumentParsing() {
		return false;
	}

	public void validate() {
		if(args == null || args.itemCount() != 1 ||
			args.getItem(0) == null || !args.getItem(0).isDateTime()) {
			throw new IllegalStateException("function requires exactly one date-time argument");
		}
		args.validate();
	}

	public DateTimeValue getArg() {
		return args.getItem(0).asDateTime();
	}

	public Number getNumericValue() {
		Number value = null;
		DateTimeValue arg = getArg();
		// A null argument view or a missing date gives a null number rather than an error.
		if(arg != null) {
			Date dateTime = arg.getDateTimeValue();
			if(dateTime != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateTime);
				value = new Number(getNumericValue(cal));
			}
		}
		return value;
	}

	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		args.substituteNode(existingNode, replacementNode);
	}

	/**
	 * Subclasses return one field read from the prepared calendar, such as the day of the month in
	 * Day.
	 */
	protected abstract int getNumericValue(Calendar datetime);
}
