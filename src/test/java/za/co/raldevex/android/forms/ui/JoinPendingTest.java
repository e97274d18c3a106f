package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class JoinPendingTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void updateAfterApprovalOpensTheOrganizationsFormsList() throws Exception {
        Activity pending = JoinSteps.requestToJoin("Ann", ServerRule.ORG_KEY);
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

        assertEquals(pending, JoinSteps.click(pending, R.id.AssignmentPendingUpdateButton));
        assertFalse(pending.isFinishing());
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        assertTrue(pending.findViewById(R.id.AssignmentPendingCancelButton).isEnabled());

        JoinSteps.click(pending, R.id.AssignmentPendingCancelButton);
        assertTrue(pending.isFinishing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertNull(FormsApplication.getOrgKey());
        assertNull(JoinSteps.serverRecord(server.dataDir()));
    }
}
