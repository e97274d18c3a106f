package za.co.raldevex.android.forms.controllers;

import java.util.Date;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.DateAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * A controller for a date question.
 */
public class DateQuestionController extends DateTimeControllerBase {

    /**
     * The associated answer.
     */
    private DateAnswer answer;

    /**
     * Create a new controller for a date question.
     *
     * @param answer The associated answer.
     */
    public DateQuestionController(DateAnswer answer) {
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
                    // Only the date is refreshed; updateTime asserts that showTime is true.
                    updateDate();
                }
            }
        });
    }

    /**
     * Get the associated answer.
     */
    @Override
    public DateAnswer getAnswer() {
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
        // Returning false hides the time button. It also makes onDateSet start from Date(0), not
        // the current moment, when there is no answer yet.
        return false;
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
