/*
 * Exercises the settings screen. Saving a new server URL resets the application state and
 * dispatches the app against that server, and leaving with unsaved edits offers save, discard or
 * cancel. Diagnostics logging uploads the log at the next start and then cuts the uploaded part
 * from the local file. Data export writes a zip to external storage while reporting each phase in
 * its description, and reports the error text when storage is not mounted.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.FormsServer;
import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class JoinSettingsTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Settings is opened from the screen's menu; the started activity is checked here so a wrong
     * screen fails at once.
     */
    private static Activity openSettings(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.SettingsMenuItem);
        Activity settings = AppDriver.startNextActivity();
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    private static String read(File file) throws Exception {
        // A missing file reads as empty text, so the await predicates below can poll before the
        // file exists without throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void changedServerUrlIsSavedAndStartsTheAppAgainstTheNewServer() throws Exception {
        // On the other server this device already asked to join another organization.
        File other = new File(data.getRoot(), "other1");
        // The second server's data folder is seeded before it starts: an organization folder with
        // its name, plus a clients file mapping this device id to a pending request for other1 in
        // the same tab-separated form the server writes.
        other.mkdirs();
        Files.write(new File(other, "name.txt").toPath(), "Other Org".getBytes(StandardCharsets.UTF_8));
        Properties clients = new Properties();
        clients.setProperty(FormsApplication.deviceId(), "pending\tother1\tAnn");
        try (FileOutputStream out = new FileOutputStream(new File(data.getRoot(), "clients.properties"))) {
            clients.store(out, null);
        }
        // Port 0 lets the server take any free port; url() reports the one in use.
        FormsServer otherServer = FormsServer.start(0, data.getRoot());
        try {
            Activity settings = openSettings(ServerRule.launch());
            // Spaces are typed around the URL; the saved value equals the bare URL, so it is
            // trimmed on save.
            JoinSteps.type(settings, R.id.SettingsPrivateUrlEditText, " " + otherServer.url() + " ");
            shadowOf(settings).clickMenuItem(R.id.SaveSettingsMenuItem);
            assertTrue(settings.isFinishing());
            assertEquals(otherServer.url(), FormsApplication.getPrivateServerUrl());
            // Saving a new URL drops the state to NO_STATE, so the next dispatch starts over
            // against the new server.
            assertEquals(ApplicationState.NO_STATE, FormsApplication.getState());

            // Settling after settings finishes runs that dispatch; the new server's record puts
            // the device on the pending screen with the other organization's key and name.
            Activity screen = AppDriver.settle(settings);
            assertTrue(screen instanceof AssignmentPendingActivity);
            assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
            assertEquals("other1", FormsApplication.getOrgKey());
            assertEquals("Other Org", FormsApplication.getOrgName());
        } finally {
            otherServer.stop();
        }
    }

    @Test
    public void backWithUnsavedChangesAsksToSaveDiscardOrCancel() {
        // Kept to show that neither discarding nor saving only the logging change alters the URL.
        String url = FormsApplication.getPrivateServerUrl();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With nothing changed, back finishes at once and no dialog appears.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertNull(AppDriver.shownDialog());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        JoinSteps.type(settings, R.id.SettingsPrivateUrlEditText, "http://127.0.0.1:1");
        settings.onBackPressed();
        AlertDialog dialog = JoinSteps.alert();
        assertEquals(JoinSteps.text(R.string.settings_discard_confirm_title), JoinSteps.title(dialog));
        // Negative cancels: the dialog closes and settings stay open with the edit in place.
        JoinSteps.clickDialog(dialog, DialogInterface.BUTTON_NEGATIVE, settings);
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        // Positive discards: settings finish and the saved URL is unchanged.
        JoinSteps.clickDialog(JoinSteps.alert(), DialogInterface.BUTTON_POSITIVE, settings);
        assertTrue(settings.isFinishing());
        assertEquals(url, FormsApplication.getPrivateServerUrl());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.SettingsDiagnosticsLoggingEnabled).performClick();
        settings.onBackPressed();
        // Neutral saves: the logging change is kept, and the URL still equals its earlier value
        // since it was not edited on this screen.
        JoinSteps.clickDialog(JoinSteps.alert(), DialogInterface.BUTTON_NEUTRAL, settings);
        assertTrue(settings.isFinishing());
        assertTrue(FormsApplication.isDiagnosticsLoggingOn());
        assertEquals(url, FormsApplication.getPrivateServerUrl());
    }

    @Test
    public void diagnosticsLogIsUploadedAtTheNextStartAndTruncated() throws Exception {
        // The device is assigned first; the uploaded log is expected under this organization's
        // logs folder on the server.
        server.assign();
        Activity settings = openSettings(ServerRule.launch());
        settings.findViewById(R.id.SettingsDiagnosticsLoggingEnabled).performClick();
        shadowOf(settings).clickMenuItem(R.id.SaveSettingsMenuItem);
        assertTrue(FormsApplication.isDiagnosticsLoggingOn());
        AppDriver.settle(settings);
        // A fresh launch with logging on writes the first entries to the local log.
        ServerRule.launch();

        final File log = RuntimeEnvironment.getApplication().getFileStreamPath("diagnostics.log");
        final File serverLog = new File(server.org(), "logs/" + FormsApplication.deviceId() + ".log");
        JoinSteps.await(() -> log.length() > 0);
        final String first = read(log).split("\n")[0];
        // Nothing has reached the server yet; the log written in this run is sent only at the next
        // start.
        assertFalse(serverLog.exists());

        ServerRule.launch();
        // After the next launch, the server copy holds the first line and the local log no longer
        // begins with it, so the sent part was cut.
        JoinSteps.await(() -> {
            try {
                return read(serverLog).contains(first) && !read(log).startsWith(first);
            } catch (Exception e) {
                // The predicate cannot throw checked exceptions, so a read failure is turned into
                // a test failure.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void exportDataWritesTheExportFileShowingItsProgress() throws Exception {
        // Export needs mounted storage; a file in the app's files folder gives the zip known
        // content to look for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (java.io.OutputStream note = RuntimeEnvironment.getApplication().openFileOutput("note.txt", 0)) {
            note.write("a note".getBytes(StandardCharsets.UTF_8));
        }
        Activity settings = openSettings(ServerRule.launch());
        TextView description = (TextView) settings.findViewById(R.id.SettingsExportDataDescription);
        final List<String> shown = new ArrayList<>();
        // Records every text the description shows, in order, so the phase messages can be checked
        // after the export ends.
        description.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        final View exportButton = settings.findViewById(R.id.SettingsExportDataButton);
        exportButton.performClick();
        // The button stays disabled while the export runs, so its re-enabling is what the test
        // waits on.
        assertFalse(exportButton.isEnabled());
        JoinSteps.await(exportButton::isEnabled);

        File folder = new File(Environment.getExternalStorageDirectory(), "forms");
        File[] exports = folder.listFiles();
        // Exactly one export file ends up in the forms folder.
        assertEquals(1, exports.length);
        assertTrue(exports[0].getName().endsWith(".data"));
        try (ZipFile zip = new ZipFile(exports[0])) {
            // App files are stored under files/ inside the zip.
            assertTrue(zip.getEntry("files/note.txt") != null);
        }
        assertEquals(JoinSteps.text(R.string.settings_export_data_started_description), shown.get(0));
        assertEquals(JoinSteps.text(R.string.settings_export_data_reading_files_list_description), shown.get(1));
        assertEquals(JoinSteps.text(R.string.settings_export_data_reading_databases_list_description), shown.get(2));
        assertEquals(JoinSteps.text(R.string.settings_export_data_writing_export_description), shown.get(3));
        // The last two messages are the final zip progress at 100% and the destination path
        // relative to external storage.
        assertEquals("Zipping files: 100%", shown.get(shown.size() - 2));
        assertEquals("Exported to forms/" + exports[0].getName(), shown.get(shown.size() - 1));

        // With storage unmounted the export fails, and the description shows the exception's text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        exportButton.performClick();
        JoinSteps.await(exportButton::isEnabled);
        assertEquals("java.io.IOException: Unable to access external storage.", description.getText().toString());
    }
}
