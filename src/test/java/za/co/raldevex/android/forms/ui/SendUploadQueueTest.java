/*
 * Checks that form uploads that fail while the server is unreachable wait in the Upload Queue tab,
 * where a long press removes one and a tap retries it. Two Site Visit submissions are made
 * offline, and the one whose site answer is Dropped is deleted after confirming. The other, Kept,
 * is retried offline and fails again; once the server is reachable, it is retried and uploaded.
 * The helpers read the shared upload queue from SendSubmitTest.uploadQueue(), so every wait
 * condition looks at the app's live queue state.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.raldevex.android.forms.ui.SendSteps.files;
import static za.co.raldevex.android.forms.ui.SendSteps.pressPositive;
import static za.co.raldevex.android.forms.ui.SendSteps.read;
import static za.co.raldevex.android.forms.ui.SendSteps.submit;
import static za.co.raldevex.android.forms.ui.SendSteps.subtitle;
import static za.co.raldevex.android.forms.ui.SendSteps.tab;
import static za.co.raldevex.android.forms.ui.SendSteps.type;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;
import static za.co.raldevex.android.forms.ui.SendSubmitTest.uploadQueue;

import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.Submission;

@RunWith(RobolectricTestRunner.class)
public class SendUploadQueueTest {

    private static final String QUEUE = "Upload Queue";

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void failedUploadsShowOnTheQueueTabRetryOnATapAndGoOnALongPress() throws Exception {
        server.copy("/send/visit.xml", "forms/1.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        server.setReachable(false);
        // Each pass waits until the form screen is finishing and every queued submission has
        // failed, so each upload attempt is over before the next form is opened.
        for (String site : new String[] {"Kept", "Dropped"}) {
            FormCompletionActivity form = FormDriver.tapForm(home, "Site Visit");
            type(form, "Site", site);
            submit(form);
            waitFor(() -> form.isFinishing() && failed() == uploadQueue().size());
        }
        assertEquals(2, uploadQueue().size());
        String failed = home.getString(R.string.submission_upload_failed_description);
        ListView queue = tab(home, QUEUE);
        assertEquals(failed, subtitle(queue, 0));
        assertEquals(failed, subtitle(queue, 1));

        // The queue order is not assumed: the row to delete is picked by its site answer, so index
        // 0 or 1 is used for Dropped and the other row is Kept.
        int dropped = site((Submission) queue.getAdapter().getItem(0)).equals("Dropped") ? 0 : 1;
        assertTrue(SendSteps.longPress(queue, dropped));
        pressPositive();
        waitFor(() -> uploadQueue().size() == 1);
        assertEquals("Kept", site(uploadQueue().get(0)));

        // The Upload Queue tab's list is taken again after the removal, so the tap lands on the
        // single remaining row.
        queue = tab(home, QUEUE);
        SendSteps.tap(queue, 0);
        // With the server still unreachable, the retry ends in UPLOAD_FAILED again, and the app
        // must stay on the queue tab.
        waitFor(() -> failed() == 1);
        assertEquals(QUEUE, home.getTabHost().getCurrentTabTag());
        assertEquals(failed, subtitle((ListView) home.getTabHost().getCurrentView(), 0));

        server.setReachable(true);
        SendSteps.tap((ListView) home.getTabHost().getCurrentView(), 0);
        File dir = new File(server.org(), "submissions");
        // Success means an empty queue and exactly one .xml file in the server's submissions
        // folder, so the deleted Dropped submission was never sent.
        waitFor(() -> uploadQueue().isEmpty() && files(dir, ".xml").length == 1);
        assertTrue(read(files(dir, ".xml")[0]).contains(">Kept</site>"));
    }

    /**
     * Counts the queued submissions in UPLOAD_FAILED; comparing this with the queue size means
     * that every entry has failed.
     */
    private static long failed() {
        return uploadQueue().stream().filter(s -> s.getState() == Submission.State.UPLOAD_FAILED).count();
    }

    /**
     * The site answer in its saved form, read from the /visit/site question of the submission.
     */
    private static String site(Submission submission) throws Exception {
        return submission.getAnswer("/visit/site").getSavableAnswer();
    }
}
