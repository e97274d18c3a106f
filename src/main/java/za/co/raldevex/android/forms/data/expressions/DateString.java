/*
 * Formats the date of a date-time argument as text with a four-digit year, then month and day,
 * joined by hyphens. setArgs stores at most one argument, and validate checks that it is a
 * date-time. getValue and hasValue evaluate that argument again on each call, giving null or false
 * when it has no date.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extracts the date from a dateTime:
 * <p><blockquote><tt>dateString(date)</tt></blockquote></p>
 * <ul>
 * <li>date &mdash; the  date</li>
 * </ul>
 */
final class DateString extends Expression implements Function {

	Expression date;

	@Override
	public String getValue() {
		Date dateTime = date.asDateTime().getDateTimeValue();
		if (dateTime == null) {
			return null;
		}
		// A new formatter is created on each call and uses the default time zone, so the printed
		// date follows the local calendar.
		return new SimpleDateFormat("yyyy-MM-dd").format(dateTime);
	}

	@Override
	public boolean hasValue() {
		return date.asDateTime().getDateTimeValue() != null;
	}

	@Override
	public void validate() {
		if (date == null || !date.isDateTime()) {
			throw new IllegalStateException("DateString argument must be a non-null date");
		}
	}

	@Override
	public void setArgs(ExpressionList args, DataModelNode currentNode) {
		if (args == null || args.itemCount() == 0) {
			date = null;
		} else if(args.itemCount() == 1) {
			date = args.getItem(0);
		} else {
			throw new IllegalArgumentException("DateString accepts only 1 argument");
		}		
	}

	@Override
	public boolean hasArgs() {
		return date != null;
	}

	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	@Override
	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		date.substituteNode(existingNode, replacementNode);
	}

}
