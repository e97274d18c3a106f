package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Minute component of the {@code datetime} argument if it is valid, which should
 * yield in the range of 0-59. If it is invalid or null, it yields null.
 */
final class Minute extends DateTimeElementFunction {
    
    @Override
    protected int getNumericValue(Calendar c)
    {
        // Calendar.MINUTE is already in the range 0-59, so no adjustment is needed.
        return c.get(Calendar.MINUTE);
    }
}
