/*
 * A value that yields a Date and says whether it has a date part and a time part.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Date;

public interface DateTimeValue extends Value {

	Date getDateTimeValue();
	
	boolean hasDatePart();
	
	boolean hasTimePart();
	
}
