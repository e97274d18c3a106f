/*
 * Edits a plain string answer in the shared text field, sized to one line or several as the
 * question asks. Text is read from and written to the StringAnswer directly, and answer changes
 * refresh the field on the UI thread.
 */
package za.co.raldevex.android.forms.controllers;

import android.text.InputType;
import android.view.View;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.StringAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

public class StringQuestionController extends TextQuestionControllerBase {

    private StringAnswer answer;

    public StringQuestionController(StringAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        // configureLines needs the editText that super.createView creates, so it must run after
        // that call.
        View view = super.createView(activity);
        configureLines();
        return view;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Check that the view is still valid
                if (view != null) updateEditText(); 
            }
        });
    }

    @Override
    public StringAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String s) {
        answer.setAnswer(s);
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        // The line settings are reapplied after the base changes the input type, so a multi-line
        // question keeps its three-line minimum whether read-only or editable.
        super.updateReadonly(readonly);
        configureLines();
    }

    private void configureLines() {
        if (answer.getQuestion().isMultiLine()) {
            editText.setSingleLine(false);
            editText.setMinLines(3);
        } else {
            editText.setMinLines(1);
            editText.setSingleLine(true);
        }
    }

}
