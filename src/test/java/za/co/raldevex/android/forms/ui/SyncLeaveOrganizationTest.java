/*
 * Checks leaving the organization from the forms list menu. confirmLeave() launches the assigned
 * app, picks Leave Organization and confirms it. When the server accepts, the app ends on
 * UnassignedActivity and the server's record of the device is gone. When the server cannot save
 * its state, a failure alert offers Retry, which fails again, and Abandon, which sets CONFLICT. A
 * new BaseActivity then shows the conflict progress dialog and settles in NOT_ASSIGNED after
 * checking with the server.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

/** Leaving the organization from the forms list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SyncLeaveOrganizationTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void leavingAfterConfirmingCancelsTheAssignmentOnTheServerAndReturnsToUnassigned() throws Exception {
        server.assign();
        Activity unassigned = confirmLeave();

        assertTrue(unassigned instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        // No server record remains for the device once it has left.
        assertNull(JoinSteps.serverRecord(server.dataDir()));
    }

    @Test
    public void aFailedCancelOffersRetryAndAbandonWhoseConflictChecksWithTheServerAgain() throws Exception {
        server.assign();
        File state = new File(server.dataDir(), "clients.properties");
        assertTrue(state.delete() && state.mkdir()); // the server can't save its state: DELETE answers 500
        confirmLeave();
        AlertDialog failed = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.cancel_assignment_state_dialog_failed_title), JoinSteps.title(failed));

        // The number of dialogs shown before the retry is recorded, so that exactly two new ones
        // can be counted after it.
        int shown = ShadowDialog.getShownDialogs().size();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.runServices();
        // the retry's progress dialog, then one failure dialog: the first attempt no longer answers
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        failed = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.cancel_assignment_state_dialog_failed_title), JoinSteps.title(failed));

        // The negative button abandons the cancel without the server's consent, which leaves the
        // assignment unknown and puts the app in CONFLICT.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplicationState.CONFLICT, FormsApplication.getState());
        // The next screen started is a BaseActivity, whose progress dialog shows the conflict
        // message while it asks the server again.
        Activity base = AppDriver.startNextActivity();
        assertEquals(JoinSteps.text(R.string.conflict_state_dialog_message),
                shadowOf((ProgressDialog) AppDriver.shownDialog()).getMessage().toString());
        assertTrue(AppDriver.settle(base) instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    /** From the app's start: the forms list's Leave Organization menu item, then Leave; returns the screen on top. */
    private static Activity confirmLeave() {
        // The app must already be assigned, since the cast expects the forms list on launch.
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        shadowOf(home).clickMenuItem(R.id.LeaveOrganizationMenuItem);
        AlertDialog confirm = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.form_list_leave_org_confirm_title), JoinSteps.title(confirm));
        // The confirm dialog's positive button is Leave, and clickDialog returns whichever screen
        // is on top after the click.
        return JoinSteps.clickDialog(confirm, DialogInterface.BUTTON_POSITIVE, home);
    }
}
