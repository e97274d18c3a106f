/*
 * Moves a calendar by a count of minutes, negative going back; reports a time part.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Calendar;

final class AddMinutes extends DateTimeAdditionFunction {
  @Override
  public boolean hasTimePart() { return true; }

  protected void add(Calendar dt, int amt) {
    dt.add(Calendar.MINUTE, amt);
  }
}
