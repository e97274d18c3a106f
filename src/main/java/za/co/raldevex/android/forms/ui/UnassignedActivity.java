/*
 * Screen for the NOT_ASSIGNED state that offers joining an organisation or signing up, plus a
 * settings menu. Creation queues a CheckAssignmentTask. Each resume first turns operator and
 * organisation launch extras into a REQUEST_ASSIGNMENT state, then sends the user on to the
 * assignment or sign-up request screen according to the application state.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.net.CheckAssignmentTask;
import za.co.raldevex.android.forms.net.ServerConnector;

public class UnassignedActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.unassigned_activity_title);
        setContentView(R.layout.unassigned);

        joinOrgButton = (Button)findViewById(R.id.UnassignedJoinOrgButton);
        joinOrgButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startJoinOrgActivity();
                }
            });

        signUpButton = (Button)findViewById(R.id.UnassignedSignUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSignUpActivity();
                }
            });

        // Runs on every onCreate, including when the activity is recreated, so the check may be
        // queued more than once.
        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.unassigned_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.SettingsMenuItem:
            startActivity(new Intent(this, SettingsActivity.class));
            handled = true;
            break;
        }

        // Items other than Settings go to the superclass handler.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * updateStateFromIntent must run before the switch: when launch extras move the state to
     * REQUEST_ASSIGNMENT, this same resume opens AssignmentRequestActivity. NOT_ASSIGNED keeps
     * this screen, and any unlisted state triggers assertError.
     */
    protected void onResume() {
        super.onResume();

        updateStateFromIntent();

        switch (FormsApplication.getState()) {
        case NOT_ASSIGNED:
            break;
        case REQUEST_ASSIGNMENT:
        case ASSIGNMENT_PENDING:
            startActivity(new Intent(this, AssignmentRequestActivity.class));
            break;
        case SIGNING_UP:
            startActivity(new Intent(this, SignUpRequestActivity.class));
            break;
        default:
            Utils.assertError();
            break;
        }
    }

    /**
     * Acts only in NOT_ASSIGNED and only when both extras are non-empty; a single extra is
     * ignored. The extras are removed from the activity's own intent so a later resume does not
     * repeat the request.
     */
    private void updateStateFromIntent() {
        if (FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
            Intent intent = getIntent();
            if (intent != null) {
                String operatorName = intent.getStringExtra(
                    "za.co.raldevex.android.forms.LaunchArguments.operatorName");
                String orgKey = intent.getStringExtra(
                    "za.co.raldevex.android.forms.LaunchArguments.orgKey");

                if (!TextUtils.isEmpty(operatorName) &&
                    !TextUtils.isEmpty(orgKey)) {
                    FormsLog.logInfo(
                        "UnassignedActivity",
                        "requesting assignment for operator '" + operatorName +
                        "' to org '" + orgKey + "' from launch arguments");
                    FormsApplication.updateState(
                        ApplicationState.REQUEST_ASSIGNMENT, operatorName, null,
                        orgKey, null);

                    intent.removeExtra(
                        "za.co.raldevex.android.forms.LaunchArguments.operatorName");
                    intent.removeExtra(
                        "za.co.raldevex.android.forms.LaunchArguments.orgKey");
                }
            }
        }
    }

    /**
     * Opens the join screen without changing application state, unlike the launch-argument path.
     */
    private void startJoinOrgActivity() {
        startActivity(new Intent(this, AssignmentRequestActivity.class));
    }

    private void startSignUpActivity() {
        startActivity(new Intent(this, SignUpRequestActivity.class));
    }

    Button joinOrgButton;
    Button signUpButton;
}
