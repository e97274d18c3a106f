/*
 * Checks how the forms list mirrors the server's forms, resources and theme through Server Sync.
 * ServerRule serves files written into its organization folder and assigns the device, and
 * launch() opens FormsListActivity. rows() turns each list row into the text "title iconResId
 * description enabled" so that it can be compared with the expected rows built by rows(Object...).
 * runTasksThrough stops partway through a sync to see the in-between state, while sync() runs
 * every queued service. The helpers are package-visible because SyncPushMessageTest reuses rows().
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.ResourceStore;
import za.co.raldevex.android.forms.net.PullFormsListTask;
import za.co.raldevex.android.forms.net.ServerConnector;
import za.co.raldevex.android.forms.net.ServerTask;

/** Syncing forms, resources and the theme on the forms list. */
@RunWith(RobolectricTestRunner.class)
public class SyncFormsListTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theFormsListSyncsFormsResourcesAndThemeAndServerSyncPullsTheChanges() throws Exception {
        // The setup has a readable form, an unreadable form, a resource file named 7-fruit.csv
        // that the store knows as "fruit", two theme colours and a logo.
        server.copy("/sync/visit.xml", "forms/1.xml");
        server.write("forms/1.properties", "description=Site visit");
        server.copy("/sync/broken.xml", "forms/2.xml");
        server.copy("/sync/fruit.csv", "resources/7-fruit.csv");
        server.write("theme/colors.txt", "FF102030\nFFC0D0E0\n");
        server.copy("/sync/logo.png", "theme/logo.png");
        server.assign();

        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        // The unreadable form is listed with the error icon and a fixed message and is disabled,
        // while Visit takes its description from 1.properties.
        assertEquals(rows("Broken", R.drawable.form_list_error, "The form could not be read.", false,
                "Visit", R.drawable.form_list_ready, "Site visit", true), rows(home));
        assertEquals(2, fruitRows());
        // With two colours in colors.txt, the test expects the second one as the background; after
        // the change to a single colour, that colour is used.
        assertEquals(0xFFC0D0E0, background(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.FormsTabHostLogo).getVisibility());

        server.write("forms/1.properties", "description=Changed");
        assertTrue(new File(server.org(), "forms/2.xml").delete());
        server.copy("/sync/audit.xml", "forms/3.xml");
        server.write("theme/colors.txt", "FF405060\n");
        assertTrue(new File(server.org(), "theme/logo.png").delete());
        shadowOf(home).clickMenuItem(R.id.ServerSyncMenuItem);
        // Only the tasks up to and including the forms-list pull are run, so the rows show the
        // in-between state. Broken is gone, the new Audit form is downloading, and Visit is
        // downloading again because its properties changed.
        runTasksThrough(PullFormsListTask.class);
        assertEquals(rows("Audit", R.drawable.form_list_downloading, "Downloading…", false,
                "Visit", R.drawable.form_list_downloading, "Downloading…", false), rows(home));

        AppDriver.runServices();
        // Audit has no properties file, so its description is hidden and reads as null.
        assertEquals(rows("Audit", R.drawable.form_list_ready, null, true,
                "Visit", R.drawable.form_list_ready, "Changed", true), rows(home));
        assertEquals(0xFF405060, background(home));
        assertEquals(View.GONE, home.findViewById(R.id.FormsTabHostLogo).getVisibility());
    }

    @Test
    public void aFormWaitsForItsResourceWhichFollowsTheServerThroughChangesAndRemoval() throws Exception {
        server.copy("/sync/visit.xml", "forms/1.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        // A form whose resource is missing stays disabled with the icon for downloading resources.
        List<String> waiting = rows("Visit", R.drawable.form_list_downloading, "Downloading resources…", false);
        assertEquals(waiting, rows(home));

        server.copy("/sync/fruit.csv", "resources/7-fruit.csv");
        sync(home);
        assertEquals(rows("Visit", R.drawable.form_list_ready, null, true), rows(home));
        assertEquals(2, fruitRows());

        // The resource is rewritten with one data row, and the sync must replace the stored table
        // rather than keep the old rows.
        server.write("resources/7-fruit.csv", "name,colour\nPlum,purple\n");
        sync(home);
        assertEquals(1, fruitRows());

        assertTrue(new File(server.org(), "resources/7-fruit.csv").delete());
        sync(home);
        // Removing the file on the server removes the resource from the store, and the form goes
        // back to waiting.
        assertNull(ResourceStore.getInstance().getResource("fruit"));
        assertEquals(waiting, rows(home));
    }

    @Test
    public void aThemeRemovedOnTheServerBringsBackTheDefaultLook() throws Exception {
        server.write("theme/colors.txt", "FFC0D0E0\n");
        server.copy("/sync/logo.png", "theme/logo.png");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        assertEquals(0xFFC0D0E0, background(home));

        // The deletes run in order and stop at the first failure because of &&, and the folder can
        // only be deleted once both files are gone.
        assertTrue(new File(server.org(), "theme/colors.txt").delete() && new File(server.org(), "theme/logo.png").delete()
                && new File(server.org(), "theme").delete());
        sync(home);
        // Without a theme, the background falls back to the app's activity_background colour and
        // the logo is hidden.
        assertEquals(home.getResources().getColor(R.color.activity_background), background(home));
        assertEquals(View.GONE, home.findViewById(R.id.FormsTabHostLogo).getVisibility());
    }

    @Test
    public void aSyncThatTheServerRefusesForAnUnknownDeviceEndsInConflictWhichChecksAgain() throws Exception {
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        // A DELETE on /clients/<deviceId> makes the server forget this device, so the next sync is
        // refused.
        HttpURLConnection forget = (HttpURLConnection) new URL(server.url() + "/clients/" + FormsApplication.deviceId())
                .openConnection();
        forget.setRequestMethod("DELETE");
        assertEquals(200, forget.getResponseCode());

        shadowOf(home).clickMenuItem(R.id.ServerSyncMenuItem);
        runTasksThrough(PullFormsListTask.class);
        // The refused pull leaves the app in CONFLICT, and settling the screen checks the
        // assignment again and lands in NOT_ASSIGNED.
        assertEquals(ApplicationState.CONFLICT, FormsApplication.getState());
        assertTrue(AppDriver.settle(home) instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    private static void sync(FormsListActivity home) {
        shadowOf(home).clickMenuItem(R.id.ServerSyncMenuItem);
        AppDriver.runServices();
    }

    /**
     * Row count of the fruit table; when the resource is missing, getResource gives null, so this
     * call can only be made while it is stored.
     */
    private static int fruitRows() {
        return ResourceStore.getInstance().getResource("fruit").getReferenceData().getTable("fruit").getRowCount();
    }

    /** Runs the app's queued server tasks one by one, up to and including the first of the type. */
    static void runTasksThrough(Class<? extends ServerTask> type) {
        // Each pass idles the main looper so that the next service start is queued, reads the task
        // carried in the intent, and runs ServerConnector on that intent. The loop has no other
        // exit, so a task of the given type must be queued.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ServerTask task = intent.getParcelableExtra("za.co.raldevex.android.forms.ServerConnector.queueTask");
            Robolectric.buildIntentService(ServerConnector.class, intent).create().handleIntent().destroy();
            if (type.isInstance(task)) {
                // A final idle delivers the results that the task posted back to the main thread
                // before the caller reads the screen.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** Each row of the Forms tab as title, icon resource, description (null when hidden), enabled. */
    static List<String> rows(FormsListActivity home) {
        ListView list = FormDriver.formsListView(home);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so nothing is reused from an
            // earlier row.
            View row = adapter.getView(i, null, list);
            TextView subtitle = row.findViewById(R.id.FormListItemSubtitle);
            // For example, the unreadable form gives "Broken <form_list_error id> The form could
            // not be read. false".
            rows.add(((TextView) row.findViewById(R.id.FormListItemTitle)).getText() + " "
                    + shadowOf(((ImageView) row.findViewById(R.id.FormListItemIcon)).getDrawable()).getCreatedFromResId()
                    + " " + (subtitle.getVisibility() == View.VISIBLE ? subtitle.getText() : null)
                    + " " + adapter.isEnabled(i));
        }
        return rows;
    }

    static List<String> rows(Object... values) {
        List<String> rows = new ArrayList<>();
        // The values are taken four at a time, so the count must be a multiple of four; otherwise
        // values[i + 3] is out of bounds.
        for (int i = 0; i < values.length; i += 4) {
            rows.add(values[i] + " " + values[i + 1] + " " + values[i + 2] + " " + values[i + 3]);
        }
        return rows;
    }

    static int background(FormsListActivity home) {
        // The container's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) home.findViewById(R.id.FormsTabhostContainerView).getBackground()).getColor();
    }
}
