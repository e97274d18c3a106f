/*
 * Holds the text read from a barcode as a form answer. The text is stored exactly as given, with
 * no parsing, so the saved and parsed forms are the same string. Every change goes through
 * setAnswer, which notifies the listener only on a real change. The answer is also linked to its
 * question and builds the controller that edits it.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.BarcodeQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.BarcodeQuestion;

/**
 * Keeps null and the empty string apart when storing, but hasAnswer counts both as unanswered.
 */
public class BarcodeAnswer extends Answer {

   private String answer;
   private BarcodeQuestion question;

   public BarcodeAnswer(final BarcodeQuestion question, DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
      Utils.assertTrue(null != question);
      this.question = question;
   }

   public BarcodeQuestion getQuestion() {
      return question;
   }

   public boolean hasAnswer() {
      return !TextUtils.isEmpty(answer);
   }

   public void clearAnswer() {
      setAnswer(null);
   }

   public String getAnswer() {
      return answer;
   }

   public void setAnswer(final String value) {
      // Fires answerChanged only when the value really changes: null to non-null, non-null to
      // null, or a different string. Setting the same text twice sends one notification.
      if ((null == answer) ? value != null : (value == null || !answer.equals(value))) {
         answer = value;
         answerChanged();
      }
   }

   public String getSavableAnswer() {
      return answer;
   }

   public void parseAnswer(final String value) throws ParseException {
      setAnswer(value);
   }

   @Override
   public void clone(Answer answer, Context c) {
      // Copies through setAnswer so that a change made by the clone still notifies listeners, and
      // does so before the base class copies its own state.
      setAnswer(((BarcodeAnswer) answer).answer);
      super.clone(answer, c);
   }

   @Override
   public BarcodeQuestionController createController() {
      return new BarcodeQuestionController(this);
   }
}
