/*
 * Shared storage and text conversion for date answers. A single Date is kept, where null means
 * unanswered, and changes pass through setAnswer, which notifies only when the instant differs.
 * Subclasses supply a write pattern for saving and a list of parse patterns that parseAnswer tries
 * in order. Formatting and parsing use SimpleDateFormat with the device's default time zone and
 * locale.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.DateTimeValue;

abstract class DateTimeAnswerBase extends Answer implements DateTimeValue {

   private Date answer;

   protected DateTimeAnswerBase(DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
   }

   public boolean hasAnswer() {
      return null != answer;
   }

   public void clearAnswer() {
      setAnswer(null);
   }

   public Date getAnswer() {
      return answer;
   }

   public void setAnswer(final Date value) {
      // compareTo compares millisecond instants, so an equal Date object with a different identity
      // does not notify.
      if ((null == answer) ? (value != null) : ((value == null) || (answer.compareTo(value) != 0))) {
         answer = value;
         answerChanged();
      }
   }

   public Date getDateTimeValue() {
      return answer;
   }

   public String getSavableAnswer() {
      // A new formatter is built on each call from the subclass's write pattern.
      return answer != null ? new SimpleDateFormat(getWriteFormat()).format(answer) : null;
   }

   protected abstract String[] getParseFormat();

   protected abstract String getWriteFormat();

   public void parseAnswer(final String value) throws ParseException {
      // Null or blank text clears the answer instead of failing.
      if (value == null || value.trim().length() == 0) {
         setAnswer(null);
      }
      else { // try formats until one succeeds
         Date result = null;
         for (String format : getParseFormat()) {
            try {
               // DateFormat.parse(String) reads from the start of the text and need not consume
               // all of it, so the first pattern that matches a prefix wins.
               result = (new SimpleDateFormat(format)).parse(value);
               setAnswer(result);
               return; // done!
            }
            catch (ParseException e) {
               // pass
            }
         }
         // Reached only when every pattern has failed. The message names the question's path.
         throw new ParseException("DateTimeAnswerBase: '" + value + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
      }
   }

   @Override
   public void clone(Answer answer, Context c) {
      // Copies the same Date object through setAnswer, which notifies on a change, and then lets
      // the base class copy its own state.
      setAnswer(((DateTimeAnswerBase) answer).answer);
      super.clone(answer, c);
   }
}
