/*
 * Edits a time-of-day answer with the shared date/time controls, showing time only and no date.
 * The base reads and writes the value as a Date through getAnswerValue and setAnswerValue, which
 * pass straight through to the TimeAnswer, and answer changes redraw the shown time on the UI
 * thread.
 */
package za.co.raldevex.android.forms.controllers;

import java.util.Date;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.TimeAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

public class TimeQuestionController extends DateTimeControllerBase {

    private TimeAnswer answer;

    public TimeQuestionController(TimeAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Check that the view is still valid
                if (view != null) updateTime(); 
            }
        });
    }

    @Override
    public TimeAnswer getAnswer() {
        return answer;
    }

    @Override
    protected boolean showDate() {
        return false;
    }

    @Override
    protected boolean showTime() {
        return true;
    }

    @Override
    protected Date getAnswerValue() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerValue(Date date) {
        answer.setAnswer(date);
    }

}
