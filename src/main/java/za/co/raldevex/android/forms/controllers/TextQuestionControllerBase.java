/*
 * Shared editing logic for questions answered with typed text: inflates a text field with an
 * optional speech button and keeps the field and the stored answer in step in both directions.
 * Typing flows through afterTextChanged into setAnswerText, stored values flow back through
 * updateEditText, and speech results come back through activityResult and are appended to the
 * current text. Subclasses decide how text maps to their answer through getAnswerText,
 * setAnswerText and getInputType.
 */
package za.co.raldevex.android.forms.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.ui.FormActivityListener;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

abstract class TextQuestionControllerBase extends QuestionController implements TextWatcher, FormActivityListener {

    protected EditText editText;
    private ImageButton speechButton;
    private boolean showSpeechButton;
    /**
     * Cached for the whole process: the first supportsSpeech call asks the package manager, and
     * every instance after that reuses the result.
     */
    private static Boolean deviceSupportsSpeechRecognition;

    protected TextQuestionControllerBase(Answer answer) {
        super(answer);
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        this.activity = activity;

        // Inflate the view from XML
        View answerView = View.inflate(activity, R.layout.text_answer_view, null);

        // Configure the field
        editText = (EditText) answerView.findViewById(R.id.TextAnswer);
        Utils.assertTrue(editText != null);

        // The field is filled before the text watcher is added, so this first fill does not come
        // back through afterTextChanged as an edit.
        updateEditText();

        editText.setInputType(getInputType());

        configureAnswerWidget(editText);

        editText.addTextChangedListener(this);

        speechButton = (ImageButton) answerView.findViewById(R.id.SpeechButton);
        // When no activity on the device handles speech recognition, the button is hidden and
        // never gets a click listener.
        showSpeechButton = supportsSpeech(activity);
        if (showSpeechButton) {
            speechButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSpeechRecognition();
                }
            });
        } else {
            speechButton.setVisibility(View.GONE);
        }

        return createView(activity, answerView);
    }

    public void afterTextChanged(Editable s) {
        String old = getAnswerText();

        // Null and empty count as the same value and equal text is skipped, so a setText from
        // updateEditText does not write the answer again.
        if ((s == null || s.length() == 0) && (old == null || old.length() == 0)) {
            // Nothing to do as both are null or empty
        } else if (s != null && old != null && old.contentEquals(s)) {
            // Nothing to do as they are equal
        } else {
            // If the subclass cannot parse the text, the field is reset to the stored answer, so
            // the unparsable input is discarded.
            try {
                setAnswerText((s == null) ? null : s.toString());
            } catch (ParseException e) {
                // Restore the field from the stored answer
                updateEditText();
            }
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected void configureAnswerWidget(EditText editText) {
    }

    protected abstract String getAnswerText();

    protected abstract void setAnswerText(String s) throws ParseException;

    protected abstract int getInputType();

    protected void updateEditText() {
    	String text = getAnswerText();
        // Only differing text is written, so an unchanged answer does not fire the watcher again;
        // a null answer shows as empty.
        if (!TextUtils.equals(text, editText.getText())) editText.setText(text == null ? "" : text);
    }

    protected void updateReadonly(boolean readonly) {
        editText.setEnabled(!readonly);
        editText.setInputType(readonly ? InputType.TYPE_NULL : getInputType());
        speechButton.setVisibility(showSpeechButton && !readonly ? View.VISIBLE : View.GONE);
        speechButton.setEnabled(!readonly);
    }

    @Override
    protected void focusOnAnswerInput() {
        editText.requestFocus();
    }

    protected boolean supportsSpeech(Context context) {
        if (deviceSupportsSpeechRecognition == null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            final PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            deviceSupportsSpeechRecognition = (list.size() > 0);
        }
        return deviceSupportsSpeechRecognition;
    }

    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getAnswer().getTitle());
        activity.startAndTrackActivity(intent, this, getAnswer());
    }

    public void activityResult(int resultCode, Intent data, Context context, Answer answer) {
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null) {
                for(String s:matches) {
                    try {
                        String current = getAnswerText();
                        // The first match the subclass accepts is appended to the existing text
                        // with no separator, so current "12" and match "34" give "1234"; a
                        // rejected match is logged and the next is tried.
                        setAnswerText((current == null ? "" : current) + s);
                        // No need to set other matches as we have parsed one
                        return;
                    } catch(Exception e) {
                        FormsLog.logInfo(getClass().getName(), "Failed to set answer to '" + s + "' from voice");
                    }
                }
            }
            // Reached when the result list is missing or every match was rejected; a result other
            // than RESULT_OK skips both and shows nothing.
            Toast.makeText(activity, R.string.voice_recognition_failed, Toast.LENGTH_SHORT).show();
        }
    }

}
