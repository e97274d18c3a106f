package za.co.raldevex.android.forms.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.BarcodeAnswer;
import za.co.raldevex.android.forms.ui.BarcodeCaptureActivity;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

/**
 * A controller for a barcode question.
 */
public class BarcodeQuestionController extends QuestionController implements
        TextWatcher {

    /** The associated answer. */
    private BarcodeAnswer answer;

    /** The edit text typically used to display the current barcode. */
    private EditText editText;

    /** The scan button. */
    private Button scanButton;

    /** The button to clear the barcode. */
    private Button clearButton;

    /** Whether the device has a camera or not. */
    private boolean hasCamera;

    /**
     * Create a new controller for a barcode question.
     *
     * @param answer The associated answer.
     */
    public BarcodeQuestionController(BarcodeAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    /**
     * Get the associated answer.
     */
    @Override
    public BarcodeAnswer getAnswer() {
        return answer;
    }

    /**
     * Create the view for answering the question.
     */
    @Override
    public View createView(FormTrackingActivity activity) {
        // The activity must be non-null; the layout is inflated and its buttons are wired against
        // it.
        Utils.assertTrue(activity != null);

        View answerView = View
                .inflate(activity, R.layout.barcode_answer_view, null);

        // Setup the text view.
        editText = (EditText) answerView
                .findViewById(R.id.BarcodeAnswerText);
        // Only overridable questions listen to typing, so text set on a read-only field is never
        // written back as an answer.
        if (answer.getQuestion().isManuallyOverridable()) {
            editText.addTextChangedListener(this);
        } else {
            // A colour of 0 is fully transparent, which makes a non-overridable field read like a
            // label rather than an input.
            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setEnabled(false);
        }

        // Setup the scan button. A camera is required to scan.
        scanButton = (Button) answerView
                .findViewById(R.id.BarcodeAnswerScanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanBarcode();
            }
        });
        // The camera check is stored so updateReadonly can keep the scan button disabled on
        // devices without a camera, even when the form is editable.
        PackageManager pm = activity.getPackageManager();
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        scanButton.setEnabled(hasCamera);

        // Setup the clear button.
        clearButton = (Button) answerView
                .findViewById(R.id.BarcodeAnswerClearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer.clearAnswer();
            }
        });

        // The views are filled only after the base view is built, so the text and the clear button
        // show the stored answer from the start.
        View v = createView(activity, answerView);
        updateViews();
        return v;
    }

    /**
     * Update the view when the answer changes.
     */
    @Override
    public void answerChanged(Answer ignored) {
        // Answer changes can arrive from any thread, and Android widgets may only be touched on
        // the UI thread, so the refresh is queued there.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Theoretically, the view will never be null at this point, but
                // there's no sense taking the chance.
                if (view != null) {
                    updateViews();
                }
            }
        });
    }

    /**
     * Update the enabled state of views when the readonly state changes.
     *
     * @param readonly True if the form is readonly.
     */
    @Override
    protected void updateReadonly(boolean readonly) {
        if (editText != null) {
            editText.setEnabled(answer.getQuestion().isManuallyOverridable()
                    && !readonly);
        }
        if (scanButton != null) {
            scanButton.setEnabled(hasCamera && !readonly);
        }
        if (clearButton != null) {
            clearButton.setEnabled(!readonly);
        }
    }

    /**
     * Update the text on the text views.
     */
    private void updateViews() {
        // The edit text is null until createView has run, so an early answer change does nothing.
        if (editText != null) {
            if (answer.hasAnswer()) {
                editText.setTextColor(activity.getResources().getColor(
                        R.color.active_text));
                // setText fires afterTextChanged and moves the cursor, so the text is replaced
                // only when it differs; null and "" count as the same.
                if (!areAnswersEqual(editText.getText().toString(), answer
                        .getAnswer())) {
                    // Only update the text if something has changed.
                    editText.setText(answer.getAnswer());
                }
            } else {
                // On an overridable field with no answer the box is left blank. The resulting
                // afterTextChanged sees "" against a null answer and stores nothing.
                if (answer.getQuestion().isManuallyOverridable()) {
                    editText.setText("");
                } else {
                    editText.setTextColor(
                        activity.getResources().getColor(R.color.inactive_text));
                    // The placeholder is safe to show here because no text listener is attached
                    // when the question is not overridable.
                    editText.setText(R.string.barcode_question_no_answer);
                }
            }
        }

        if (clearButton != null) {
            // Clearing only makes sense when there is an answer, so the button is hidden
            // otherwise.
            clearButton.setVisibility(answer.hasAnswer() ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Capture a barcode.
     */
    private void scanBarcode() {
        // The capture screen is given the answer's path as a string extra; the key must match the
        // one the receiving side reads.
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        intent.putExtra(
                "za.co.raldevex.android.forms.ui.BarcodeCaptureActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    /**
     * This method is called to notify you that, within s, the count characters
     * beginning at start are about to be replaced by new text with length
     * after.
     *
     * @param s The current text.
     * @param start The start index.
     * @param count The number of characters about to be replaced.
     * @param after The length of the new text.
     */
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Do nothing.
    }

    /**
     * This method is called to notify you that, within s, the count characters
     * beginning at start have just replaced old text that had length before.
     * It is an error to attempt to make changes to s from this callback.
     *
     * @param s The current text
     * @param start The start index.
     * @param before The number of characters before.
     * @param count The number of characters after.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    /**
     * This method is called to notify you that, somewhere within s, the text
     * has been changed. It is legitimate to make further changes to s from
     * this callback, but be careful not to get yourself into an infinite loop,
     * because any changes you make will cause this method to be called again
     * recursively. (You are not told where the change took place because other
     * afterTextChanged() methods may already have made other changes and
     * invalidated the offsets. But if you need to know here, you can use
     * Spannable.setSpan() in onTextChanged(CharSequence, int, int, int) to
     * mark your place and then look up from here where the span ended up.
     *
     * @param editable The new (and current) text.
     */
    public void afterTextChanged(Editable editable) {
        String s = editable.toString();
        // The check breaks the loop setAnswer → answerChanged → setText → afterTextChanged. It
        // also keeps an emptied field from storing "" over a null answer.
        if (!areAnswersEqual(s, answer.getAnswer())) {
            // Only update the answer if the value entered is different from the
            // current answer.
            answer.setAnswer(s);
        }
    }

    /**
     * Compare two answers accounting for whether the answers are null or not.
     *
     * @param answer1 The first answer we want to compare.
     * @param answer2 The second answer we want to compare.
     *
     * @return True if the two answers are the same, false if they are
     *         different.
     */
    private boolean areAnswersEqual(String answer1, String answer2) {
        // Null and "" are both empty, so (null, "") is equal, (null, "a") is not, and ("a", "a")
        // is.
        if (TextUtils.isEmpty(answer1) && TextUtils.isEmpty(answer2)) {
            return true;
        }
        // After the empty check, a single null means the other side has text, so they differ.
        if ((answer1 == null) || (answer2 == null)) {
            return false;
        }
        return (answer1.equals(answer2));
    }
}
