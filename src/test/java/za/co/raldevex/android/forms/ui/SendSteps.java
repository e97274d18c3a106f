/*
 * Each step acts on the UI from the test thread and then idles the Robolectric main looper. This
 * way, work posted by listeners and dialogs has run before the caller checks anything. waitFor
 * covers work done on other threads by polling a condition while it advances the looper's clock.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;

/** Steps that the Send tests share: typing answers, pressing dialog buttons, waiting on threads. */
final class SendSteps {

    private SendSteps() {
    }

    /** Types the text into the answer field of the question with the label. */
    static void type(FormCompletionActivity form, String label, String text) {
        FormDriver.find(FormDriver.question(form, label), EditText.class).setText(text);
        // Text watchers and other work posted on the main thread run here, so the change has been
        // seen before the step returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (e.g. DialogInterface.BUTTON_POSITIVE) of the alert on top; returns the alert. */
    static AlertDialog press(int button) {
        AlertDialog alert = (AlertDialog) AppDriver.shownDialog();
        // A missing alert fails with a clear message instead of a ClassCastException or a null
        // dereference further on.
        assertTrue("no alert is showing", alert != null);
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return alert;
    }

    /**
     * Many steps here confirm a dialog, so this is the shorthand for pressing its positive button.
     */
    static void pressPositive() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Idles the main looper, its clock running, until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second deadline uses wall-clock time, so a condition that never holds fails with
        // "timed out" after about ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper's clock 10 ms, so delayed main-thread tasks fire. It
            // also sleeps 5 ms of real time, so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // One last idle runs whatever the work that made the condition true has posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the home screen's tab with the tag ("Saved Submissions", "Upload Queue"); returns its list. */
    static ListView tab(FormsListActivity home, String tag) {
        // Idling first lets pending list or tab updates finish before the tab is switched.
        shadowOf(Looper.getMainLooper()).idle();
        home.getTabHost().setCurrentTabByTag(tag);
        // The step fails here if no tab has that tag.
        assertEquals(tag, home.getTabHost().getCurrentTabTag());
        return (ListView) home.getTabHost().getCurrentView();
    }

    /** The subtitle of a row of a list on the home screen. */
    static String subtitle(ListView list, int position) {
        // A fresh row view is built from the adapter, so this works without the list having been
        // laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.FormListItemSubtitle)).getText().toString();
    }

    /** Taps a row of a list on the home screen. */
    static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The click passes the adapter's item id, as a real tap would, so the listener receives
        // the same id.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row of a list on the home screen; returns whether the press was taken. */
    static boolean longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The listener is called directly, and its boolean says whether it handled the press.
        boolean taken = list.getOnItemLongClickListener()
                .onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** Submits the open form as a person does: Submit, then the confirmation's Submit. */
    static void submit(FormCompletionActivity form) {
        // Submit opens a confirmation, and pressPositive accepts it.
        FormDriver.click(form, R.id.FormCompletionSubmitButton);
        pressPositive();
    }

    /** The files with the ending in a folder, none when it doesn't exist. */
    static File[] files(File dir, String ending) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(ending));
        // listFiles gives null for a folder that doesn't exist, so waits can poll a folder before
        // the server creates it.
        return files == null ? new File[0] : files;
    }

    /**
     * The file is read whole and decoded as UTF-8, so accented text can be compared.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
