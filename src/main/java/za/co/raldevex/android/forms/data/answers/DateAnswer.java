/*
 * A date-only answer. It supplies the question, the controller and the single text format,
 * four-digit year, month and day joined by hyphens, to the shared date logic in the base class,
 * which does the storing, parsing and saving.
 */
package za.co.raldevex.android.forms.data.answers;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.DateQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.DateQuestion;

public class DateAnswer extends DateTimeAnswerBase {

   private DateQuestion question;
   /**
    * The quoted hyphens are literal characters. Since this is also the only parse format, saved
    * values read back in the same form.
    */
   public static final String WRITE_FORMAT = "yyyy'-'MM'-'dd";
   public static final String[] PARSE_FORMATS = {
      WRITE_FORMAT
   };

   public DateAnswer(DateQuestion question, DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
      Utils.assertTrue(question != null);
      this.question = question;
   }

   public DateQuestion getQuestion() {
      return question;
   }

   @Override
   public DateQuestionController createController() {
      return new DateQuestionController(this);
   }

   @Override
   public boolean hasDatePart() {
      return true;
   }

   @Override
   public boolean hasTimePart() {
      return false;
   }

   @Override
   protected String[] getParseFormat() {
      return PARSE_FORMATS;
   }

   @Override
   protected String getWriteFormat() {
      return WRITE_FORMAT;
   }
}
