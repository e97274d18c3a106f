/*
 * Collects the operator name and organization key, and enables submit only while both are
 * non-blank after trimming. On submit it stores them in FormsApplication with state
 * REQUEST_ASSIGNMENT and opens AssignmentPendingActivity. When created in state REQUEST_ASSIGNMENT
 * or ASSIGNMENT_PENDING, it opens that screen at once, so a request already under way resumes
 * instead of being entered again.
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

public class AssignmentRequestActivity extends Activity implements TextWatcher {
	private EditText operatorEditText;
	private EditText orgKeyEditText;
	private Button submitButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.assignment_request_activity_title);
		setContentView(R.layout.assignment_request);
		
		operatorEditText = (EditText)findViewById(R.id.AssignmentRequestOperatorEditText);
		operatorEditText.setText(FormsApplication.getOperatorName());
		// Each listener is added after its setText, so filling in the stored values fires no
		// callback before submitButton is assigned. updateButtonState is then called explicitly
		// once the button exists.
		operatorEditText.addTextChangedListener(this);
		
		orgKeyEditText = (EditText)findViewById(R.id.AssignmentRequestOrgKeyEditText);
		orgKeyEditText.setText(FormsApplication.getOrgKey());
		orgKeyEditText.addTextChangedListener(this);
		
		submitButton = (Button)findViewById(R.id.AssignmentRequestSubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				submitAssignmentRequest();
			}
		});
		updateButtonState();
		
		startChildActivity();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the activity is destroyed only to be recreated. So the state
		// is rewritten with nulls only when the screen really closes while the state is
		// NOT_ASSIGNED.
		if (isFinishing() && FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
			FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null);
		}
	}
	
	public void afterTextChanged(Editable s) {
		updateButtonState();
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do here
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing to do here
	}

	private String getOperatorName() {
		String name = null;
		
		Editable e = operatorEditText.getText();
		if (e != null) {
			// Trimmed so that a name of only spaces, such as "  ", becomes empty and keeps submit
			// disabled. The result is null only when the field returns no text object.
			name = e.toString().trim();
		}
		
		return name;
	}
	
	private String getOrganizationKey() {
		String key = null;
		
		Editable e = orgKeyEditText.getText();
		if (e != null) {
			key = e.toString().trim();
		}
		
		return key;
	}
	
	private void updateButtonState() {
		boolean enable = TextUtils.isEmpty(getOperatorName()) == false &&
						TextUtils.isEmpty(getOrganizationKey()) == false;
		submitButton.setEnabled(enable);
	}
	
	private void startChildActivity() {
		switch (FormsApplication.getState()) {
		case NOT_ASSIGNED:
			// nothing to do
			break;
			
		case ASSIGNMENT_PENDING:
		case REQUEST_ASSIGNMENT:
            Intent intent = new Intent(this, AssignmentPendingActivity.class);
			startActivity(intent);
			break;
			
		default:
			// something has gone wrong
			Utils.assertError();
			break;
		}
	}
	
	private void submitAssignmentRequest() {
		FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, getOperatorName(), null, getOrganizationKey(), null);
		
		Intent intent = new Intent(this, AssignmentPendingActivity.class);
		startActivity(intent);
	}
}
