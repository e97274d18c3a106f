/*
 * Checks that a half-filled form's answers survive a simulated process restart. The test types two
 * answers and waits until both appear in the "FormsAutoSavedSubmission" shared preferences under
 * their model paths. It then clears the static singletons and runs the application's onCreate
 * again. The next launch must open the form screen directly with both answers filled back in.
 * restartApp is also used by the draft and submit tests whenever they need a restart.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.raldevex.android.forms.ui.SendSteps.type;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.FormStore;

@RunWith(RobolectricTestRunner.class)
public class SendAutosaveTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void halfFilledFormComesBackWithItsAnswersAfterTheAppIsStoppedAndStarted() throws Exception {
        // The form definition goes in as form 1 on the local server, and assign makes it available
        // before the app is launched.
        server.copy("/send/visit.xml", "forms/1.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        FormCompletionActivity form = FormDriver.tapForm(home, "Site Visit");
        type(form, "Site", "Half Way");
        type(form, "Count", "7");
        // The auto-saver keeps answers under their model paths, such as "/visit/site", in this
        // private preferences file.
        SharedPreferences autosaved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FormsAutoSavedSubmission", Context.MODE_PRIVATE);
        // Restarting only proves something once both answers are on disk, because the saver runs
        // in the background and may not have written them yet.
        waitFor(() -> autosaved.contains("/visit/site") && autosaved.contains("/visit/count"));

        // The restart happens while the submission is still open, so only the auto-saved copy can
        // bring the answers back.
        restartApp();
        Activity again = ServerRule.launch();
        // The restore shows up as the launch landing on the form screen instead of the forms list,
        // and the message names whatever did open.
        assertTrue("the app opened " + again, again instanceof FormCompletionActivity);
        form = FormDriver.waitForQuestions((FormCompletionActivity) again);
        assertEquals("Half Way", text(form, "Site"));
        assertEquals("7", text(form, "Count"));
    }

    /**
     * What a process stop and start does to the app's memory: the form store and the running
     * auto-saver are gone, and the application is created again.
     */
    static void restartApp() throws Exception {
        // The saver is reached by class name and reflection because the test needs its private
        // static state.
        Class<?> saver = Class.forName("za.co.raldevex.android.forms.data.SubmissionAutoSaver");
        // A null static instance means no saver is running, so there is nothing to stop.
        Object running = field(saver, "instance").get(null);
        if (running != null) {
            // The method is looked up among declared methods and made accessible, so it can be
            // called whatever its visibility.
            Method stop = saver.getDeclaredMethod("stopBackgroundSaving");
            stop.setAccessible(true);
            stop.invoke(running);
        }
        // With these statics cleared, nothing from the earlier run is reachable through them, as
        // after a new process start.
        field(saver, "instance").set(null, null);
        field(saver, "store").set(null, null);
        field(FormStore.class, "instance").set(null, null);
        ((FormsApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Callers launch straight after this returns, so the new form store has to be ready first.
        AppDriver.waitForFormStore();
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones. A
     * renamed field makes the test fail with NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The answer is read back from the question's EditText, so it shows what the restored screen
     * displays.
     */
    private static String text(FormCompletionActivity form, String label) {
        return FormDriver.find(FormDriver.question(form, label), EditText.class).getText().toString();
    }
}
