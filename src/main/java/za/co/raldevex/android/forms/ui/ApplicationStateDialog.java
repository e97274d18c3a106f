/*
 * Shows a progress dialog while an assignment-check task runs through ServerConnector, and learns
 * the task's result from its broadcasts. Constructing an instance shows the dialog, registers the
 * instance as a receiver and queues the task. On a success or failure broadcast it unregisters,
 * dismisses the dialog and tells the listener. On failure it also offers a retry that runs the
 * same sequence again, or a way to open settings. The two factories differ only in their text
 * resources.
 */
package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.net.CheckAssignmentTask;
import za.co.raldevex.android.forms.net.ServerConnector;

public class ApplicationStateDialog extends BroadcastReceiver {

    private ApplicationStateDialogListener listener;

    private Dialog dialog;

    private CharSequence message;

    /**
     * String resource ids for the failure dialog's title, message and retry button.
     */
    int failedTitleTextId;

    int failedMessageTextId;

    int failedButtonTextId;

    private ApplicationStateDialog(Context context, ApplicationStateDialogListener listener, int messageTextId,
                                   int failedTitleTextId, int failedMessageTextId, int failedButtonTextId) {
        this.listener = listener;
        // The message text is resolved once, so every retry shows the same text.
        this.message = context.getResources().getText(messageTextId);
        this.failedTitleTextId = failedTitleTextId;
        this.failedMessageTextId = failedMessageTextId;
        this.failedButtonTextId = failedButtonTextId;
        show(context);
    }

    public static void showNoState(Context context, ApplicationStateDialogListener listener) {

        new ApplicationStateDialog(context, listener, R.string.no_state_dialog_message,
                R.string.no_state_dialog_failed_title, R.string.no_state_dialog_failed_message,
                R.string.no_state_dialog_failed_button);
    }

    public static void showConflict(Context context, ApplicationStateDialogListener listener) {

        new ApplicationStateDialog(context, listener, R.string.conflict_state_dialog_message,
                R.string.conflict_state_dialog_failed_title, R.string.conflict_state_dialog_failed_message,
                R.string.conflict_state_dialog_failed_button);
    }

    /**
     * STARTED broadcasts match the filter but are ignored here. Unregistering first means later
     * broadcasts from this task no longer reach the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
            BaseActivity.safelyUnregisterReceiver(context, this);
            BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
            if (listener != null) listener.stateChangeSucceeded();

        } else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action)) {
            BaseActivity.safelyUnregisterReceiver(context, this);
            BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
            if (listener != null) listener.stateChangeFailed();
            showFailedTask(context);
        }
    }

    /**
     * The receiver is registered before the task is queued, so the result broadcast cannot arrive
     * unheard. Each retry replaces the dialog field with a new progress dialog.
     */
    void show(Context context) {
        dialog = ProgressDialog.show(context, "", message, true);
        register(context);
        ServerConnector.queueTask(context, new CheckAssignmentTask());
    }

    /**
     * Registers for the three task actions plus the assignment-check category.
     */
    void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory("za.co.raldevex.android.forms.CATEGORY_ASSIGNMENT_CHECK");
        filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_STARTED");
        filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED");
        filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED");
        context.registerReceiver(this, filter);
    }

    /**
     * Retry calls show, which registers again and queues a new task. The settings button starts
     * SettingsActivity and tells the listener, without retrying.
     */
    void showFailedTask(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(failedTitleTextId);
        builder.setMessage(failedMessageTextId);
        builder.setPositiveButton(failedButtonTextId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                show(context);
            }
        });
        builder.setNeutralButton(R.string.app_state_dialog_settings_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                context.startActivity(new Intent(context, SettingsActivity.class));
                if (listener != null) listener.settingsActivityStarted();
            }
        });
        builder.show();
    }
}
