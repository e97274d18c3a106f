package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Returns an integer representing the Gregorian year
 *
 */
final class Year extends DateTimeElementFunction {
    /*
     * (non-Javadoc)
     *
     * @see
     * za.co.raldevex.android.forms.data.expressions.DateTimeElementFunction
     * #getNumericValue(java.util.Calendar)
     */
    protected int getNumericValue(Calendar calendar) {
        // Calendar.YEAR is the year within the era, so dates before year 1 also give positive
        // numbers.
        return calendar.get(Calendar.YEAR);
    }
}
