/*
 * Drives sign-up from the unassigned start screen: an email and organization name are typed,
 * Submit is pressed, and the app is followed onto the pending screen while the rule's server keeps
 * a record of the request. JoinSteps and AppDriver do the clicking, typing and settling, and
 * FormsApplication's static state and organization values are checked after each step. The second
 * test gives rejected emails and a sign-up resumed at launch. Each must show an alert with the
 * expected title and leave the app in NOT_ASSIGNED once the alert is confirmed.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class JoinSignUpTest {

    /**
     * Gives each test its own server and data directory. ServerRule.launch and serverRecord both
     * work against it.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void signingUpShowsThePendingScreenForTheNewOrganization() throws Exception {
        Activity signUp = JoinSteps.click(ServerRule.launch(), R.id.UnassignedSignUpButton);
        assertTrue(signUp instanceof SignUpRequestActivity);
        // With both fields still empty, Submit starts out disabled.
        assertFalse(signUp.findViewById(R.id.SignUpRequestSubmitButton).isEnabled());
        JoinSteps.type(signUp, R.id.SignUpRequestEmailEditText, "bob@example.com");
        JoinSteps.type(signUp, R.id.SignUpRequestOrgNameEditText, "Bob's Farm");

        // The click and startNextActivity are used instead of JoinSteps.click, so the signing-up
        // screen is caught and checked before settling moves on past it.
        signUp.findViewById(R.id.SignUpRequestSubmitButton).performClick();
        Activity signingUp = za.co.raldevex.android.forms.AppDriver.startNextActivity();
        assertTrue(signingUp instanceof SigningUpActivity);
        assertEquals("bob@example.com",
                ((EditText) signingUp.findViewById(R.id.SigningUpEmailTextText)).getText().toString());

        // Settling lets the sign-up request finish, after which the pending screen is the one on
        // top.
        Activity screen = za.co.raldevex.android.forms.AppDriver.settle(signingUp);
        assertTrue(screen instanceof AssignmentPendingActivity);
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        assertEquals("Bob's Farm", FormsApplication.getOrgName());
        String record = JoinSteps.serverRecord(server.dataDir());
        // The record reads state, tab, org key, tab, email. Its key must equal the one the app now
        // holds, so app and server agree on the new organization.
        assertEquals("pending\t" + FormsApplication.getOrgKey() + "\tbob@example.com", record);
        assertEquals(FormsApplication.getOrgKey(),
                ((EditText) screen.findViewById(R.id.AssignmentPendingOrgKeyText)).getText().toString());
    }

    @Test
    public void rejectedSignUpsShowTheirDialogAndReturnToUnassigned() throws Exception {
        // An address already in the server's email.txt makes the first case a taken email.
        server.write("email.txt", "ann@acme.com\n");
        Activity signUp = JoinSteps.click(ServerRule.launch(), R.id.UnassignedSignUpButton);
        JoinSteps.type(signUp, R.id.SignUpRequestOrgNameEditText, "Bob's Farm");
        // Each row pairs an email with the string resource id of the dialog title it must bring
        // up. The id is kept as text and parsed back before the lookup, and both malformed
        // addresses expect the bad-email title.
        String[][] cases = {
                {"ann@acme.com", "" + R.string.signing_up_email_taken_title},
                {"bob@example", "" + R.string.signing_up_bad_email_title},
                {"b@c", "" + R.string.signing_up_bad_email_title},
        };
        for (String[] c : cases) {
            // The same sign-up screen serves every case: only the email is overwritten, and the
            // organization name stays.
            JoinSteps.type(signUp, R.id.SignUpRequestEmailEditText, c[0]);
            Activity signingUp = JoinSteps.click(signUp, R.id.SignUpRequestSubmitButton);
            assertTrue(signingUp instanceof SigningUpActivity);
            AlertDialog dialog = JoinSteps.alert();
            // The email is the assertion message, so a failure names its case.
            assertEquals(c[0], JoinSteps.text(Integer.parseInt(c[1])), JoinSteps.title(dialog));
            JoinSteps.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE, signingUp);
            // Confirming the alert finishes the signing-up screen and puts the state back, leaving
            // the sign-up screen ready for the next row.
            assertTrue(signingUp.isFinishing());
            assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        }

        // A sign-up under way when the app starts is sent again; the server finds no organization name.
        FormsApplication.updateState(ApplicationState.SIGNING_UP, "bob@example.com", "bob@example.com", null, " ");
        // Because the saved state is SIGNING_UP, launching goes straight to the signing-up screen,
        // which sends the request again with the blank organization name.
        Activity signingUp = ServerRule.launch();
        assertTrue(signingUp instanceof SigningUpActivity);
        AlertDialog dialog = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.signing_up_org_missing_title), JoinSteps.title(dialog));
        JoinSteps.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE, signingUp);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }
}
