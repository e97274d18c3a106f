/*
 * Lets the user capture a signature and, once one exists, view it, through two buttons on an
 * inflated layout. Each button starts its own activity, SignatureCaptureActivity or
 * ImageViewActivity, and passes the answer's path as an intent extra so that activity can find the
 * answer. When the answer changes, the view button's visibility is refreshed on the UI thread.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.SignatureAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;
import za.co.raldevex.android.forms.ui.ImageViewActivity;
import za.co.raldevex.android.forms.ui.SignatureCaptureActivity;

public class SignatureQuestionController extends QuestionController {

    private SignatureAnswer answer;
    private Button captureButton;
    private Button viewButton;

    public SignatureQuestionController(SignatureAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public SignatureAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.signature_answer_view, null);

        captureButton = (Button) answerView.findViewById(R.id.SignatureAnswerCaptureButton);
        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                captureSignature();
            }
        });

        viewButton = (Button) answerView.findViewById(R.id.SignatureAnswerViewButton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewSignature();
            }
        });

        // The shared view is built first and the visibility is set after it, so the view button
        // starts hidden when no signature is stored yet.
        View v = createView(activity, answerView);

        updateButtonVisibility();
        return v;
    }

    @Override
    public void answerChanged(Answer answer) {
        // The visibility change touches a button, so it is queued on the UI thread instead of
        // running where the change was reported.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Check that the view is still valid
                if (view != null) updateButtonVisibility(); 
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        // The null checks let this run before createView has made the buttons.
        if (captureButton != null) captureButton.setEnabled(!readonly);
        if (viewButton != null) viewButton.setEnabled(!readonly);
    }

    private void updateButtonVisibility() {
        // Example: with no stored signature hasAnswer is false and the view button is GONE,
        // leaving only capture; after a capture it turns VISIBLE.
        if (viewButton != null) viewButton.setVisibility(answer.hasAnswer() ? View.VISIBLE : View.GONE);
    }

    private void captureSignature() {
        Intent intent = new Intent(activity, SignatureCaptureActivity.class);
        intent.putExtra("za.co.raldevex.android.forms.ui.SignatureCaptureActivity.answerPath", answer.getPath());
        activity.startActivity(intent);
    }

    private void viewSignature() {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra("za.co.raldevex.android.forms.ui.ImageViewActivity.answerPath", answer.getPath());
        activity.startActivity(intent);
    }

}
