/*
 * A date-and-time answer built on the shared date logic in the base class. It writes a full
 * timestamp that includes a time-zone offset, and on reading it also accepts timestamps with no
 * offset or with no seconds.
 */
package za.co.raldevex.android.forms.data.answers;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.DateTimeQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.DateTimeQuestion;

public class DateTimeAnswer extends DateTimeAnswerBase {

   private DateTimeQuestion question;
   /**
    * The 'T' is a literal separator. ZZZ writes a numeric zone offset such as +0200.
    */
   public static final String WRITE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ";
   /**
    * Tried in this order, longest pattern first. A shorter pattern placed earlier could match only
    * the start of a full value and drop its seconds or offset.
    */
   public static final String[] PARSE_FORMATS = {
      WRITE_FORMAT,
      "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
      "yyyy'-'MM'-'dd'T'HH':'mm"
   };

   public DateTimeAnswer(DateTimeQuestion question, DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
      Utils.assertTrue(question != null);
      this.question = question;
   }

   public DateTimeQuestion getQuestion() {
      return question;
   }

   @Override
   public DateTimeQuestionController createController() {
      return new DateTimeQuestionController(this);
   }

   @Override
   public boolean hasDatePart() {
      return true;
   }

   @Override
   public boolean hasTimePart() {
      return true;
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
