/*
 * Runs a two-step sign-up against the server: onCreate shows the stored email and organisation
 * name and queues a RequestSignUpTask, and a successful sign-up then queues a CheckAssignmentTask.
 * Each step shows a progress dialog the user cannot cancel and registers a receiver that listens
 * only for that task's category. The receiver unregisters itself on the first outcome broadcast
 * and calls back into the activity. Definitive sign-up errors reset the state to NOT_ASSIGNED and
 * finish, a generic failure offers retry or abandon, and a failed assignment check offers retry or
 * shutdown. Both steps share the dialog and taskReceiver fields, and each step dismisses the old
 * dialog before showing its own.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.net.CheckAssignmentTask;
import za.co.raldevex.android.forms.net.RequestSignUpTask;
import za.co.raldevex.android.forms.net.ServerConnector;

public class SigningUpActivity extends Activity {

    /**
     * Non-null only while a task step is waiting for its outcome. It is set when a step starts and
     * cleared by dismissDialogIfVisible, which runs on every outcome path, so onDestroy treats it
     * as a sign that taskReceiver is still registered.
     */
    private ProgressDialog dialog;

    /**
     * Holds the receiver of the step now running, a SendReceiver or an UpdateReceiver, so
     * onDestroy can unregister whichever one is pending.
     */
    private BroadcastReceiver taskReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.signing_up_activity_title);
        setContentView(R.layout.signing_up);

        // Update the display with our identifying information.
        EditText emailText = (EditText) findViewById(R.id.SigningUpEmailTextText);
        emailText.setText(FormsApplication.getEmailAddress());

        EditText orgNameText = (EditText) findViewById(R.id.SigningUpOrgNameText);
        orgNameText.setText(FormsApplication.getOrgName());

        // Sign-up begins as soon as the screen is built, with no input from the user; the two text
        // fields only display the identity being sent.
        sendSignUpRequest();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog shows while a task runs, so the task's receiver is still registered.
        if (dialog != null) {
            // Runs only while a task is still pending. Each receiver unregisters itself before it
            // calls the activity, and every callback clears dialog, so after an outcome has
            // arrived there is nothing left to unregister.
            BaseActivity.safelyUnregisterReceiver(this, taskReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Disable navigation back out of this activity.
    }

    private void sendSignUpRequest() {
        dismissDialogIfVisible();

        CharSequence message = getText(R.string.signing_up_sign_up_progress_message);
        // The arguments are an empty title, indeterminate true and cancelable false, so only the
        // task outcome can close this dialog.
        dialog = ProgressDialog.show(this, "", message, true, false);

        // Start the task.
        SendReceiver receiver = new SendReceiver(this);
        // The receiver is registered before the task is queued, so it is in place before the task
        // can broadcast its outcome.
        receiver.register();
        taskReceiver = receiver;

        // The broadcasts for this task are expected to carry CATEGORY_REQUEST_SIGN_UP;
        // SendReceiver's filter matches only that category.
        ServerConnector.queueTask(this, new RequestSignUpTask());
    }

    private void sendAssignmentCheck() {
        dismissDialogIfVisible();

        CharSequence message = getText(R.string.signing_up_check_progress_message);
        dialog = ProgressDialog.show(this, "", message, true, false);

        // Start the task.
        UpdateReceiver receiver = new UpdateReceiver(this);
        receiver.register();
        taskReceiver = receiver;

        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    private void signUpSucceeded() {
        // Close the progress dialog.
        dismissDialogIfVisible();

        // Assess whether we have been assigned.
        sendAssignmentCheck();
    }

    private void signUpFailedWithBadEmail() {
        failWithErrorDialog(R.string.signing_up_bad_email_title, R.string.signing_up_bad_email_message);
    }

    private void signUpFailedWithEmailTaken() {
        failWithErrorDialog(R.string.signing_up_email_taken_title, R.string.signing_up_email_taken_message);
    }

    private void signUpFailedWithMissingOrg() {
        failWithErrorDialog(R.string.signing_up_org_missing_title, R.string.signing_up_org_missing_message);
    }

    /**
     * Shared by the three definitive sign-up errors (bad email, email taken, missing
     * organisation). None of them can be retried, so the only button abandons the registration.
     */
    private void failWithErrorDialog(int titleID, int messageID) {
        // Close the progress dialog.
        dismissDialogIfVisible();

        // Display a dialog with "ok" button.
        // ...action is to abandon this registration.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleID);
        builder.setMessage(messageID);
        builder.setPositiveButton(R.string.signing_up_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The state is set to NOT_ASSIGNED before finish, so whatever runs after this
                // screen sees the registration as abandoned.
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Used for plain ACTION_TASK_FAILED, which is taken to be a communication problem. Retry calls
     * sendSignUpRequest again, which shows a new dialog and registers a new SendReceiver.
     */
    private void signUpFailed() {
        // Close the progress dialog.
        dismissDialogIfVisible();

        // Offer to retry or abandon registration.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signing_up_failed_title);
        builder.setMessage(R.string.signing_up_failed_message);
        builder.setPositiveButton(R.string.signing_up_failed_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry the update.
                sendSignUpRequest();
            }
        });
        builder.setNegativeButton(R.string.signing_up_failed_abandon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user has chosen to abandon this registration.
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Unlike signUpFailed, abandoning here does not reset the state to NOT_ASSIGNED; it calls
     * FormsApplication.shutdown, because the sign-up itself has already succeeded. Retry repeats
     * only the assignment check.
     */
    private void assignmentCheckFailed() {
        // Close the progress dialog.
        dismissDialogIfVisible();

        // Offer to retry this or to shutdown for now.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signing_up_failed_title);
        builder.setMessage(R.string.signing_up_failed_message);
        builder.setPositiveButton(R.string.signing_up_failed_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry the update.
                sendAssignmentCheck();
            }
        });
        builder.setNegativeButton(R.string.signing_up_failed_abandon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shutdown for now.
                FormsApplication.shutdown();
            }
        });
        builder.show();
    }

    private void dismissDialogIfVisible() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "dismissDialogIfVisible");
        // Nulling the field keeps the onDestroy check accurate: no dialog means no receiver
        // waiting.
        dialog = null;
    }

    /**
     * Maps the outcome broadcasts of the sign-up task onto the activity's callbacks.
     */
    class SendReceiver extends BroadcastReceiver {

        private SigningUpActivity activity;

        SendReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("za.co.raldevex.android.forms.ACTION_TASK_STARTED".equals(action)) {
                // STARTED only reports progress, so the receiver stays registered and waits for an
                // outcome.
                return;
            }

            // Unregistering before dispatch means each outcome is handled once. It also clears the
            // way for signUpSucceeded, which registers a fresh UpdateReceiver.
            BaseActivity.safelyUnregisterReceiver(activity, SendReceiver.this);

            if ("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                activity.signUpSucceeded();
            } else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID".equals(action)
                    || "za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT".equals(action)) {
                // The invalid-format and too-short email actions both lead to the same bad-email
                // dialog.
                activity.signUpFailedWithBadEmail();
            } else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN".equals(action)) {
                activity.signUpFailedWithEmailTaken();
            } else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING".equals(action)) {
                activity.signUpFailedWithMissingOrg();
            } else {
                // Any other action is expected to be plain ACTION_TASK_FAILED, and it is handled
                // as a retryable failure.
                Utils.assertTrue("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action));
                // Assume a network problem.
                activity.signUpFailed();
            }
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            // Both receivers use the same action strings, so this category is what separates
            // sign-up broadcasts from assignment-check ones.
            filter.addCategory("za.co.raldevex.android.forms.CATEGORY_REQUEST_SIGN_UP");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_STARTED");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING");

            activity.registerReceiver(this, filter);
        }
    }

    /**
     * Listens for the assignment-check task. Only success and plain failure are possible here,
     * with none of the email or organisation errors.
     */
    class UpdateReceiver extends BroadcastReceiver {

        private SigningUpActivity activity;

        UpdateReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("za.co.raldevex.android.forms.ACTION_TASK_STARTED".equals(action)) {
                return;
            }

            BaseActivity.safelyUnregisterReceiver(activity, UpdateReceiver.this);

            // A failure offers a retry. A success closes the progress dialog and leaves this
            // activity.
            if (!"za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                // Somehow we failed to communicate with the server.
                Utils.assertTrue("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action));
                activity.assignmentCheckFailed();
            } else {
                // Success changes no application state here; the activity just closes its dialog
                // and finishes.
                activity.dismissDialogIfVisible();
                activity.finish();
            }
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("za.co.raldevex.android.forms.CATEGORY_ASSIGNMENT_CHECK");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_STARTED");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED");
            filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED");

            activity.registerReceiver(this, filter);
        }
    }
}
