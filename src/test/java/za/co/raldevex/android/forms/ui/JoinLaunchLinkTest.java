/*
 * Opens the app through view links and checks that only a request-assignment link carrying both an
 * operator name and an organization key sends a join request and shows the pending screen.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class JoinLaunchLinkTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Builds the base activity with a VIEW intent for the link and follows it to whichever screen
     * it settles on.
     */
    private static Activity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return AppDriver.settle(Robolectric.buildActivity(BaseActivity.class, view).setup().get());
    }

    @Test
    public void requestAssignmentLinkRequestsThatAssignment() throws Exception {
        // A first plain launch leaves the device NOT_ASSIGNED before any link is opened.
        ServerRule.launch();
        Activity pending = open("dmforms://request_assignment?operatorName=Jo&orgKey=" + ServerRule.ORG_KEY);
        assertTrue(pending instanceof AssignmentPendingActivity);
        assertEquals("Jo", ((EditText) pending.findViewById(R.id.AssignmentPendingOperatorText)).getText().toString());
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        // The server keeps the request as tab-separated fields: status, organization key, operator
        // name.
        assertEquals("pending\t" + ServerRule.ORG_KEY + "\tJo", JoinSteps.serverRecord(server.dataDir()));
    }

    @Test
    public void linksWithoutBothValuesOrForAnotherCommandRequestNothing() throws Exception {
        ServerRule.launch();
        // A missing key, another command, or another scheme each leave the device on the
        // unassigned screen with no request made.
        assertTrue(open("dmforms://request_assignment?operatorName=Jo") instanceof UnassignedActivity);
        assertTrue(open("dmforms://open_form?formId=1&operatorName=Jo&orgKey=" + ServerRule.ORG_KEY)
                instanceof UnassignedActivity);
        assertTrue(open("http://request_assignment?operatorName=Jo&orgKey=" + ServerRule.ORG_KEY)
                instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertNull(JoinSteps.serverRecord(server.dataDir()));
    }
}
