/*
 * Holds the answer to a time question by giving the shared date/time base its time-only settings.
 * These are the question, the controller, a time part with no date part, and the patterns for
 * writing and reading the value. The base class does the actual converting, so changing the
 * patterns here changes which stored strings can be read back.
 */
package za.co.raldevex.android.forms.data.answers;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.TimeQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.TimeQuestion;

public class TimeAnswer extends DateTimeAnswerBase {
  /**
   * The one pattern used when writing the value, keeping seconds and the zone offset.
   */
  public static final String WRITE_FORMAT = "HH':'mm':'ssZZZ";
  /**
   * The write pattern comes first so saved values read back. The others accept shorter times or
   * full date-times.
   */
  public static final String[] PARSE_FORMATS = {
      WRITE_FORMAT,
      "HH':'mm':'ss",
      "HH':'mm",
      "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
      "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
      "yyyy'-'MM'-'dd'T'HH':'mm"
  };

  private TimeQuestion question;

  public TimeAnswer(TimeQuestion question, DataModelNode parent, AnswerListener listener) {
    super(parent, listener);
    Utils.assertTrue(question != null);
    this.question = question;
  }

  @Override
  public TimeQuestion getQuestion() {
    return question;
  }

  @Override
  public TimeQuestionController createController() {
    return new TimeQuestionController(this);
  }

  /**
   * Gets whether a date part is defined for this date/time value
   */
  @Override
  public boolean hasDatePart() { return false; }

  /**
   * Gets whether a time part is defined for this date/time value
   */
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
