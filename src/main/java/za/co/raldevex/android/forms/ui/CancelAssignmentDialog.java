package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.net.CancelAssignmentTask;
import za.co.raldevex.android.forms.net.ServerConnector;

/**
 * Shows a dialog, cancels the current assignment, dismisses the dialog, shows another dialog that invites the user
 * to try cancelling the assignment again if there was a problem, or resets the activity stack after cancellation
 * succeeded.
 */
public class CancelAssignmentDialog extends BroadcastReceiver {

  /**
   * This progress dialog also supplies the context for the failure dialog and for any retry.
   */
  private Dialog cancelDialog;

  /**
   * Creates a new instance of CancelAssignmentDialog, shows the dialog and sends the request to the server.
   *
   * @param context A suitable context for creating the dialog.
   */
  private CancelAssignmentDialog(Context context) {
    CharSequence text = context.getResources().getText(R.string.cancel_assignment_state_dialog_message);
    // With this overload the dialog is indeterminate and can't be cancelled by the user. Only a
    // task broadcast dismisses it.
    cancelDialog = ProgressDialog.show(context,"",text,true);
    // Register to receive cancel assignment task intents.
    IntentFilter filter = new IntentFilter();
    filter.addCategory("za.co.raldevex.android.forms.CATEGORY_CANCEL_ASSIGNMENT");
    // The "started" action is registered but ignored in onReceive.
    filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_STARTED");
    filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED");
    filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED");
    // The receiver is registered before the task is queued, so the task's success or failure
    // broadcast can't arrive before anyone is listening.
    context.registerReceiver(this,filter);
    // Queue the cancellation task itself.
    ServerConnector.queueTask(context,new CancelAssignmentTask());
  }

  /**
   * Creates a new instance of CancelAssignmentDialog, shows the dialog and sends the request to the server.
   *
   * @param context A suitable context for creating the dialog.
   */
  public static void show(Context context) {
    // Each call makes a new instance with its own dialog and receiver. A retry after failure does
    // the same.
    new CancelAssignmentDialog(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
      BaseActivity.safelyUnregisterReceiver(context, this);
      BaseActivity.dismissDialog(cancelDialog,"CancelAssignmentDialog","onReceive");
      FormsApplication.resetActivityStack();
    } else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action)) {
      BaseActivity.safelyUnregisterReceiver(context, this);
      BaseActivity.dismissDialog(cancelDialog,"CancelAssignmentDialog","onReceive");
      cancelFailed();
    }
  }

  private void cancelFailed() {
    AlertDialog.Builder builder = new AlertDialog.Builder(cancelDialog.getContext());
    builder.setTitle(R.string.cancel_assignment_state_dialog_failed_title);
    builder.setMessage(R.string.cancel_assignment_state_dialog_failed_message);
    builder.setPositiveButton(R.string.cancel_assignment_state_dialog_failed_retry,new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        CancelAssignmentDialog.show(cancelDialog.getContext());
      }
    });
    builder.setNegativeButton(R.string.cancel_assignment_state_dialog_failed_abandon,new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Abandoning leaves the local assignment state marked as in conflict with the server.
        FormsApplication.stateInConflictWithServer();
      }
    });
    builder.show();
  }
}
