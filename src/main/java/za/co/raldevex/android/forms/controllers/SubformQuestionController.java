/*
 * Shows a repeating sub-form as one button labelled with a summary of its first entry, and opens
 * RepeatQuestionActivity on that entry when clicked. The intent carries the first entry's path,
 * the answer title and whether validation has been run through this controller. Label refreshes on
 * answer change go through the UI thread.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;
import za.co.raldevex.android.forms.ui.RepeatQuestionActivity;

public class SubformQuestionController extends QuestionController {

    private RepeatAnswer answer;
    private Button openButton;

    /**
     * Becomes true the first time updateValidation runs and is never cleared in this class, so
     * every later open passes true.
     */
    private boolean validating;

    public SubformQuestionController(RepeatAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        // The label change touches the button, so it runs on the UI thread. Before createView
        // there is no button; createView sets its text.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                if (openButton != null)
                    setButtonText();
            }
        });
    }

    @Override
    public RepeatAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.subform_answer_view, null);

        openButton = (Button) answerView.findViewById(R.id.SubformAnswerOpenButton);
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEditActivity();
            }
        });

        // setButtonText needs openButton, so it runs after the button is found; answerChanged does
        // nothing until then.
        View v = createView(activity, answerView);
        setButtonText();

        return v;
    }
    
    @Override
    public boolean updateValidation() {
    	// The flag is set before the base validation runs, whatever that validation returns.
    	validating = true;
    	return super.updateValidation();
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        openButton.setEnabled(!readonly);
    }

    /**
     * Example: a summary of "  " trims to length 0, so the button shows the subform_question_open
     * prompt; a null summary does the same.
     */
    private void setButtonText() {
        // Get the first answer
        String text = answer.getAnswerSummary(0);
        
        // Check if we got anything
        if (text == null || text.trim().length() == 0) {
            openButton.setText(R.string.subform_question_open);
        } else {
            openButton.setText(text);
        }
    }

    private void startEditActivity() {
        Intent intent = new Intent(activity, RepeatQuestionActivity.class);
        // Index 0 picks the first repeat, the same entry whose summary labels the button.
        intent.putExtra("za.co.raldevex.android.forms.ui.RepeatQuestionActivity.answerPath", answer.getPath(0));
        intent.putExtra("za.co.raldevex.android.forms.ui.RepeatQuestionActivity.answerTitle", answer.getTitle());
        intent.putExtra("za.co.raldevex.android.forms.ui.RepeatQuestionActivity.validating", validating);
        activity.startActivity(intent);
    }

}
