/*
 * Shows the stored operator name and organization key while an assignment request is handled by
 * the server, and runs three server operations: sending the request, checking on it and cancelling
 * it. Each operation registers its own one-shot broadcast receiver, hides and disables both
 * buttons, shows a progress message and queues a task on ServerConnector. The receiver unregisters
 * itself on the first action other than started, calls a result handler and normally restores the
 * buttons. A successful send leads straight into a check. Push broadcasts are listened for only
 * between onResume and onPause, and they start a check only when the screen is idle.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.net.CancelAssignmentTask;
import za.co.raldevex.android.forms.net.CheckAssignmentTask;
import za.co.raldevex.android.forms.net.RequestAssignmentTask;
import za.co.raldevex.android.forms.net.ServerConnector;

public class AssignmentPendingActivity extends Activity {
	/**
	 * Non-null exactly while registered: onResume creates and registers it, and onPause
	 * unregisters and clears it, so the null checks prevent registering or unregistering it twice.
	 */
	private PushNotificationReceiver pushReceiver;
	/**
	 * Holds only the receiver of the most recently started operation, and each send, check or
	 * cancel overwrites it. No receiver is lost, because a new operation only starts after the
	 * previous receiver has unregistered itself. onDestroy uses it to unregister a receiver whose
	 * task never reported back.
	 */
	private BroadcastReceiver taskReceiver;
	private TextView infoText;
	private Button updateButton;
	private Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.assignment_pending_activity_title);
		setContentView(R.layout.assignment_pending);
		configureTextViews();
		configureButtons();
		runInitialServerTask();
	}
	
	@Override
	protected void onPause() {
		if (pushReceiver != null) {
			pushReceiver.unregister();
			pushReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pushReceiver == null) {
			pushReceiver = new PushNotificationReceiver(this);
			pushReceiver.register();
		}
	}

	@Override
	protected void onDestroy() {
		// A disabled cancel button means the running task's receiver is still registered.
		if (!cancelButton.isEnabled()) {
			BaseActivity.safelyUnregisterReceiver(this, taskReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so back never simply closes this screen. When the
		// screen is idle it calls FormsApplication.shutdown, and while a task runs the press is
		// ignored.
		if (cancelButton.isEnabled()) {
			FormsApplication.shutdown();
		}
	}
	
	void pushNotificationReceived() {
		// A push only triggers a check while the request is still pending and no task is running.
		// Pushes at any other time are ignored.
		if (FormsApplication.getState() == ApplicationState.ASSIGNMENT_PENDING && cancelButton.isEnabled()) {
			updatePendingAssignment();
		}
	}
	
	private void configureTextViews() {
		EditText baseText;
		
		baseText = (EditText)findViewById(R.id.AssignmentPendingOperatorText);
		// Disabled and unfocusable, these fields only display the values stored in
		// FormsApplication, which AssignmentRequestActivity is where they are entered.
		baseText.setEnabled(false);
		baseText.setFocusable(false);
		baseText.setText(FormsApplication.getOperatorName());

		baseText = (EditText)findViewById(R.id.AssignmentPendingOrgKeyText);
		baseText.setEnabled(false);
		baseText.setFocusable(false);
		baseText.setText(FormsApplication.getOrgKey());
		
		infoText = (TextView)findViewById(R.id.AssignmentPendingInformation);
	}
	
	private void configureButtons() {
		updateButton = (Button)findViewById(R.id.AssignmentPendingUpdateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View newView) {
				updatePendingAssignment();
			}
		});
		
		cancelButton = (Button)findViewById(R.id.AssignmentPendingCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View newView) {
				cancelPendingAssignment();
			}
		});
	}
	
	private void runInitialServerTask() {
		// REQUEST_ASSIGNMENT is set by AssignmentRequestActivity on submit and starts with sending
		// the request; ASSIGNMENT_PENDING starts with a check. Any other state reaching this
		// screen is treated as an error.
		switch (FormsApplication.getState()) {
		case REQUEST_ASSIGNMENT:
			sendAssignmentRequest();
			break;
			
		case ASSIGNMENT_PENDING:
			updatePendingAssignment();
			break;
			
		default:
			Utils.assertError();
			break;
		}
	}
	
	private void sendAssignmentRequest() {
		// The receiver is registered before the task is queued, so no broadcast from the task can
		// arrive before something is listening.
		SendReceiver receiver = new SendReceiver(this);
		receiver.register();
		taskReceiver = receiver;
		
		disableButtons();
		infoText.setText(R.string.assignment_pending_info_sending);
		
		ServerConnector.queueTask(this, new RequestAssignmentTask());
	}
	
	private void badOrgKeyInAssignmentRequest() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.assignment_pending_dialog_bad_org_key_title);
		builder.setMessage(R.string.assignment_pending_dialog_bad_org_key_message);
		// The single button moves the state back to NOT_ASSIGNED and closes this screen.
		builder.setPositiveButton(R.string.assignment_pending_dialog_bad_org_key_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
				AssignmentPendingActivity.this.finish();
			}
		});
		builder.show();
	}
	
	private void sendingAssignmentRequestFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.assignment_pending_dialog_send_failed_title);
		builder.setMessage(R.string.assignment_pending_dialog_send_failed_message);
		// Retry starts a fresh send with a new SendReceiver, and abandon resets the state to
		// NOT_ASSIGNED and closes the screen. Meanwhile SendReceiver re-enables the buttons behind
		// the dialog.
		builder.setPositiveButton(R.string.assignment_pending_dialog_send_failed_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendAssignmentRequest();
			}
		});
		builder.setNegativeButton(R.string.assignment_pending_dialog_send_failed_abandon, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
				AssignmentPendingActivity.this.finish();
			}
		});
		builder.show();
	}
	
	/**
	 * Reached from the initial state check, the update button, an accepted push and a successful
	 * send.
	 */
	private void updatePendingAssignment() {
		UpdateReceiver receiver = new UpdateReceiver(this);
		receiver.register();
		taskReceiver = receiver;
		
		disableButtons();
		infoText.setText(R.string.assignment_pending_info_updating);
		
		ServerConnector.queueTask(this, new CheckAssignmentTask());
	}
	
	private void updatingPendingAssignmentFailed() {
		// A failed check only shows a short toast; UpdateReceiver then restores the buttons so the
		// user can try again.
		Toast toast = Toast.makeText(this, R.string.assignment_pending_update_failed, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void cancelPendingAssignment() {
		CancelReceiver receiver = new CancelReceiver(this);
		receiver.register();
		taskReceiver = receiver;
		
		disableButtons();
		infoText.setText(R.string.assignment_pending_info_canceling);
		
		ServerConnector.queueTask(this, new CancelAssignmentTask());
	}
	
	private void pendingAssignmentCancelled() {
		// Called on a successful cancel; CancelReceiver still restores the buttons and text right
		// after this finish call.
		this.finish();
	}
	
	private void cancelingPendingAssignmentFailed() {
		Toast toast = Toast.makeText(this, R.string.assignment_pending_cancel_failed, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * onBackPressed, onDestroy and pushNotificationReceived read cancelButton's enabled flag as the
	 * "no task running" signal, so both changes must stay paired with enableButtons.
	 */
	private void disableButtons() {
		updateButton.setEnabled(false);
		cancelButton.setEnabled(false);
		updateButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses disableButtons. Each receiver calls it once its operation ends, except after a
	 * successful send, where the follow-up check is still running.
	 */
	private void enableButtons() {
		updateButton.setEnabled(true);
		cancelButton.setEnabled(true);
		updateButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the idle message in place of the sending, updating or canceling text.
	 */
	private void resetInfoText() {
		infoText.setText(R.string.assignment_pending_information);
	}
	
	/**
	 * Ends a cancel: success closes the screen and failure shows a toast. Either way it then
	 * restores the buttons and the info text.
	 */
	class CancelReceiver extends BroadcastReceiver {
		AssignmentPendingActivity activity;
		
		CancelReceiver(AssignmentPendingActivity newActivity) {
			activity = newActivity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean processCompleted = false;
			
			String action = intent.getAction();
			// ACTION_TASK_STARTED only acknowledges the task and keeps the receiver registered;
			// any other action ends the operation.
			if ("za.co.raldevex.android.forms.ACTION_TASK_STARTED".equals(action) == false) {
				processCompleted = true;
				
				// Unregistering before anything else makes the receiver one-shot, so it cannot
				// react to broadcasts from a later operation.
				BaseActivity.safelyUnregisterReceiver(activity, this);
	
				if ("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
					activity.pendingAssignmentCancelled();
				} else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action)) {
					activity.cancelingPendingAssignmentFailed();
				}
			}
			
			if (processCompleted) {
				activity.enableButtons();
				activity.resetInfoText();
			}
		}
		
		void register() {
			IntentFilter filter = new IntentFilter();
			// The three receivers for task results use the same started, succeeded and failed
			// actions, and each names a different category in its filter.
			filter.addCategory("za.co.raldevex.android.forms.CATEGORY_CANCEL_ASSIGNMENT");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_STARTED");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED");
			
			activity.registerReceiver(this, filter);
		}
	}

	/**
	 * Ends a check: success needs nothing beyond restoring the buttons and the info text, and
	 * failure adds a toast.
	 */
	class UpdateReceiver extends BroadcastReceiver {
		AssignmentPendingActivity activity;
		
		UpdateReceiver(AssignmentPendingActivity newActivity) {
			activity = newActivity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean processCompleted = false;
			
			String action = intent.getAction();
			if ("za.co.raldevex.android.forms.ACTION_TASK_STARTED".equals(action) == false) {
				processCompleted = true;
				
				BaseActivity.safelyUnregisterReceiver(activity, this);
	
				if ("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
					// nothing to do on success
				} else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action)) {
					activity.updatingPendingAssignmentFailed();
				}
			}
			
			if (processCompleted) {
				activity.enableButtons();
				activity.resetInfoText();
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
	
	/**
	 * Ends a send. Unlike the other receivers it also listens for an action reporting a rejected
	 * organization key, and on success it hands over to a check instead of restoring the buttons.
	 */
	class SendReceiver extends BroadcastReceiver {
		AssignmentPendingActivity activity;
		
		SendReceiver(AssignmentPendingActivity newActivity) {
			activity = newActivity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean processCompleted = false;
			
			String action = intent.getAction();
			if ("za.co.raldevex.android.forms.ACTION_TASK_STARTED".equals(action) == false) {
				processCompleted = true;
				
				BaseActivity.safelyUnregisterReceiver(activity, this);
	
				if ("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
					// The follow-up check is still running, so its own receiver restores the
					// buttons and the info text.
					processCompleted = false;
					activity.updatePendingAssignment();
				} else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID".equals(action)) {
					activity.badOrgKeyInAssignmentRequest();
				} else if ("za.co.raldevex.android.forms.ACTION_TASK_FAILED".equals(action)) {
					activity.sendingAssignmentRequestFailed();
				}
			}
			
			if (processCompleted) {
				activity.enableButtons();
				activity.resetInfoText();
			}
		}
		
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory("za.co.raldevex.android.forms.CATEGORY_REQUEST_ASSIGNMENT");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_STARTED");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED");
			filter.addAction("za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID");
			
			activity.registerReceiver(this, filter);
		}
	}

	/**
	 * Passes every matching push broadcast to pushNotificationReceived, which decides whether a
	 * check runs.
	 */
	class PushNotificationReceiver extends BroadcastReceiver {
		AssignmentPendingActivity activity;
		
		PushNotificationReceiver(AssignmentPendingActivity newActivity) {
			activity = newActivity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.pushNotificationReceived();
		}
		
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory("za.co.raldevex.android.forms.CATEGORY_PUSH_NOTIFICATION");
			filter.addAction("za.co.raldevex.android.forms.ACTION_PUSH_RECEIVED");
			
			activity.registerReceiver(this, filter);
		}
		
		void unregister() {
			BaseActivity.safelyUnregisterReceiver(activity, this);
		}
	}
}
