package za.co.raldevex.android.forms.controllers;

import java.util.Date;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.DateTimeAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * A controller for a date and time question.
 */
public class DateTimeQuestionController extends DateTimeControllerBase {

    /**
     * The associated answer.
     */
    private DateTimeAnswer answer;

    /**
     * Create a new controller for a date and time question.
     *
     * @param answer The associated answer.
     */
    public DateTimeQuestionController(DateTimeAnswer answer) {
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
                    // Both parts are refreshed because this controller shows both buttons.
                    updateDate();
                    updateTime();
                }
            }
        });
    }

    /**
     * Get the associated answer.
     */
    @Override
    public DateTimeAnswer getAnswer() {
        return answer;
    }

    /**
     * @return True to show the date.
     */
    @Override
    protected boolean showDate() {
        return true;
    }

    /**
     * @return True to show the time.
     */
    @Override
    protected boolean showTime() {
        // With both parts shown, a new answer takes the current moment for whichever part has not
        // been picked yet.
        return true;
    }

    /**
     * @return The answer value.
     */
    @Override
    protected Date getAnswerValue() {
        return answer.getAnswer();
    }

    /**
     * Set the answer value.
     *
     * @param value The value.
     */
    @Override
    protected void setAnswerValue(Date value) {
        answer.setAnswer(value);
    }
}
