/*
 * Checks a fresh install at launch, with the app in NO_STATE and pointed at a port where nothing
 * listens. The launcher intent shows a progress dialog while the assignment check runs. Running
 * the services makes the check fail, which turns that dialog into an alert whose positive button
 * is Retry and whose neutral button opens SettingsActivity.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallChecksAssignmentAndOffersRetryAndSettingsWhenTheCheckFails() throws Exception {
        int closedPort;
        // Binding port 0 takes a free local port, and the socket is closed when the try block
        // ends, so connections to that port are refused unless something else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppDriver.waitForFormStore();
        FormsApplication.setServerUrl("http://127.0.0.1:" + closedPort);
        // Activity starts queued earlier are dropped, so getNextStartedActivity below returns only
        // the one started by the neutral button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(ApplicationState.NO_STATE, FormsApplication.getState());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(BaseActivity.class, launcher).setup();
        Dialog checking = AppDriver.shownDialog();
        assertTrue(checking instanceof ProgressDialog);

        // The check runs inside the app's services, so the failure alert only appears after they
        // are run here.
        AppDriver.runServices();
        AlertDialog failed = (AlertDialog) AppDriver.shownDialog();
        assertNotNull(failed);
        String retry = RuntimeEnvironment.getApplication().getString(R.string.no_state_dialog_failed_button);
        assertEquals(retry, failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The click starts the activity through the main looper, which must be idled before the
        // start can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
