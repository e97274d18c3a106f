/*
 * Shows a select-type answer as one button labelled with the current answer, and opens
 * SelectQuestionActivity on click so the user can choose. The answer's path travels in an intent
 * extra. createView fills the label first, and later answer changes push new labels to it on the
 * UI thread.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.SelectAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;
import za.co.raldevex.android.forms.ui.SelectQuestionActivity;

public class SelectQuestionController extends QuestionController {

    protected Button button;
    private SelectAnswer answer;

    public SelectQuestionController(SelectAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public SelectAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.select_answer_view, null);
        // The button is kept so answerChanged and updateReadonly can reach it after the view is
        // built; until createView runs it is null.
        button = (Button) answerView.findViewById(R.id.SelectAnswerButton);
        updateButtonText();
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSelectActivity();
            }
        });

        return createView(activity, answerView);
    }

    @Override
    public void answerChanged(Answer answer) {
        // The button is a view, so the label update is queued to the UI thread rather than run on
        // whichever thread reported the change.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Check that the view is still valid
                if (button != null) updateButtonText(); 
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        button.setEnabled(!readonly);
    }

    private void startSelectActivity() {
        Intent intent = new Intent(activity, SelectQuestionActivity.class);
        intent.putExtra("za.co.raldevex.android.forms.ui.SelectQuestionActivity.answerPath", answer.getPath());
        activity.startActivity(intent);
    }

    /**
     * With no answer the label falls back to the select_answer_empty string, so an unanswered
     * question still shows a prompt to tap.
     */
    private void updateButtonText() {
        if (answer.hasAnswer()) {
            button.setText(answer.getDisplayableAnswer());
        } else {
            button.setText(R.string.select_answer_empty);
        }
    }

}
