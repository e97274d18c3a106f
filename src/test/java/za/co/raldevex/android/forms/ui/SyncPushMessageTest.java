/*
 * Checks push messages delivered as GCM broadcasts, and the GCM registration. A push with text
 * posts a notification that opens BaseActivity and makes the forms list sync a form added on the
 * server. A push without text posts nothing, but a screen that is waiting for approval checks its
 * assignment and moves on to the forms list. The last test serves requests from a local HttpServer
 * that records the registration header. It shows that the app registers only when a Play services
 * package is installed, keeps the same id across launches, and sends that id with every request.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.net.GCMRegistration;

/** Push messages through GCMReceiver, and the GCM registration. */
@RunWith(RobolectricTestRunner.class)
public class SyncPushMessageTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushMessageShowsANotificationThatOpensTheAppAndSyncsTheFormsList() throws Exception {
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        // The form is added after launch, so only the sync started by the push can bring it into
        // the list.
        server.copy("/sync/audit.xml", "forms/3.xml");

        push("New forms are ready");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New forms are ready", shadowOf(shown.get(0)).getContentText().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(BaseActivity.class.getName(), opens.getComponent().getClassName());

        // The push only queues the sync; running the services performs it.
        AppDriver.runServices();
        assertEquals(SyncFormsListTest.rows("Audit", R.drawable.form_list_ready, null, true),
                SyncFormsListTest.rows(home));
    }

    @Test
    public void aPushWithoutTextNotifiesNobodyButMakesThePendingScreenCheckItsAssignment() throws Exception {
        Activity pending = JoinSteps.requestToJoin("Ann", ServerRule.ORG_KEY);
        assertTrue(pending instanceof AssignmentPendingActivity);
        // Approval on the server alone does not move the pending screen; the empty push must make
        // it check.
        assertEquals(200, server.approve(FormsApplication.deviceId()));

        push(null);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(AppDriver.settle(pending) instanceof FormsListActivity);
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
    }

    @Test
    public void withPlayServicesTheAppRegistersOnceAndEveryRequestCarriesTheRegistrationId() throws Exception {
        // The HttpServer handler runs on the server's own threads while the test reads the list,
        // hence the synchronized list.
        List<String> headers = Collections.synchronizedList(new ArrayList<>());
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            String id = exchange.getRequestHeaders().getFirst("X-DeviceMagic-Android-GCM-Registration-ID");
            headers.add(id == null ? "none" : id);
            // Every request gets a 404 with no body, since -1 means no response body, so only the
            // header is of interest.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        recorder.start();
        try {
            FormsApplication.setServerUrl("http://127.0.0.1:" + recorder.getAddress().getPort());
            shadowOf(app).clearNextStartedActivities();
            ServerRule.launch();
            // Without Play services the app does not register, and every request carries no
            // header, which is recorded as "none".
            assertFalse(GCMRegistration.isRegistered(app));
            assertFalse(headers.isEmpty());
            assertEquals(Collections.nCopies(headers.size(), "none"), headers);

            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            // Installing a package named com.google.android.gms makes Play services appear present
            // to the app.
            shadowOf(app.getPackageManager()).installPackage(playServices);
            ServerRule.launch();
            String id = GCMRegistration.getRegistrationID(app);
            assertNotNull(id);
            // A third launch must keep the id from the second, and every request made after that
            // must carry it.
            int before = headers.size();
            ServerRule.launch();
            assertEquals(id, GCMRegistration.getRegistrationID(app));
            List<String> later = headers.subList(before, headers.size());
            assertFalse(later.isEmpty());
            assertEquals(Collections.nCopies(later.size(), id), later);
        } finally {
            // The recorder is stopped without delay, even when an assertion fails.
            recorder.stop(0);
        }
    }

    /** What Google Play services hands the app for a GCM data message: the app's package is its category. */
    private void push(String message) {
        // The package is also added as a category because GCM data broadcasts carry the app's
        // package that way.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName());
        if (message != null) {
            intent.putExtra("message", message);
        }
        app.sendBroadcast(intent);
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
