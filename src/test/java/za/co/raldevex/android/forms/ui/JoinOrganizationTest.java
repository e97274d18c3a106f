/*
 * Walks the join-an-organization flow from the unassigned screen: the request form, the pending
 * screen it leads to, and the dialogs shown when the key is unknown or the server is out of reach.
 * Each test checks both the application state and the record the server keeps for the device. The
 * last test queues request and check tasks straight into ServerConnector and runs them, to show
 * how each server answer maps to an application state.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.FormsServer;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.net.CheckAssignmentTask;
import za.co.raldevex.android.forms.net.RequestAssignmentTask;
import za.co.raldevex.android.forms.net.ServerConnector;
import za.co.raldevex.android.forms.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class JoinOrganizationTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Data folder for the second FormsServer that the unreachable-server test starts and stops on
     * a port of its own.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void joiningWithBothValuesShowsThePendingScreen() throws Exception {
        Activity request = JoinSteps.click(ServerRule.launch(), R.id.UnassignedJoinOrgButton);
        assertTrue(request instanceof AssignmentRequestActivity);
        assertFalse(request.findViewById(R.id.AssignmentRequestSubmitButton).isEnabled());
        JoinSteps.type(request, R.id.AssignmentRequestOperatorEditText, "Ann");
        // An operator name alone is not enough; submit is enabled only once the organization key
        // is filled too.
        assertFalse(request.findViewById(R.id.AssignmentRequestSubmitButton).isEnabled());
        JoinSteps.type(request, R.id.AssignmentRequestOrgKeyEditText, ServerRule.ORG_KEY);
        assertTrue(request.findViewById(R.id.AssignmentRequestSubmitButton).isEnabled());

        Activity pending = JoinSteps.click(request, R.id.AssignmentRequestSubmitButton);
        assertTrue(pending instanceof AssignmentPendingActivity);
        assertEquals("Ann", ((EditText) pending.findViewById(R.id.AssignmentPendingOperatorText)).getText().toString());
        assertEquals(ServerRule.ORG_KEY, ((EditText) pending.findViewById(R.id.AssignmentPendingOrgKeyText)).getText().toString());
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        // The server keeps the request as tab-separated status, key and operator name.
        assertEquals("pending\t" + ServerRule.ORG_KEY + "\tAnn", JoinSteps.serverRecord(server.dataDir()));
    }

    @Test
    public void unknownOrgKeyShowsItsDialogAndReturnsToUnassigned() throws Exception {
        // With a key the server does not know, the bad-key dialog appears; its positive button
        // closes the pending screen, resets the state and leaves no record on the server.
        Activity pending = JoinSteps.requestToJoin("Ann", "nosuchorg");
        AlertDialog dialog = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.assignment_pending_dialog_bad_org_key_title), JoinSteps.title(dialog));
        JoinSteps.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE, pending);
        assertTrue(pending.isFinishing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertNull(JoinSteps.serverRecord(server.dataDir()));
    }

    @Test
    public void unreachableServerOffersRetryWhichSendsAgainAndAbandonWhichReturnsToUnassigned() throws Exception {
        int port;
        // Binding port 0 takes a free port; after the socket closes, the port is reused for the
        // server below.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An organization folder with its name file is what makes the key known to this server.
        File org = new File(data.getRoot(), ServerRule.ORG_KEY);
        org.mkdirs();
        java.nio.file.Files.write(new File(org, "name.txt").toPath(), ServerRule.ORG_NAME.getBytes("UTF-8"));
        FormsServer reachable = FormsServer.start(port, data.getRoot());
        // The app is pointed at this server and the queued service work is run while the server is
        // up.
        FormsApplication.setServerUrl(reachable.url());
        AppDriver.runServices();
        // Clears already-started activities so the next one taken is the one the steps below open.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity request = JoinSteps.click(ServerRule.launch(), R.id.UnassignedJoinOrgButton);
        JoinSteps.type(request, R.id.AssignmentRequestOperatorEditText, "Ann");
        JoinSteps.type(request, R.id.AssignmentRequestOrgKeyEditText, ServerRule.ORG_KEY);
        // Stopping the server only after the form is filled makes the submit itself the first
        // request to fail.
        reachable.stop();

        Activity pending = JoinSteps.click(request, R.id.AssignmentRequestSubmitButton);
        AlertDialog failed = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.assignment_pending_dialog_send_failed_title), JoinSteps.title(failed));
        // The negative button abandons the request: the pending screen finishes and the state
        // returns to NOT_ASSIGNED.
        JoinSteps.clickDialog(failed, DialogInterface.BUTTON_NEGATIVE, pending);
        assertTrue(pending.isFinishing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());

        // The request screen is still alive, so submitting from it again sends a second request,
        // which fails the same way while the server is down.
        pending = JoinSteps.click(request, R.id.AssignmentRequestSubmitButton);
        failed = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.assignment_pending_dialog_send_failed_title), JoinSteps.title(failed));
        // Restarting on the same port and data folder lets the retried request reach a server that
        // already knows the organization.
        reachable = FormsServer.start(port, data.getRoot());
        try {
            JoinSteps.clickDialog(failed, DialogInterface.BUTTON_POSITIVE, pending);
            // Retry keeps the pending screen open and the state pending; the record is read from
            // this server's own data folder rather than server.dataDir().
            assertFalse(pending.isFinishing());
            assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
            assertEquals("pending\t" + ServerRule.ORG_KEY + "\tAnn", JoinSteps.serverRecord(data.getRoot()));
        } finally {
            reachable.stop();
        }
    }

    @Test
    public void serverAnswersSetTheState() throws Exception {
        // A request for another organization while assigned conflicts with the server.
        server.assign();
        // The path climbs out of the rule's organization folder, so other1 gets a name file beside
        // it and becomes a second known organization.
        server.write("../other1/name.txt", "Other");
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, "Ann", null, "other1", null);
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new RequestAssignmentTask());
        AppDriver.runServices();
        // The server refuses the request for other1 because the device is already assigned, and
        // the app records that as CONFLICT.
        assertEquals(ApplicationState.CONFLICT, FormsApplication.getState());

        // The check brings the assignment back from the server.
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new CheckAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        assertEquals(ServerRule.ORG_KEY, FormsApplication.getOrgKey());

        // A device that the server forgot is no longer assigned.
        java.net.HttpURLConnection delete = (java.net.HttpURLConnection) new java.net.URL(
                server.url() + "/clients/" + FormsApplication.deviceId()).openConnection();
        delete.setRequestMethod("DELETE");
        // A 200 confirms the server dropped the record before the next check runs.
        assertEquals(200, delete.getResponseCode());
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new CheckAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());

        // While a request is being made, the server's "not assigned" leaves it be.
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, "Ann", null, ServerRule.ORG_KEY, null);
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new CheckAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.REQUEST_ASSIGNMENT, FormsApplication.getState());
    }
}
