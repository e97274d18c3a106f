/*
 * Supplies the current date-time as a function that takes no arguments. The clock is read afresh
 * on every call, with milliseconds cleared, and the result always reports both a date part and a
 * time part.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Evaluates the current date and time:
 * <p><blockquote><tt>currentDateTime()</tt></blockquote></p>
 * <p>The milliseconds are truncated.</p>
 */
final class CurrentDateTime extends DateTimeExpression implements Function {

	private boolean argsSet;

	public Date getDateTimeValue() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public void validate() { }

	/**
	 * A null or empty argument list marks the arguments as set, which turns hasArgs true; any
	 * argument at all throws.
	 */
	public void setArgs(ExpressionList args, DataModelNode currentNode) {
		if(args != null && args.itemCount() != 0) {
			throw new IllegalArgumentException("function does not accept arguments");
		} else {
			argsSet = true;
		}
	}

	public boolean hasArgs() {
		return argsSet;
	}
	
	public boolean deferArgumentParsing() {
		return false;
	}

	public boolean hasDatePart() {
		return true;
	}

	public boolean hasTimePart() {
		return true;
	}

	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) { }
}
