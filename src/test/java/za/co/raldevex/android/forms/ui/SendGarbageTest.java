/*
 * Checks the app's garbage collection of files and form rows after a sync removes every form on
 * the server. A saved Photo Log draft holds an answer file, and stray files with the prefixes the
 * app uses are placed in its files directory. After the sync, the wait holds until collection has
 * run. The Form table must keep only the row the draft still uses, now marked deleted, and the
 * draft's answer file. Strays, the old push file and any file without a known prefix are handled
 * as the assertions list.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.pressPositive;
import static za.co.raldevex.android.forms.ui.SendSteps.type;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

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
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;

@RunWith(RobolectricTestRunner.class)
public class SendGarbageTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void collectionRemovesUnusedFilesAndRowsAndKeepsThoseStillUsed() throws Exception {
        // The app context resolves both the files directory used by touch and the database path
        // used by formRows.
        Context app = RuntimeEnvironment.getApplication();
        server.copy("/send/photo.xml", "forms/1.xml");
        server.copy("/send/visit.xml", "forms/2.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        File strayAnswer = touch(app, "FileAnswer-stray.jpg");
        File strayResource = touch(app, "Resource-stray.csv");
        File oldPush = touch(app, "SubmissionPush-old.xml");
        // The old push file is dated 49 hours back, 49 × 3,600,000 = 176,400,000 ms, so it counts
        // as old, while newPush keeps the current time and must survive.
        oldPush.setLastModified(System.currentTimeMillis() - 49L * 3600 * 1000);
        File newPush = touch(app, "SubmissionPush-new.xml");
        File other = touch(app, "other.txt");

        FormCompletionActivity form = FormDriver.tapForm(home, "Photo Log");
        type(form, "Site", "Pier");
        ExternalFileAnswer photo = (ExternalFileAnswer) FormStore.getInstance().getActiveSubmission()
                .getAnswer("/log/photo");
        // The stray file is given to the answer, and the path the answer reports afterwards is the
        // file that must be kept.
        photo.setAnswer(app, strayAnswer);
        File usedAnswer = new File(photo.getSavableAnswer());
        FormDriver.click(form, R.id.FormCompletionSaveButton);
        pressPositive();
        waitFor(form::isFinishing);
        // Before the sync, both forms have live rows.
        assertEquals(2, formRows(app, " WHERE IsDeleted=0"));

        new File(server.org(), "forms/1.xml").delete();
        new File(server.org(), "forms/2.xml").delete();
        // Both form definitions are gone from the server, so the sync drops both forms.
        assertTrue(shadowOf(home).clickMenuItem(R.id.ServerSyncMenuItem));
        AppDriver.runServices();
        // The wait ends when one Form row is left and the stray answer file has been removed,
        // which shows that collection has run.
        waitFor(() -> formRows(app, "") == 1 && !strayAnswer.exists());

        // Form 1's row stays because the saved draft uses it, but it is marked deleted. Form 2's
        // row, which nothing uses, is removed entirely.
        assertEquals(1, formRows(app, " WHERE Identifier=1 AND IsDeleted=1"));
        assertTrue(usedAnswer.exists());
        assertFalse(strayResource.exists());
        assertFalse(oldPush.exists());
        assertTrue(newPush.exists());
        // A file without one of the app's prefixes is never touched.
        assertTrue(other.exists());
    }

    /**
     * Each file gets its own name as content. Parent folders are created first because the files
     * directory may not exist yet.
     */
    private static File touch(Context app, String name) throws Exception {
        File file = app.getFileStreamPath(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /**
     * The app's database is opened read-only by the name in FormsSqlHelper's static DATABASE_NAME.
     * The where text is appended as it is, so it must be empty or start with a space.
     */
    private static int formRows(Context app, String where) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(org.robolectric.util.ReflectionHelpers.<String>getStaticField(
                za.co.raldevex.android.forms.data.sql.FormsSqlHelper.class, "DATABASE_NAME")).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM Form" + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
