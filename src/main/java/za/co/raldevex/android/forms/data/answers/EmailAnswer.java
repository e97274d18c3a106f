/*
 * Holds an e-mail address as plain text and adds an optional format check to the base validation.
 * The text is stored and saved unchanged, and it notifies only on a real change. When the question
 * asks for format checking, a non-empty answer must match Android's e-mail address pattern.
 * validate and getValidationError apply the same rules, so a failed check always comes with a
 * message.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.ParseException;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.EmailQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.EmailQuestion;

public class EmailAnswer extends Answer{
   private String answer;
   private EmailQuestion question;

   public EmailAnswer(EmailQuestion question, DataModelNode parent, AnswerListener answerListener) {
      super(parent, answerListener);
      Utils.assertTrue(null != question);
      this.question = question;
   }

   public EmailQuestion getQuestion() {
      return question;
   }

   public boolean hasAnswer() {
      // The empty string counts as no answer, just as null does.
      return answer != null && answer.length() > 0;
   }

   public void clearAnswer() {
      setAnswer(null);
   }

   public String getAnswer() {
      return answer;
   }

   public void setAnswer(String value) {
      if ((null == answer) ? value != null : (value == null || !answer.equals(value))) {
         answer = value;
         answerChanged();
      }
   }

   public String getSavableAnswer() {
      return answer;
   }

   public void parseAnswer(String value) throws ParseException {
      setAnswer(value);
   }

   @Override
   public void clone(Answer answer, Context c) {
      setAnswer(((EmailAnswer) answer).answer);
      super.clone(answer, c);
   }

   @Override
   public EmailQuestionController createController() {
      return new EmailQuestionController(this);
   }

   @Override
   public boolean validate() {
      // The base checks run first, and their failure stands. The format rule can only turn a
      // passing answer into a failing one.
      boolean valid = super.validate();
      if (valid) {
         if (question.validateFormat()) {
            return isValidEmailFormat();
         }
      }
      return valid;
   }

   @Override
   public String getValidationError(Context context) {
      // A base error is returned unchanged. Otherwise the format rule decides between the e-mail
      // message and null, which matches what validate returns.
      String error = super.getValidationError(context);
      if (TextUtils.isEmpty(error)) {
         if (question.validateFormat() && !isValidEmailFormat()) {
            return context.getString(R.string.form_completion_invalid_email_address_error);
         }
         return null;
      }
      return error;
   }

   private boolean isValidEmailFormat() {
      // An empty answer passes the format check, so whether an answer is required is left to the
      // base validation.
      if (TextUtils.isEmpty(answer)) {
         return true;
      }
      else {
         return android.util.Patterns.EMAIL_ADDRESS.matcher(answer).matches();
      }
   }
}
