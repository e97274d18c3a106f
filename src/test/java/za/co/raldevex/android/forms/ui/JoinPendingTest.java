/*
 * Covers the pending screen after a join request. Update asks the server again and moves on to the
 * forms list once the request is approved, or stays put before approval; Cancel withdraws the
 * request. The last test runs the request task and the check it queues one at a time, to show the
 * buttons stay locked until the check answers.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.net.ServerConnector;

@RunWith(RobolectricTestRunner.class)
public class JoinPendingTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void updateAfterApprovalOpensTheOrganizationsFormsList() throws Exception {
        Activity pending = JoinSteps.requestToJoin("Ann", ServerRule.ORG_KEY);
        // server.approve answers with an HTTP status; 200 means the device's request was approved.
        assertEquals(200, server.approve(FormsApplication.deviceId()));
        Activity screen = JoinSteps.click(pending, R.id.AssignmentPendingUpdateButton);
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        assertTrue(screen instanceof FormsListActivity);
        assertEquals("Forms: " + ServerRule.ORG_NAME, screen.getTitle().toString());
    }

    @Test
    public void updateBeforeApprovalStaysPendingAndCancelWithdrawsTheRequest() throws Exception {
        Activity pending = JoinSteps.requestToJoin("Ann", ServerRule.ORG_KEY);
        assertTrue(pending instanceof AssignmentPendingActivity);

        // Before approval, Update returns the same activity, so no new screen is started.
        assertEquals(pending, JoinSteps.click(pending, R.id.AssignmentPendingUpdateButton));
        assertFalse(pending.isFinishing());
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        assertTrue(pending.findViewById(R.id.AssignmentPendingCancelButton).isEnabled());

        // Cancel finishes the screen and clears the state, the stored key and the server's record
        // of the request.
        JoinSteps.click(pending, R.id.AssignmentPendingCancelButton);
        assertTrue(pending.isFinishing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertNull(FormsApplication.getOrgKey());
        assertNull(JoinSteps.serverRecord(server.dataDir()));
    }

    @Test
    public void theCheckThatFollowsASentRequestKeepsTheButtonsHiddenUntilItAnswers() throws Exception {
        Activity request = JoinSteps.click(ServerRule.launch(), R.id.UnassignedJoinOrgButton);
        JoinSteps.type(request, R.id.AssignmentRequestOperatorEditText, "Ann");
        JoinSteps.type(request, R.id.AssignmentRequestOrgKeyEditText, ServerRule.ORG_KEY);
        // Clicks directly rather than through JoinSteps, so no services run yet and the two tasks
        // can be run one at a time.
        request.findViewById(R.id.AssignmentRequestSubmitButton).performClick();
        Activity pending = AppDriver.startNextActivity();

        // the request alone runs; the check that its success queues has not run yet
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // handleIntent runs that one intent synchronously on the test thread.
        Robolectric.buildIntentService(ServerConnector.class, task).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // While the check is outstanding, Cancel stays disabled and the information text shows the
        // updating message.
        assertFalse(pending.findViewById(R.id.AssignmentPendingCancelButton).isEnabled());
        assertEquals(JoinSteps.text(R.string.assignment_pending_info_updating),
                ((TextView) pending.findViewById(R.id.AssignmentPendingInformation)).getText().toString());

        // Running the remaining services lets the check answer, which re-enables Cancel.
        AppDriver.runServices();
        assertTrue(pending.findViewById(R.id.AssignmentPendingCancelButton).isEnabled());
    }
}
