package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Month component of the {@code datetime} argument if it is valid, which should
 * yield in the range 1-12. If it is invalid or null, it yields null.
 */
final class Month extends DateTimeElementFunction {
    
    @Override
    protected int getNumericValue(Calendar c)
    {
        // Calendar.MONTH is zero-based, so January's 0 becomes 1.
        return c.get(Calendar.MONTH) + 1;
    }
}
