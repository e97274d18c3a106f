/*
 * Base class for work queued to ServerConnector. Subclasses implement run and report progress
 * through started, succeeded and the failed overloads, each of which broadcasts an Intent with its
 * action plus the subclass's category. started records startTime, so succeeded and failed messages
 * include the elapsed milliseconds only if started ran first.
 */
package za.co.raldevex.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import za.co.raldevex.android.forms.FormsLog;

public abstract class ServerTask implements Parcelable {

    public static final String ACTION_TASK_STARTED =
            "za.co.raldevex.android.forms.ACTION_TASK_STARTED";
    public static final String ACTION_TASK_SUCCEEDED =
            "za.co.raldevex.android.forms.ACTION_TASK_SUCCEEDED";
    public static final String ACTION_TASK_FAILED =
            "za.co.raldevex.android.forms.ACTION_TASK_FAILED";

    private Date startTime;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so startTime is not carried in the parcel and a delivered task has no start
     * time until started runs.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // do nothing
    }

    public abstract void run(ServerConnector connector);

    protected void started(ServerConnector connector) {
        startTime = new Date();

        FormsLog.logInfo(getClass().getName(), "started");

        Intent intent = new Intent(ACTION_TASK_STARTED);
        intent.addCategory(getCategory());
        connector.sendBroadcast(intent);
    }

    protected void succeeded(ServerConnector connector) {
        FormsLog.logInfo(getClass().getName(), "succeeded" + getRunningTime());

        Intent intent = new Intent(ACTION_TASK_SUCCEEDED);
        intent.addCategory(getCategory());
        connector.sendBroadcast(intent);
    }

    protected void failed(ServerConnector connector) {
        Intent intent = new Intent(ACTION_TASK_FAILED);
        intent.addCategory(getCategory());
        connector.sendBroadcast(intent);

        FormsLog.logErrorLocally(getClass().getName(), "", "failed" + getRunningTime());
    }

    /**
     * Each failed overload broadcasts ACTION_TASK_FAILED and logs locally through
     * failed(connector) before reporting the cause.
     */
    protected void failed(ServerConnector connector, Exception e) {
        failed(connector);

        FormsLog.logError(connector, getClass().getName(), "failed" + getRunningTime(), e);
    }

    protected void failed(ServerConnector connector, Error err) {
        failed(connector);

        FormsLog.logError(connector, getClass().getName(), "failed" + getRunningTime(), err);
    }

    protected void failed(ServerConnector connector, String msg) {
        failed(connector);

        FormsLog.logError(connector, getClass().getName(), "failed" + getRunningTime(), msg);
    }

    /**
     * Added to every broadcast, so receivers can filter for one kind of task.
     */
    protected abstract String getCategory();

    /**
     * Started at 1000 ms and checked at 1250 ms, this gives " in 250ms"; before started it is "",
     * so log messages read just "succeeded" or "failed".
     */
    private String getRunningTime() {
        String runningTime = "";
        if (startTime != null) {
            Date now = new Date();
            long ms = (now.getTime() - startTime.getTime());
            runningTime = " in " + Long.toString(ms) + "ms";
        }

        return runningTime;
    }
}
