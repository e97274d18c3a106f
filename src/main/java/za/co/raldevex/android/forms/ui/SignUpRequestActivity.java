/*
 * Collects an email address and an organisation name for a sign-up request, prefilling both fields
 * from FormsApplication. The activity acts as the TextWatcher for both fields, so the submit
 * button is enabled only while both trimmed values are non-empty. Submitting stores the SIGNING_UP
 * state with the details and opens SigningUpActivity. If the stored state is already SIGNING_UP
 * when the screen is created, it reopens SigningUpActivity right away.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;

public class SignUpRequestActivity extends Activity
        implements TextWatcher {
    private EditText emailEditText;
    private EditText orgNameEditText;
    private Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up_request_activity_title);
        setContentView(R.layout.sign_up_request);

        emailEditText = (EditText) findViewById(R.id.SignUpRequestEmailEditText);
        emailEditText.setText(FormsApplication.getEmailAddress());
        emailEditText.addTextChangedListener(this);

        orgNameEditText = (EditText) findViewById(R.id.SignUpRequestOrgNameEditText);
        orgNameEditText.setText(FormsApplication.getOrgName());
        orgNameEditText.addTextChangedListener(this);

        submitButton = (Button) findViewById(R.id.SignUpRequestSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitSignUpRequest();
            }
        });

        updateButtonState();
        startChildActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // when finishing with no sign-up in progress, reset the application state and clear
        // the stored details.
        if (isFinishing() && FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
            // isFinishing is false when the activity is destroyed for a configuration change, so
            // rotating the screen does not clear the stored details.
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null);
        }
    }

    public void afterTextChanged(Editable s) {
        updateButtonState();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * The value is trimmed, so whitespace-only input counts as empty in updateButtonState; it is
     * null only if getText returns null, which TextUtils.isEmpty also treats as empty.
     */
    private String getEmail() {
        Editable e = emailEditText.getText();
        return e != null ? e.toString().trim() : null;
    }

    private String getOrgName() {
        Editable e = orgNameEditText.getText();
        return e != null ? e.toString().trim() : null;
    }

    /**
     * An email of "  " trims to empty, so the button stays disabled even if an organisation name
     * is filled in.
     */
    private void updateButtonState() {
        submitButton.setEnabled(! TextUtils.isEmpty(getEmail()) &&
                                ! TextUtils.isEmpty(getOrgName()));
    }

    private void startChildActivity() {
        // Only NOT_ASSIGNED and SIGNING_UP are expected here; any other state triggers
        // Utils.assertError.
        switch (FormsApplication.getState()) {
            case NOT_ASSIGNED:
                // there was no previous request. nothing to do
                break;
            case SIGNING_UP:
                // there was a previous sign up request that is still in progress
                startActivity(new Intent(this, SigningUpActivity.class));
                break;
            default:
                // should not be possible as another case would mean that this activity
                // should not be visible.
                Utils.assertError();
        }
    }

    private void submitSignUpRequest() {
        // The state is written before SigningUpActivity starts, so a later onCreate here sees
        // SIGNING_UP and reopens it, and onDestroy no longer resets the details.
        FormsApplication.updateState(
                ApplicationState.SIGNING_UP,
                getEmail(), getEmail(), // login name is just the email address
                null,
                getOrgName());
        startActivity(new Intent(this, SigningUpActivity.class));
    }
}
