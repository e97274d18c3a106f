package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Expression class that implements the <code>hour(datetime)</code> function. 
 */
final class Hour extends DateTimeElementFunction {
	/**
	 * @see DateTimeElementFunction#getNumericValue(Calendar)
	 */
	@Override
	protected int getNumericValue(Calendar d) {
		// HOUR_OF_DAY uses the 24-hour clock, from 0 to 23, so 3 pm gives 15.
		return d.get(Calendar.HOUR_OF_DAY);
	}
}
