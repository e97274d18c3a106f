package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Evaluates to the seconds section of a time value.
 */
final
class Second extends DateTimeElementFunction
{
    @Override
    protected int
    getNumericValue(Calendar calendar)
    {
        // Reads the SECOND field, the seconds within the current minute.
        return(calendar.get(Calendar.SECOND));
    }
}
