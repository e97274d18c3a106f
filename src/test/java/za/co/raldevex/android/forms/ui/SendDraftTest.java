/*
 * Covers drafts, meaning submissions saved with a description and shown on the home screen's
 * "Saved Submissions" tab. The tests save drafts, reopen them from that tab, change and send them,
 * and delete them with a long-press and confirmation. They also cover the back and Discard
 * buttons, which ask for confirmation only when something changed, and drafts and queued uploads
 * surviving SendAutosaveTest.restartApp. Each check reads both the UI lists and FormStore, through
 * savedCount and SendSubmitTest.uploadQueue.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.files;
import static za.co.raldevex.android.forms.ui.SendSteps.pressPositive;
import static za.co.raldevex.android.forms.ui.SendSteps.read;
import static za.co.raldevex.android.forms.ui.SendSteps.submit;
import static za.co.raldevex.android.forms.ui.SendSteps.subtitle;
import static za.co.raldevex.android.forms.ui.SendSteps.tab;
import static za.co.raldevex.android.forms.ui.SendSteps.type;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;

@RunWith(RobolectricTestRunner.class)
public class SendDraftTest {

    /**
     * This is the tag of the home tab that lists drafts, and it is passed to SendSteps.tab.
     */
    private static final String SAVED = "Saved Submissions";

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void savedDraftKeepsItsDescriptionReopensChangesAndSendsOrIsDeleted() throws Exception {
        FormsListActivity home = home();
        save(home, "East Gate", "gate check");
        // The padded description must come back as "spare", so descriptions are trimmed on save.
        save(home, "West Gate", "  spare  ");
        ListView saved = tab(home, SAVED);
        assertEquals(2, saved.getAdapter().getCount());
        // The test does not rely on list order: it finds the "gate check" row and expects the
        // other row to read "spare". For example, if row 0 shows "gate check", then east is 0 and
        // row 1 must show "spare".
        int east = subtitle(saved, 0).equals("gate check") ? 0 : 1;
        assertEquals("spare", subtitle(saved, 1 - east));

        SendSteps.tap(saved, east);
        // Tapping only records an intent to start the form screen. The wait holds until
        // Robolectric has that intent, and startNextActivity then builds the activity from it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The reopened draft must show the answers saved earlier, "East Gate" and 3.
        FormCompletionActivity form = FormDriver.waitForQuestions((FormCompletionActivity) AppDriver.startNextActivity());
        assertEquals("East Gate", answerText(form, "Site"));
        assertEquals("3", answerText(form, "Count"));
        type(form, "Count", "4");
        submit(form);
        File dir = new File(server.org(), "submissions");
        // A file on the server alone could mean the upload is still in progress, so the wait also
        // requires an empty upload queue.
        waitFor(() -> files(dir, ".xml").length == 1 && SendSubmitTest.uploadQueue().isEmpty());
        String xml = read(files(dir, ".xml")[0]);
        assertTrue(xml, xml.contains(">East Gate</site>") && xml.contains(">4</count>"));

        // Sending the reopened draft removes it, so only the West Gate draft is left.
        saved = tab(home, SAVED);
        assertEquals(1, saved.getAdapter().getCount());
        // The long-press listener must take the press and show the delete confirmation, which
        // pressPositive accepts.
        assertTrue(SendSteps.longPress(saved, 0));
        pressPositive();
        // When the last draft is gone, the Saved Submissions tab disappears and leaves one tab.
        // savedCount confirms that the store is empty too.
        waitFor(() -> home.getTabHost().getTabWidget().getTabCount() == 1);
        assertEquals(0, savedCount());
    }

    @Test
    public void discardAndBackAskOnlyWhenThereAreUnsavedChanges() throws Exception {
        FormsListActivity home = home();
        FormCompletionActivity form = FormDriver.tapForm(home, "Site Visit");
        // Nothing was typed, so back closes the form at once without a dialog.
        form.onBackPressed();
        assertTrue(form.isFinishing());

        form = FormDriver.tapForm(home, "Site Visit");
        type(form, "Site", "North");
        // After a change, back shows a confirmation instead of closing, and its negative button
        // keeps the form open.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        SendSteps.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        FormDriver.click(form, R.id.FormCompletionDiscardButton);
        // Discard asks through its own confirmation, identified by its title.
        assertEquals(form.getString(R.string.form_completion_discard_confirm_title),
                shadowOf((AlertDialog) AppDriver.shownDialog()).getTitle().toString());
        pressPositive();
        assertTrue(form.isFinishing());

        // An empty description is accepted when saving.
        save(home, "South", "");
        SendSteps.tap(tab(home, SAVED), 0);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        form = FormDriver.waitForQuestions((FormCompletionActivity) AppDriver.startNextActivity());
        // The dialog on top is noted before Discard is pressed. An unchanged reopened draft must
        // close without a new dialog, so the shown dialog stays the same object.
        AlertDialog before = (AlertDialog) AppDriver.shownDialog();
        FormDriver.click(form, R.id.FormCompletionDiscardButton);
        assertTrue(form.isFinishing());
        assertTrue(AppDriver.shownDialog() == before);
        // Discarding an unchanged draft leaves the saved copy in place and clears the active
        // submission.
        assertEquals(1, savedCount());
        assertFalse(FormStore.getInstance().hasActiveSubmission());
    }

    @Test
    public void aOneshotFormDeletedOnTheServerStaysOffTheListWhenItsDraftIsDeleted() throws Exception {
        // Form 1 is a oneshot form. Its definition is deleted on the server after a draft is
        // saved, and the next sync runs.
        server.copy("/send/visit.xml", "forms/1.xml");
        server.write("forms/1.properties", "is_oneshot=true\n");
        server.copy("/send/survey.xml", "forms/2.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        save(home, "East Gate", "gate check");
        assertTrue(new File(server.org(), "forms/1.xml").delete());
        shadowOf(home).clickMenuItem(R.id.ServerSyncMenuItem);
        AppDriver.runServices();

        // The draft outlives the sync. Once it is deleted, the list must hold only the Survey row
        // and not bring the deleted oneshot form back.
        assertTrue(SendSteps.longPress(tab(home, SAVED), 0));
        pressPositive();
        waitFor(() -> home.getTabHost().getTabWidget().getTabCount() == 1);
        assertEquals(SyncFormsListTest.rows("Survey", R.drawable.form_list_ready, null, true),
                SyncFormsListTest.rows(home));
    }

    /**
     * Every test here uses the same single-form setup, visit.xml as form 1, and gets the launched
     * home screen.
     */
    private FormsListActivity home() throws Exception {
        server.copy("/send/visit.xml", "forms/1.xml");
        server.assign();
        return (FormsListActivity) ServerRule.launch();
    }

    /** Fills the Site and Count, then Save with the description. */
    private static void save(FormsListActivity home, String site, String description) throws Exception {
        // Count is always "3", which the first test reads back after reopening the draft.
        FormCompletionActivity form = FormDriver.tapForm(home, "Site Visit");
        type(form, "Site", site);
        type(form, "Count", "3");
        FormDriver.click(form, R.id.FormCompletionSaveButton);
        AlertDialog dialog = (AlertDialog) AppDriver.shownDialog();
        // The title check makes sure the dialog on top is the save confirmation before its
        // description field is used.
        assertEquals(form.getString(R.string.form_completion_save_confirm_title), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.SavedSubmissionDescription)).setText(description);
        pressPositive();
        // The form closes only after the save has been handled, so the wait keeps later steps from
        // seeing the draft list before it changes.
        waitFor(form::isFinishing);
    }

    private static String answerText(FormCompletionActivity form, String label) {
        return FormDriver.find(FormDriver.question(form, label), EditText.class).getText().toString();
    }

    /**
     * The store's saved submissions are copied into a fresh Vector, so the count comes from the
     * store and not from the UI list.
     */
    private static int savedCount() {
        Vector<Submission> saved = new Vector<>();
        FormStore.getInstance().mirrorSavedSubmissions(saved, null);
        return saved.size();
    }

    @Test
    public void draftsAndFailedUploadsOutliveARestartAndADraftSavedAgainIsUpdatedInPlace() throws Exception {
        server.copy("/send/visit.xml", "forms/1.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        FormCompletionActivity form = FormDriver.tapForm(home, "Site Visit");
        type(form, "Site", "Stored");
        save(form, "first visit");
        // With the server unreachable, the second submission's upload fails and stays in the
        // queue.
        server.setReachable(false);
        form = FormDriver.tapForm(home, "Site Visit");
        type(form, "Site", "Queued");
        submit(form);
        // A recorded last error shows that an upload attempt was made and failed, not merely that
        // one is waiting.
        waitFor(() -> SendSubmitTest.uploadQueue().size() == 1
                && SendSubmitTest.uploadQueue().get(0).getLastError() != null);

        server.setReachable(true);
        // The server is reachable again before the restart, so the queued upload can go out once
        // the app starts again.
        SendAutosaveTest.restartApp();
        home = (FormsListActivity) ServerRule.launch();
        File dir = new File(server.org(), "submissions");
        // After the restart, exactly one file arrives, the "Queued" one, and the queue empties.
        // The stored draft is not sent.
        waitFor(() -> SendSubmitTest.uploadQueue().isEmpty() && files(dir, ".xml").length == 1);
        assertTrue(read(files(dir, ".xml")[0]).contains(">Queued</site>"));

        ListView saved = tab(home, "Saved Submissions");
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("first visit", subtitle(saved, 0));
        SendSteps.tap(saved, 0);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        form = FormDriver.waitForQuestions((FormCompletionActivity) AppDriver.startNextActivity());
        assertEquals("Stored", FormDriver.find(FormDriver.question(form, "Site"), EditText.class).getText().toString());
        type(form, "Count", "9");
        // Passing null keeps the description the dialog already shows.
        save(form, null);

        saved = tab(home, "Saved Submissions");
        // Saving the reopened draft again updates that draft in place. There is still one row with
        // the same description, and Count now holds 9.
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("first visit", subtitle(saved, 0));
        // The row's adapter item id is used as the key to fetch the saved submission from the
        // store.
        assertEquals("9", FormStore.getInstance().getSavedSubmission(
                saved.getAdapter().getItemId(0)).getAnswer("/visit/count").getSavableAnswer());
    }

    /** Save, with the description typed in (or the one shown left as it is). */
    private static void save(FormCompletionActivity form, String description) throws Exception {
        FormDriver.click(form, R.id.FormCompletionSaveButton);
        // A null description leaves the field as the dialog filled it, and any other value
        // replaces it.
        if (description != null) {
            ((EditText) ((AlertDialog) AppDriver.shownDialog()).findViewById(R.id.SavedSubmissionDescription))
                    .setText(description);
        }
        pressPositive();
        waitFor(form::isFinishing);
    }
}
