package za.co.raldevex.android.forms.controllers;

import android.view.View;
import android.widget.CheckBox;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.BooleanAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

/**
 * A controller for a boolean question.
 */
public class BooleanQuestionController extends QuestionController {

    /**
     * The answer associated with this question.
     */
    private BooleanAnswer answer;

    /**
     * The check box for "yes".
     */
    private CheckBox yesBox;

    /**
     * The check box for "no".
     */
    private CheckBox noBox;

    /**
     * Create a new controller for a boolean question.
     *
     * @param answer The associated answer.
     */
    public BooleanQuestionController(BooleanAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    /**
     * Update the check boxes when the answer changes.
     */
    @Override
    public void answerChanged(Answer ignored) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Theoretically, the view will never be null at this point, but
                // there's no sense taking the chance.
                if (view != null) {
                    Boolean value = answer.getAnswer();
                    // A null answer unchecks both boxes, and the answer never leaves both checked.
                    yesBox.setChecked(value == Boolean.TRUE);
                    noBox.setChecked(value == Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Get the associated answer.
     */
    @Override
    public BooleanAnswer getAnswer() {
        return answer;
    }

    /**
     * Create the view for answering the question.
     */
    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity,
                R.layout.boolean_answer_view, null);

        Boolean value = answer.getAnswer();
        yesBox = (CheckBox) answerView
                .findViewById(R.id.BooleanAnswerYes);
        Utils.assertTrue(yesBox != null);
        // The initial state comes from the stored answer. Null leaves both boxes unchecked.
        yesBox.setChecked(value != null && (value.booleanValue() == true));
        yesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking "yes" clears the answer to null rather than setting FALSE. The other
                // box is brought in line only through answerChanged.
                answer.setAnswer(yesBox.isChecked() ? Boolean.TRUE : null);
            }
        });
        noBox = (CheckBox) answerView
                .findViewById(R.id.BooleanAnswerNo);
        Utils.assertTrue(noBox != null);
        noBox.setChecked(value != null && (value.booleanValue() == false));
        noBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer.setAnswer(noBox.isChecked() ? Boolean.FALSE : null);
            }
        });

        return createView(activity, answerView);
    }

    /**
     * Update the enabled state of views when the readonly state changes.
     *
     * @param readonly True if the form is readonly.
     */
    @Override
    protected void updateReadonly(boolean readonly) {
        // Both boxes are dereferenced without a check, so this must not run before createView.
        yesBox.setEnabled(!readonly);
        noBox.setEnabled(!readonly);
    }
}
