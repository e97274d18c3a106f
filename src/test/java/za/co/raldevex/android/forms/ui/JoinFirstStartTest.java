/*
 * Checks where the app lands on its first start, as decided by the assignment check it makes
 * against the server. An unknown device reaches the unassigned screen, and a device the server
 * already knows reaches its forms list even with its local state wiped. When the server cannot be
 * reached a failure dialog appears, and the last test walks both of its exits, Settings and Retry,
 * starting a server on the same port only before the final Retry.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.FormsServer;
import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class JoinFirstStartTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void unknownDeviceLandsOnTheUnassignedScreen() {
        // Each test starts with no saved state; the launch's check against the server is what
        // moves it to NOT_ASSIGNED.
        assertEquals(ApplicationState.NO_STATE, FormsApplication.getState());
        Activity screen = ServerRule.launch();
        assertTrue(screen instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    @Test
    public void assignedDeviceWithNoSavedStateLandsOnItsFormsList() throws Exception {
        server.assign();
        // The app's saved state is lost (a reinstall); the server still knows the device.
        FormsApplication.updateState(ApplicationState.NO_STATE, null, null, null, null);
        Activity screen = ServerRule.launch();
        assertTrue(screen instanceof FormsListActivity);
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        // The forms list title carries the organization name that the server returned for the
        // device.
        assertEquals("Forms: " + ServerRule.ORG_NAME, screen.getTitle().toString());
    }

    @Test
    public void failedCheckOffersSettingsWhichDispatchesAgainOnReturnAndRetryWhichChecksAgain() throws Exception {
        int port;
        // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
        // the app's requests fail until a FormsServer is started on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FormsApplication.setServerUrl("http://127.0.0.1:" + port);
        // Clears activities queued by earlier steps, so startNextActivity below returns the one
        // opened by the Settings button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<BaseActivity> base = Robolectric.buildActivity(BaseActivity.class, launcher).setup();
        AppDriver.runServices();
        AlertDialog failed = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.no_state_dialog_failed_title), JoinSteps.title(failed));

        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The base screen is paused and stopped as if Settings covered it, so the restart below
        // goes through the return path.
        base.pause().stop();
        Activity settings = AppDriver.startNextActivity();
        assertTrue(settings instanceof SettingsActivity);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Returning to the base screen dispatches again: a progress dialog shows while the new
        // check is pending, and running the services fails it a second time.
        base.restart().start().resume();
        assertTrue(AppDriver.shownDialog() instanceof ProgressDialog);
        AppDriver.runServices();
        failed = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.no_state_dialog_failed_title), JoinSteps.title(failed));

        // A server on the same port makes the URL set above reachable before Retry is pressed.
        FormsServer reachable = FormsServer.start(port, data.getRoot());
        try {
            Activity screen = JoinSteps.clickDialog(failed, DialogInterface.BUTTON_POSITIVE, base.get());
            assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
            // The retried check reaches a server that does not know this device, so the app ends
            // on the unassigned screen.
            assertTrue(screen instanceof UnassignedActivity);
        } finally {
            reachable.stop();
        }
    }
}
