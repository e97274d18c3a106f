/*
 * Holds a decimal answer as a BigDecimal, where null means unanswered, and shows it to expressions
 * as a Number. Text is trimmed and parsed by BigDecimal, with blank input or a lone minus sign
 * treated as no answer. Saving uses BigDecimal.toString, which the same constructor reads back.
 * Every change goes through setAnswer, which compares by numeric value.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.math.BigDecimal;
import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.DecimalQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.Number;
import za.co.raldevex.android.forms.data.expressions.NumericValue;
import za.co.raldevex.android.forms.data.questions.DecimalQuestion;

public class DecimalAnswer extends Answer implements NumericValue {

   private BigDecimal answer;
   private DecimalQuestion question;

   public DecimalAnswer(DecimalQuestion question, DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
      Utils.assertTrue(question != null);
      this.question = question;
   }

   public DecimalQuestion getQuestion() {
      return question;
   }

   public boolean hasAnswer() {
      return null != answer;
   }

   public void clearAnswer() {
      setAnswer(null);
   }

   public BigDecimal getAnswer() {
      return answer;
   }

   public void setAnswer(BigDecimal value) {
      // compareTo ignores scale, so changing 1.0 to 1.00 sends no notification and keeps the old
      // object with its old scale.
      if ((null == answer) ? (value != null) : ((value == null) || (answer.compareTo(value) != 0))) {
         answer = value;
         answerChanged();
      }
   }

   public Number getNumericValue() {
      // Whole numbers, that is scale of zero or less, that fit in a signed 64-bit long become an
      // integer Number; everything else becomes a double. For example, 12 gives a long 12, 1E+3
      // gives a long 1000, and 12.0 (scale 1) gives a double 12.0. The bitLength check is what
      // keeps longValueExact from throwing.
      return answer == null ? null : (answer.scale() <= 0 && answer.toBigInteger().bitLength() < 64)?new Number(answer.longValueExact()):new Number(answer.doubleValue());
   }

   public String getSavableAnswer() {
      return answer != null ? answer.toString() : null;
   }

   public void parseAnswer(String value) throws ParseException {
      if (value == null) {
         setAnswer(null);
      }
      else {
         value = value.trim();
         // A lone "-" is the start of a negative number being typed, so it is treated as empty and
         // not as an error.
         if (value.length() == 0 || value.equals("-")) {
            setAnswer(null);
         }
         else {
            try {
               BigDecimal result = new BigDecimal(value);
               setAnswer(result);
            }
            catch (NumberFormatException e) {
               // The trimmed text and the question's path are placed in the message; the offset is
               // always 0.
               throw new ParseException("DecimalAnswer: '" + value + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
            }
         }
      }
   }

   @Override
   public void clone(Answer answer, Context c) {
      setAnswer(((DecimalAnswer) answer).answer);
      super.clone(answer, c);
   }

   @Override
   public DecimalQuestionController createController() {
      return new DecimalQuestionController(this);
   }
}
