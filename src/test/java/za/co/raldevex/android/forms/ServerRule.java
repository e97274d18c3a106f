/*
 * Runs the forms server in-process as a JUnit rule and points a freshly reset app at it, then
 * gives tests helpers that act on the server's side. before() builds the organization's folders,
 * starts the server, resets the app, sets its server URL and runs its queued services, in that
 * order; after() clears the form store's open submission, stops the server and deletes the folder.
 * Tests write form files into the organization folder, take the server down and up, approve a
 * device over HTTP and join the app to the organization through its own tasks. The server, its
 * port and the data folder are shared between those helpers for the life of one test.
 */
package za.co.raldevex.android.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.FormsServer;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.net.CheckAssignmentTask;
import za.co.raldevex.android.forms.net.RequestAssignmentTask;
import za.co.raldevex.android.forms.net.ServerConnector;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * Starts the stand-in forms server in-process on a free port, with a temporary data folder that
 * holds one organization (key ORG_KEY, name ORG_NAME), and points the app at it the way Settings
 * does.
 */
public class ServerRule extends ExternalResource {

    /**
     * The server keeps an organization's data in a folder of this name under the data root;
     * assign() sends it as the key to join.
     */
    public static final String ORG_KEY = "acme7";
    /**
     * Written to name.txt, which ServerAssignmentTest expects the app to report once assigned.
     */
    public static final String ORG_NAME = "Acme Field Services";

    /**
     * Created by hand in before() and removed in after(), since it is a field of this rule rather
     * than a rule of its own.
     */
    private final TemporaryFolder data = new TemporaryFolder();
    private FormsServer server;
    /**
     * Set only when setReachable(false) takes the server down; until then it stays 0.
     */
    private int port;

    @Override
    protected void before() throws Throwable {
        data.create();
        // The forms and resources folders exist even when a test adds no files, so the
        // organization starts with empty lists.
        Files.createDirectories(org().toPath().resolve("forms"));
        Files.createDirectories(org().toPath().resolve("resources"));
        write("name.txt", ORG_NAME);
        // Port 0 lets the server choose a free port, so tests running side by side don't clash.
        server = FormsServer.start(0, data.getRoot());
        AppDriver.freshStart();
        FormsApplication.setServerUrl(server.url());
        // The app's queued services run once against the new server, and the activities they start
        // are cleared next, so each test sees only the activities it starts itself.
        AppDriver.runServices();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Override
    protected void after() {
        // The form store outlives the test's application, so an open submission is cleared here to
        // keep it out of the next test.
        FormStore.getInstance().clearActiveSubmission();
        server.stop();
        data.delete();
    }

    public String url() {
        return server.url();
    }

    public File dataDir() {
        return data.getRoot();
    }

    /** The organization's folder on the server. */
    public File org() {
        return new File(data.getRoot(), ORG_KEY);
    }

    /** Writes a file under the organization's folder, e.g. write("forms/1.xml", xml). */
    public File write(String path, String content) throws IOException {
        File file = new File(org(), path);
        // Creates any missing folders on the path, such as forms/ for "forms/1.xml".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Copies a test resource (e.g. "/forms/typed.xml") under the organization's folder. */
    public File copy(String resource, String path) throws IOException {
        File file = new File(org(), path);
        file.getParentFile().mkdirs();
        // getResourceAsStream returns null for an unknown resource, which makes Files.copy throw,
        // so a mistyped resource name fails the test at once.
        try (java.io.InputStream in = getClass().getResourceAsStream(resource)) {
            // REPLACE_EXISTING lets a test copy over a file that write() or another copy() made.
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Takes the server down, so that the app can't reach it, or brings it up again on its port. */
    public void setReachable(boolean reachable) throws IOException {
        if (reachable) {
            // Restarts on the remembered port so the URL the app already holds reaches the server
            // again; called before any setReachable(false), port is still 0 and a new free port is
            // chosen.
            server = FormsServer.start(port, data.getRoot());
        } else {
            port = server.port();
            server.stop();
        }
    }

    /** What the organization's administrator does in the console: approves the pending device. */
    public int approve(String deviceId) throws IOException {
        // Approval is a bare POST with no body; only the HTTP status is read and returned, for the
        // caller to check.
        HttpURLConnection approve = (HttpURLConnection) new URL(
                server.url() + "/admin/clients/" + deviceId + "/approve").openConnection();
        approve.setRequestMethod("POST");
        return approve.getResponseCode();
    }

    /** Joins the organization through the app's own tasks and the administrator's approval. */
    public void assign() throws IOException {
        // Sets the state the join request needs, with "Ann" and this rule's organization key,
        // before the request task is queued.
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, "Ann", null, ORG_KEY, null);
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new RequestAssignmentTask());
        AppDriver.runServices();
        // The device id the app sent in its request is the one that gets approved, and a status
        // other than 200 fails the test here.
        assertEquals(200, approve(FormsApplication.deviceId()));
        ServerConnector.queueTask(RuntimeEnvironment.getApplication(), new CheckAssignmentTask());
        AppDriver.runServices();
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        // Drops the activities that the state changes started, so a test begins from a clean list.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Launches the app from the launcher as Android would; returns the screen it lands on. */
    public static Activity launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the intent the launcher sends, so
        // BaseActivity takes its start-up path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity base = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
        // setup() runs the activity through create, start and resume before AppDriver.settle
        // follows it to the screen it lands on.
        return AppDriver.settle(base);
    }
}
