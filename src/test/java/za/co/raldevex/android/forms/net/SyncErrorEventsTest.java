/*
 * Checks how logged errors reach the server: FormsLog writes each error to a file, and the next
 * launch posts those files and deletes each one the server accepts. A device that has joined gets
 * its errors stored as files in the organization's events folder; a device that hasn't joined is
 * refused, and its error file is kept for a later start.
 */
package za.co.raldevex.android.forms.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.ServerRule;

/** Error events that the app logs, posted to the server at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorEventsTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The Robolectric application for this test, used as the context for every FormsLog call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLoggedErrorIsPostedAtTheNextStartAndItsFileDeleted() throws Exception {
        server.assign();
        FormsLog.logError(app, "Sync", "first", "the first error");
        // One error is logged with a text message and one with an exception, so both kinds are
        // checked.
        FormsLog.logError(app, "Sync", "second", new IllegalStateException("the second error"));

        ServerRule.launch();
        // No error file is left once both have been posted.
        assertNull(FormsLog.firstErrorFile(app));
        File[] events = new File(server.org(), "events").listFiles();
        // listFiles gives no fixed order, so the names are sorted before events[0] and events[1]
        // are compared with the first and second error.
        Arrays.sort(events);
        assertEquals(2, events.length);
        assertTrue(read(events[0]).contains("<message>the first error</message>"));
        assertTrue(read(events[1]).contains("java.lang.IllegalStateException: the second error"));
    }

    @Test
    public void anErrorFileThatTheServerRefusesStaysForTheNextStart() throws Exception {
        FormsLog.logError(app, "Sync", "refused", "kept until posted");
        // The file is kept before launch so its existence can be checked afterwards.
        File error = FormsLog.firstErrorFile(app);

        ServerRule.launch(); // not assigned: the server answers 404
        assertTrue(error.exists());
        // The refused post left nothing on the server.
        assertTrue(!new File(server.org(), "events").exists());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
