/*
 * Follows one device through joining an organization: a check before any request leaves it not
 * assigned, a request makes it pending, and only after the administrator approves it does a second
 * check assign it and store the organization's name. Each step queues a task and then runs the
 * app's services, so the state is read only after the task has finished.
 */
package za.co.raldevex.android.forms.net;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ServerAssignmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void unknownDeviceIsNotAssignedUntilItsRequestIsApproved() throws Exception {
        // No request has been made yet, so this check must leave the state as NOT_ASSIGNED.
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new CheckAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());

        // The request task needs the state and organization key set first.
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, "Ann", null, ServerRule.ORG_KEY, null);
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new RequestAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());

        // The approval goes through the server's admin endpoint with the device id the app sent in
        // its request.
        assertEquals(200, server.approve(FormsApplication.deviceId()));
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new CheckAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        // The name comes from the organization's name.txt, which the server rule writes.
        assertEquals(ServerRule.ORG_NAME, FormsApplication.getOrgName());
    }
}
