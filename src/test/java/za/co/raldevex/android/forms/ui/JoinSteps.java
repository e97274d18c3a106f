/*
 * Gives the join tests the steps a person takes, each followed by AppDriver.settle or an idle
 * Robolectric main looper, so queued work is done before the caller asserts. click and clickDialog
 * return whatever screen ends up on top, and requestToJoin chains launch, the join button, two
 * fields and Submit. await polls a condition for background threads. serverRecord reads the
 * server's clients.properties and returns the entry for this device's id.
 */
package za.co.raldevex.android.forms.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

/** The steps a person takes on the joining screens, shared by the Join tests. */
final class JoinSteps {

    /**
     * Only static steps; never instantiated.
     */
    private JoinSteps() {
    }

    /** Clicks a button on the screen and follows the app until it is quiet; returns the screen on top. */
    static Activity click(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        return AppDriver.settle(screen);
    }

    /**
     * Sets the text directly, with no key events. The id must name an EditText or the cast throws.
     */
    static void type(Activity screen, int editTextId, String text) {
        ((EditText) screen.findViewById(editTextId)).setText(text);
    }

    /** The alert dialog that shows on top; fails when none does. */
    static AlertDialog alert() {
        // Idling first runs posted work, so a dialog shown from a posted callback is there before
        // AppDriver looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) AppDriver.shownDialog();
    }

    static String title(AlertDialog dialog) {
        // Reads the title through the Robolectric shadow, since AlertDialog offers no public
        // getter for it.
        return shadowOf(dialog).getTitle().toString();
    }

    /** Clicks one of the dialog's buttons and follows the app; returns the screen on top. */
    static Activity clickDialog(AlertDialog dialog, int which, Activity screen) {
        dialog.getButton(which).performClick();
        return AppDriver.settle(screen);
    }

    /** Waits, running the main looper, until the app's background threads make the condition true. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A 15-second limit, thrown as AssertionError so a hang fails the test instead of blocking
        // it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs callbacks that background threads posted to the main thread. The short
            // sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Resolves the id against the test application's resources, as the app's own dialogs do.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the app's start: Join an organization, the operator name and org key typed, Submit. */
    static Activity requestToJoin(String operator, String orgKey) {
        Activity screen = click(ServerRule.launch(), R.id.UnassignedJoinOrgButton);
        type(screen, R.id.AssignmentRequestOperatorEditText, operator);
        type(screen, R.id.AssignmentRequestOrgKeyEditText, orgKey);
        return click(screen, R.id.AssignmentRequestSubmitButton);
    }

    /** What the server keeps about this device: "pending|assigned TAB org key TAB operator", or null. */
    static String serverRecord(File dataDir) throws IOException {
        // A missing file leaves the Properties empty, so the result is null and not an exception.
        Properties clients = new Properties();
        File file = new File(dataDir, "clients.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                clients.load(in);
            }
        }
        // Entries are keyed by this device's id, so only this device's record is returned.
        return clients.getProperty(FormsApplication.deviceId());
    }
}
