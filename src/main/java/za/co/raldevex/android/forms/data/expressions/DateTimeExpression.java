/*
 * Gives date-time expressions their shared behaviour from one abstract source, getDateTimeValue.
 * It reports itself as a date-time, returns itself as the DateTimeValue view, and derives both the
 * text value and presence from that method. The package-level helpers normalise a Date to only its
 * time of day or only its date, both in the default time zone.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import za.co.raldevex.android.forms.data.answers.DateTimeAnswer;

/**
 * Base class for expressions evaluating to date-time results.
 */
abstract class DateTimeExpression extends Expression implements DateTimeValue
{
    @Override
    public boolean
    isDateTime()
    {
        return(true);
    }


    @Override
    public DateTimeValue
    asDateTime()
    {
        return(this);
    }


    /**
     * The text is in the date-time answer's written form, for example "2024-03-05T14:05:30+0200",
     * which the date, time and date-time answers all parse. It is null when the date-time value
     * is null.
     */
    @Override
    public String
    getValue()
    {
        Date value = this.getDateTimeValue();
        // A formatter is created per call, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        return(value == null ? null : new SimpleDateFormat(DateTimeAnswer.WRITE_FORMAT, Locale.US).format(value));
    }


    /**
     * The value is computed again on each call.
     */
    @Override
    public boolean
    hasValue()
    {
        return(this.getDateTimeValue() != null);
    }


    /**
     * Moves the date to 1 January 1970 and keeps the time of day. Null stays null.
     */
    static Date
    removeDatePart(Date date)
    {
        if (date == null)
            return(null);
        // Uses the default time zone, so the kept time of day is local wall-clock time. The
        // resulting millisecond value depends on that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return(cal.getTime());
    }


    /**
     * Moves the time to midnight at the start of the same day. Null stays null.
     */
    static Date
    removeTimePart(Date date)
    {
        if (date == null)
            return(null);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR_OF_DAY rather than HOUR, so the 24-hour field is cleared and the result is midnight
        // in the default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return(cal.getTime());
    }
}
