package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.Diagnostics;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.LaunchArguments;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.net.RegisterGCMTask;
import za.co.raldevex.android.forms.net.ReportEventTask;
import za.co.raldevex.android.forms.net.ServerConnector;

/**
 * A base class for activity classes.
 */
public class BaseActivity extends Activity implements ApplicationStateDialogListener {

  /**
   * The name of the boolean Intent extra that indicates that the application should be exited.
   */
  public static final String INTENT_EXTRA_EXIT_APP = "za.co.raldevex.android.forms.ui.BaseActivity.exitApp";

  /**
   * Makes this activity act as a launcher that passes the user on. The first resume starts the
   * activity that suits the state and sets this flag. The next resume, when the user comes back,
   * finishes this activity instead. A new intent or a settings launch clears the flag, so
   * returning from those runs the state dispatch again.
   */
  private boolean closeOnResume;
  /**
   * Holds the latest intent from onNewIntent. It is preferred over getIntent(), which keeps
   * returning the intent that first created the activity.
   */
  private Intent launchIntent;

  /**
   * Queues a {@link Runnable} to be run on the UI thread, in a manner that ensures that any exceptions thrown by
   * it are properly handled.
   *
   * @param action The action to run on the UI thread.
   */
  public static void queueOnUiThread(final Runnable action) {
    // Posting to the main looper lets this be called from any thread. Catching here keeps an
    // exception in the action from propagating out of the main looper; it is logged instead.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
    @Override
    public void run() {
      try {
        action.run();
      } catch (Exception e) {
        FormsApplication.logUncaughtException("BaseActivity", "queueOnUiThread", e, true);
      }
    }
    });
  }

  /**
   * Safely dismisses a {@link Dialog} shown by this activity.
   *
   * @param dialog     The dialog that should be dismissed.
   * @param class_name The name of the class in which the caller resides, for error logging.
   * @param method     The name of the calling method, for error logging.
   *
   * Error handling: Any exceptions will be logged but not propagated.
   */
  public static void dismissDialog(Dialog dialog, String class_name, String method) {
    // Does nothing for a null dialog or one that isn't showing.
    if (dialog != null && dialog.isShowing()) {
      try {
        dialog.dismiss();
      } catch (Exception e) {
        FormsLog.logErrorLocally(class_name,method,e);
      }
    }
  }

  /**
   * Unregisters a receiver, tolerating the {@link IllegalArgumentException} that
   * {@link Context#unregisterReceiver(BroadcastReceiver)} throws if the receiver isn't registered.
   *
   * @param context  The context in which the receiver was or still is registered.
   * @param receiver The broadcast receiver that should be unregistered, if it is not <tt>null</tt>.
   *
   * Error handling: The exception is logged locally but not propagated.
   */
  public static void safelyUnregisterReceiver(Context context, BroadcastReceiver receiver) {
    if (receiver != null) {
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        FormsLog.logErrorLocally("BaseActivity","safelyUnregisterReceiver",e);
      }
    }
  }

  /**
   * Performs the work of creating the activity.
   *
   * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
   * Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
   *
   * Error handling: This method checks for the INTENT_EXTRA_EXIT_APP extra, and if <tt>true</tt> calls
   * <tt>finish()</tt> then immediately returns. If this extra is not <tt>true</tt> the method completes
   * normally.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The exit check comes first, so an exit request finishes without setting content or queuing
    // the server tasks.
    if (mustExit(getIntent())) {
      finish();
    } else {
      closeOnResume = false;
      setTitle(R.string.app_name);
      setContentView(R.layout.base_activity);
      // Both tasks are queued on every fresh creation that isn't an exit request.
      ServerConnector.queueTask(this,new ReportEventTask());
      ServerConnector.queueTask(this,new RegisterGCMTask());
    }
  }

  /**
   * Performs the work of handling a new intent for the activity after an existing activity instance has been
   * brought to the foreground.
   *
   * @param intent The new Intent that was started for the activity.
   *
   * Error handling: This method checks for the INTENT_EXTRA_EXIT_APP extra, and if <tt>true</tt> calls
   * <tt>finish()</tt> then immediately returns. If this extra is not <tt>true</tt> the method completes
   * normally.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (mustExit(intent)) {
      finish();
    } else {
      closeOnResume = false;
      launchIntent = intent;
    }
  }

  /**
   * Finishes the activity if it was marked to close on resume. Otherwise marks it so, starts the activity that
   * suits the application state and submits diagnostics to the server.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (closeOnResume) {
      finish();
    } else {
      closeOnResume = true;
      startActivityFromState();
      Diagnostics.submitToServer(this);
    }
  }

  @Override
  public void stateChangeSucceeded() {
  }

  @Override
  public void stateChangeFailed() {
  }

  /**
   * Cleared so that returning from settings runs the state dispatch again, instead of finishing
   * this activity.
   */
  @Override
  public void settingsActivityStarted() {
    closeOnResume = false;
  }

  private boolean mustExit(Intent intent) {
    // A null intent never requests an exit.
    return intent != null ? intent.getBooleanExtra(INTENT_EXTRA_EXIT_APP, false) : false;
  }

  private void startActivityFromState() {
    LaunchArguments args = parseLaunchArguments();
    ApplicationState state = FormsApplication.getState();
    // Some states only show a dialog and start no activity. Any state not listed is logged and
    // marks the local state as in conflict with the server.
    switch (state) {
      case NOT_ASSIGNED:
      case REQUEST_ASSIGNMENT:
      case ASSIGNMENT_PENDING:
      case SIGNING_UP:
        startUnassignedActivity(args);
        break;
      case ASSIGNED:
        startFormsListActivity(args);
        break;
      case CANCEL_ASSIGMENT:
        CancelAssignmentDialog.show(this);
        break;
      case NO_STATE:
        ApplicationStateDialog.showNoState(this,this);
        break;
      case CONFLICT:
        ApplicationStateDialog.showConflict(this,this);
        break;
      default:
        FormsLog.logError(this,"BaseActivity","startActivityFromState","unrecognized application state: " + state.name());
        FormsApplication.stateInConflictWithServer();
        break;
    }
  }

  // Used for the unassigned states: NOT_ASSIGNED, REQUEST_ASSIGNMENT, ASSIGNMENT_PENDING and SIGNING_UP.
  private void startUnassignedActivity(LaunchArguments args) {
    Intent intent = new Intent(this,UnassignedActivity.class);
    // Launch arguments are passed on only when their command suits the target activity. Any other
    // command is dropped.
    if (args != null && args.getCommand() == LaunchArguments.Command.REQUEST_ASSIGNMENT) {
      args.addOptionsToIntent(intent);
    }
    startActivity(intent);
  }

  // Used for the ASSIGNED state.
  private void startFormsListActivity(LaunchArguments args) {
    Intent intent = new Intent(this,FormsListActivity.class);
    if (args != null && args.getCommand() == LaunchArguments.Command.OPEN_FORM) {
      args.addOptionsToIntent(intent);
    }
    startActivity(intent);
  }

  /**
   * Returns null for an ordinary launch with no scheme, for a scheme other than "dmforms"
   * (compared ignoring case), and for a "dmforms" intent without data. The last two are logged as
   * warnings.
   */
  private LaunchArguments parseLaunchArguments() {
    LaunchArguments args = null;
    Intent intent;
    if (launchIntent != null) {
      intent = launchIntent;
    } else {
      intent = getIntent();
    }
    if (intent != null) {
      String scheme = intent.getScheme();
      if (!TextUtils.isEmpty(scheme)) {
        if (!"dmforms".equalsIgnoreCase(scheme)) {
          FormsLog.logWarning("BaseActivity", "parseLaunchArguments", "unrecognized launch URL scheme '" + scheme + "'");
        } else {
          Uri uri = intent.getData();
          if (uri == null) {
            FormsLog.logWarning("BaseActivity", "parseLaunchArguments", "null 'dmforms://' launch URI");
          } else {
            args = LaunchArguments.parse(uri);
          }
        }
      }
    }
    return args;
  }

}
