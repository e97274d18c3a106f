/*
 * Holds the argument handling and evaluation shared by the date-time arithmetic functions, so
 * subclasses supply only the calendar step. setArgs takes either no arguments or exactly a date
 * and a number, and validate checks their kinds. getDateTimeValue copies the date into a calendar,
 * passes the count's intValue to add, and returns the shifted date. Whether the result has a date
 * part and a time part follows the first argument.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for date-time arithmetic functions:
 * <p><blockquote><tt>addSeconds(datetime, seconds)</tt></blockquote></p>
 * <p><blockquote><tt>addMinutes(datetime, minutes)</tt></blockquote></p>
 * <p><blockquote><tt>addHours(datetime, hours)</tt></blockquote></p>
 * <p><blockquote><tt>addDay(date, days)</tt></blockquote></p>
 * <p><blockquote><tt>addWeek(date, weeks)</tt></blockquote></p>
 * <p><blockquote><tt>addMonth(date, months)</tt></blockquote></p>
 * <p><blockquote><tt>addYear(date, years)</tt></blockquote></p>
 * <ul>
 * <li>datetime &mdash; the date-time to manipulate</li>
 * <li>count &mdash; the number of units to adjust by</li>
 * </ul>
 */
abstract class DateTimeAdditionFunction extends DateTimeExpression implements Function {

	private Expression date;
	private Expression addition;
	
	/**
	 * A null or empty list clears both arguments, so hasArgs turns false; one argument, or three
	 * or more, throws.
	 */
	public void setArgs(ExpressionList args, DataModelNode currentNode) {
		if(args == null || args.itemCount() == 0) {
			date = null;
			addition = null;
		} else if(args.itemCount() == 2) {
			date = args.getItem(0);
			addition = args.getItem(1);
		} else {
			throw new IllegalArgumentException("DateTime addition function accepts exactly 2 arguments");
		}		
	}

	public boolean hasArgs() {
		return date != null && addition != null;
	}
	
	public boolean deferArgumentParsing() {
		return false;
	}

	public void validate() {
		if(date == null || !date.isDateTime()) {
			throw new IllegalStateException("DateTime addition function first argument must be a non-null date");
		} else if(addition == null || !addition.isNumeric()) {
			throw new IllegalStateException("DateTime addition function second argument must be a non-null numeric");
		}
	}

	public Date getDateTimeValue() {
		// Both the asDateTime and asNumeric results are checked for null, because a deferred node
		// returns null when its first match is not of that kind; either null makes the result
		// null.
		Date dateTime = date.asDateTime() == null ? null : date.asDateTime().getDateTimeValue();
		Number add = addition.asNumeric() == null ? null : addition.asNumeric().getNumericValue();
		Date newDateTime = null;
		if(dateTime != null && add != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateTime);
			add(cal, add.intValue());
			newDateTime = cal.getTime();
		}
		return newDateTime;
	}
	
	/**
	 * Subclasses shift the given calendar in place by the count of their own unit, and the caller
	 * reads the time back afterwards.
	 */
	protected abstract void add(Calendar datetime, int addendum);

	public boolean hasDatePart() {
		return date.asDateTime().hasDatePart();
	}

	public boolean hasTimePart() {
		return date.asDateTime().hasTimePart();
	}

	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		date.substituteNode(existingNode, replacementNode);
		addition.substituteNode(existingNode, replacementNode);
	}
}
