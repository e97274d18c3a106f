package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Extracts the day-of-month element from a date-time:
 * <p><blockquote><tt>day(datetime)</tt></blockquote></p>
 * <ul>
 * <li>datetime &mdash; the  date-time</li>
 * </ul>
 */
final class Day extends DateTimeElementFunction {

	protected int getNumericValue(Calendar datetime) {
		// Calendar.DATE is the day of month, counted from 1.
		return datetime.get(Calendar.DATE);
	}
}
