/*
 * Moves a calendar by a count of hours, negative going back; reports a time part.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

final class AddHours extends DateTimeAdditionFunction {
  @Override
  public boolean hasTimePart() { return true; }

  protected void add(Calendar dt, int amt) {
    dt.add(Calendar.HOUR_OF_DAY, amt);
  }
}
