package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Generates a date-time expression using the ranged parts of a date and time:
 * <p><blockquote><tt>datetime(year, month, day, hour, minute, second)</tt></blockquote></p>
 * <p>Decimal portions of fractions are truncated.</p> 
 * <ul>
 * <li>numeric year &mdash; a four digit year</li>
 * <li>numeric month &mdash; a month between 1 and 12 inclusive</li>
 * <li>numeric day &mdash; a day between 1 and the number of days in the month specified inclusive</li>
 * <li>numeric hour &mdash; an hour between 0 and 23 inclusive</li>
 * <li>numeric minute &mdash; a minute between 0 and 59 inclusive</li>
 * <li>numeric second &mdash; a second between 0 and 59 inclusive</li>
 * </ul>
 */
final class CreateDateTime extends DateTimeExpression implements Function {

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
		// Exactly six arguments are required. The list validates its own items before each item is
		// checked for being numeric.
		boolean isValid = args != null && args.itemCount() == 6;
		if(isValid) {
			args.validate();
			for(int i=0; i<args.itemCount(); i++) {
				Expression e = args.getItem(i);
				if(!e.isNumeric()) {
					isValid = false;
					break;
				}
			}
		}
		
		if(!isValid) {
			throw new IllegalStateException("function requires 6 numeric arguments: "+
				"datetime(year, month, day, hour, minute, second)");
		}
	}

	protected Number argValue(int index) {
		return args.getItem(index).asNumeric().getNumericValue();
	}

	public Date getDateTimeValue() {
		Number year = argValue(0);
		Number month = argValue(1);
		Number day = argValue(2);
		Number hour = argValue(3);
		Number minute = argValue(4);
		Number second = argValue(5);
		Date datetime = null;
		// If any part evaluates to null, the result is null rather than a partly set date.
		if(year != null && month != null && day != null && hour != null && minute != null && second != null) {
			// A lenient default Calendar rolls out-of-range values over rather than rejecting
			// them: day 32 with month 1 becomes the first of month 2.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year.intValue());
			// Calendar months are zero-based, so month 1 maps to Calendar.JANUARY (0).
			cal.set(Calendar.MONTH, month.intValue()-1);
			cal.set(Calendar.DATE, day.intValue());
			cal.set(Calendar.HOUR_OF_DAY, hour.intValue());
			cal.set(Calendar.MINUTE, minute.intValue());
			cal.set(Calendar.SECOND, second.intValue());
			// getInstance starts from the current instant, so without this the current
			// milliseconds would leak into the result.
			cal.set(Calendar.MILLISECOND, 0);
			datetime = cal.getTime();
		}
		return datetime;
	}

	public boolean hasDatePart() {
		return true;
	}

	public boolean hasTimePart() {
		return true;
	}

	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		args.substituteNode(existingNode, replacementNode);
	}
}
