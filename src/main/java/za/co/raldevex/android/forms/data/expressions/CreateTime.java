package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Generates a date-time expression using the ranged parts of a time:
 * <p><blockquote><tt>time(hour, minute, second)</tt></blockquote></p>
 * <p>Decimal portions of fractions are truncated.</p> 
 * <ul>
 * <li>numeric hour &mdash; an hour between 0 and 23 inclusive</li>
 * <li>numeric minute &mdash; a minute between 0 and 59 inclusive</li>
 * <li>numeric second &mdash; a second between 0 and 59 inclusive</li>
 * </ul>
 */
final class CreateTime extends DateTimeExpression implements Function {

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
		// Exactly three arguments are required. The list validates its own items before each item
		// is checked for being numeric.
		boolean isValid = args != null && args.itemCount() == 3;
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
			throw new IllegalStateException("function requires 3 numeric arguments: "+
				"time(hour, minute, second)");
		}
	}

	protected Number argValue(int index) {
		return args.getItem(index).asNumeric().getNumericValue();
	}

	public Date getDateTimeValue() {
		Number hour = argValue(0);
		Number minute = argValue(1);
		Number second = argValue(2);
		Date datetime = null;
		if(hour != null && minute != null && second != null) {
			// Only time fields are set, so the date fields keep the current date taken from
			// getInstance.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour.intValue());
			cal.set(Calendar.MINUTE, minute.intValue());
			cal.set(Calendar.SECOND, second.intValue());
			// Clears the current milliseconds that getInstance would otherwise carry.
			cal.set(Calendar.MILLISECOND, 0);
			datetime = cal.getTime();
		}
		return datetime;
	}

	/**
	 * Reports no date part even though the returned Date carries the current day.
	 */
	public boolean hasDatePart() {
		return false;
	}

	public boolean hasTimePart() {
		return true;
	}

	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		args.substituteNode(existingNode, replacementNode);
	}
}
