/*
 * Moves a calendar by a count of years, negative going back; reports a date part.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

final class AddYears extends DateTimeAdditionFunction {
  @Override
  public boolean hasDatePart() { return true;}

  protected void add(Calendar dt, int amt) {
    dt.add(Calendar.YEAR, amt);
  }
}
