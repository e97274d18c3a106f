package za.co.raldevex.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.EmailAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * A controller for an email question.
 */
public class EmailQuestionController extends TextQuestionControllerBase {

    /**
     * The associated answer.
     */
    private EmailAnswer answer;

    /**
     * Create a new controller for an email question.
     *
     * @param answer The associated answer.
     */
    public EmailQuestionController(EmailAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    /**
     * Update the view when the answer changes.
     */
    @Override
    public void answerChanged(Answer ignored) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Theoretically, the view will never be null at this point, but
                // there's no sense taking the chance.
                if (view != null) {
                    updateEditText();
                }
            }
        });
    }

    /**
     * Get the associated answer.
     */
    @Override
    public EmailAnswer getAnswer() {
        return answer;
    }

    /**
     * @return The answer text.
     */
    protected String getAnswerText() {
        return answer.getAnswer();
    }

    /**
     * Set the answer text.
     *
     * @param text The text of the answer.
     */
    protected void setAnswerText(String text) {
        // The text is stored as typed; nothing here checks that it is an address.
        answer.setAnswer(text);
    }

    /**
     * @return The input type of the edit text view.
     */
    protected int getInputType() {
        // The email variant only changes the keyboard layout; it does not validate input.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    /**
     * @param context A context.
     *
     * @return True to show the keyboard microphone button on devices that
     *         support speech recognizers, false to always hide the button.
     */
    @Override
    protected boolean supportsSpeech(Context context) {
        // The microphone button is always hidden, whatever the device supports.
        return false;
    }
}
