package za.co.raldevex.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import java.math.BigDecimal;
import java.text.ParseException;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.DecimalAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * A controller for a decimal question.
 */
public class DecimalQuestionController extends TextQuestionControllerBase {

    /**
     * The associated answer.
     */
    private DecimalAnswer answer;

    /**
     * Create a new controller for a decimal question.
     *
     * @param answer The associated answer.
     */
    public DecimalQuestionController(DecimalAnswer answer) {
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
    public DecimalAnswer getAnswer() {
        return answer;
    }

    /**
     * @return The answer text.
     */
    protected String getAnswerText() {
        BigDecimal value = answer.getAnswer();
        // No answer gives null rather than "0", so an empty field stays distinct from zero.
        return (value == null) ? null : value.toString();
    }

    /**
     * Set the answer text.
     *
     * @param text The text of the answer.
     *
     * @throws ParseException If the text does not represent a valid value.
     */
    protected void setAnswerText(String text) throws ParseException {
        // Parsing is left to the answer; text that is not a valid number surfaces as a
        // ParseException to the caller.
        answer.parseAnswer(text);
    }

    /**
     * @return The input type of the edit text view.
     */
    protected int getInputType() {
        // Numeric keypad with a decimal point and a minus sign, for example "-12.5".
        return InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    /**
     * @param context A context.
     *
     * @return True to show the keyboard microphone button on devices that
     *         support speech recognizers, false to always hide the button.
     */
    @Override
    protected boolean supportsSpeech(Context context) {
        // Never show the microphone button for numbers.
        return false;
    }
}
