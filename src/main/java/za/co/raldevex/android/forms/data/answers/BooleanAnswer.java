/*
 * Stores a yes/no answer as a Boolean, where null means unanswered, and shows it to expressions as
 * a boolean value. Saving writes "true" or "false", and parseAnswer reads those back, ignoring
 * case and surrounding spaces; blank text clears the answer. Every change goes through setAnswer,
 * which notifies only on a real change of value.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.BooleanQuestionController;
import za.co.raldevex.android.forms.data.expressions.BooleanValue;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.BooleanQuestion;

public class BooleanAnswer extends Answer implements BooleanValue {

   private Boolean answer;
   private BooleanQuestion question;

   public BooleanAnswer(BooleanQuestion question, DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
      Utils.assertTrue(question != null);
      this.question = question;
   }

   public BooleanQuestion getQuestion() {
      return question;
   }

   public boolean hasAnswer() {
      return null != answer;
   }

   public void clearAnswer() {
      setAnswer(null);
   }

   public Boolean getAnswer() {
      return answer;
   }

   public void setAnswer(Boolean value) {
      // Compares the primitive values, so a different Boolean object with the same value does not
      // trigger answerChanged.
      if ((null == answer) ? (value != null) : ((value == null) || (answer.booleanValue() != value.booleanValue()))) {
         answer = value;
         answerChanged();
      }
   }

   public Boolean getBooleanValue() {
      return answer;
   }

   public String getSavableAnswer() {
      // Writes "true" or "false", which parseAnswer accepts, so a saved value reads back as it
      // was.
      return answer != null ? answer.toString() : null;
   }

   public void parseAnswer(String value) throws ParseException {
      if (value == null) {
         setAnswer(null);
      }
      else {
         String str = value.trim();
         if (str.length() == 0) {
            setAnswer(null);
         }
         else if ("true".equalsIgnoreCase(str)) {
            setAnswer(true);
         }
         else if ("false".equalsIgnoreCase(str)) {
            setAnswer(false);
         }
         else {
            // Any other text, such as "yes" or "1", is rejected. The error names the question's
            // path and uses an offset of 0.
            throw new ParseException("BooleanAnswer.parseAnswer: '"+str+"' for question "+getQuestion().getPath()+" cannot be parsed.", 0);
         }
      }
   }

   @Override
   public void clone(Answer answer, Context c) {
      // Goes through setAnswer so that listeners hear of the copied value before the base class
      // copies its own state.
      setAnswer(((BooleanAnswer) answer).answer);
      super.clone(answer, c);
   }

   @Override
   public BooleanQuestionController createController() {
      return new BooleanQuestionController(this);
   }
}
