/*
 * Runs ServerTask objects one at a time on the IntentService worker thread. queueTask puts a task
 * in an Intent extra and starts the service; onHandleIntent takes it out and calls run, passing
 * any Exception to the task's failed callback. While the service exists it is the process-wide
 * default uncaught exception handler: it logs each crash and then hands it to the handler it
 * replaced, which onDestroy restores.
 */
package za.co.raldevex.android.forms.net;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;

public class ServerConnector extends IntentService implements Thread.UncaughtExceptionHandler {

    private static final String QUEUE_TASK_INTENT_NAME =
            "za.co.raldevex.android.forms.ServerConnector.queueTask";

    /**
     * The handler that was in place before onCreate; crashes are chained to it and it is put back
     * in onDestroy.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public ServerConnector() {
        super("za.co.raldevex.android.forms.net.ServerConnector");
    }

    /**
     * Resets the ServerConnector (stopping the service if it is running).
     *
     * @param context The application context
     */
    public static void reset(Context context) {
        context.stopService(new Intent(context, ServerConnector.class));
    }

    /**
     * Queues a {@link ServerTask} to run on a background worker thread.
     *
     * @param context The application context
     * @param task The task to run
     */
    public static void queueTask(Context context, ServerTask task) {
        // A null task is ignored without starting the service.
        if (task != null) {
            Intent intent = new Intent(context, ServerConnector.class);
            // The task travels as a Parcelable extra, so the worker receives only the state its
            // writeToParcel stores.
            intent.putExtra(QUEUE_TASK_INTENT_NAME, task);
            ComponentName cname = context.startService(intent);
            // startService returns null when the service cannot be found.
            Utils.assertTrue(cname != null);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        FormsLog.logError(this, "ServerConnector", "uncaughtException", ex, false);

        // Chaining keeps the platform's normal crash handling after the error is logged.
        defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Saved before the replacement so uncaughtException and onDestroy still have the previous
        // handler.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);

        FormsLog.logInfo("ServerConnector", "service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FormsLog.logInfo("ServerConnector", "service destroyed");

        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ServerTask task = intent.getParcelableExtra(QUEUE_TASK_INTENT_NAME);
            if (task != null) {
                try {
                    task.run(this);
                }
                catch (Exception e) {
                    task.failed(this, e);
                }
            }
        }
    }
}
