/*
 * Test-side driver that advances a Robolectric app the way the Android runtime would. It idles the
 * main looper, runs queued ServerConnector intents synchronously and launches the activities the
 * app asked for. runServices and settle are the main loops, and both first wait for the form
 * store. freshStart resets static state between tests. Every wait is bounded by a round count or a
 * 10-second deadline, so a stuck app can't hang a test.
 */
package za.co.raldevex.android.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.GarbageCollector;
import za.co.raldevex.android.forms.net.ServerConnector;

/**
 * Robolectric's host part for tests and the launch example: Robolectric runs no started service
 * and no started activity by itself, so this runs what the app started, as Android would.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper and every ServerConnector task that the app queued, until both are quiet. */
    public static void runServices() {
        waitForFormStore();
        Application app = RuntimeEnvironment.getApplication();
        // Capped at 500 rounds, so an app that keeps starting services can't loop forever. At the
        // cap the method returns quietly, with intents still queued.
        for (int round = 0; round < 500; round++) {
            // Idling first lets looper work queue further services before the next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Intents for any other service are taken off the queue and dropped, not run.
            if (intent.getComponent() != null
                    && ServerConnector.class.getName().equals(intent.getComponent().getClassName())) {
                // Each intent gets its own service instance, which is created, run and destroyed.
                IntentServiceController<ServerConnector> service =
                        Robolectric.buildIntentService(ServerConnector.class, intent).create();
                service.handleIntent();
                service.destroy();
            }
        }
    }

    /** The form store loads on a pool thread when the app starts; waits until it has loaded. */
    public static void waitForFormStore() {
        long end = System.currentTimeMillis() + 10000;
        // Returns after 10 seconds even if the store is still loading, with no sign that it timed
        // out.
        while (FormStore.getInstance().isLoading() && System.currentTimeMillis() < end) {
            // Runs any main-thread work posted while loading, so it isn't left queued.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric gives each test a new application but keeps the classes' statics: this drops
     * the form that an earlier test left open and the auto-saver's hold on the earlier
     * application's preferences and the FileProvider's paths under the earlier application's files
     * directory, and waits until a garbage collection that one started has ended.
     */
    public static void freshStart() throws Exception {
        waitForFormStore();
        FormStore.getInstance().clearActiveSubmission();
        // Looked up by name and set through reflection. Setting the static to null lets the
        // auto-saver bind to the current application next time.
        Field store = Class.forName("za.co.raldevex.android.forms.data.SubmissionAutoSaver").getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Field collecting = GarbageCollector.class.getDeclaredField("runningInstance");
        collecting.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the static runningInstance to clear. A collection still
        // running after that is left running.
        while (collecting.get(null) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Starts the activity that the app last asked for, if any, and makes it visible; returns it, or
     * null when the app asked for none.
     */
    public static Activity startNextActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent without a component (an implicit one) has already been taken off the queue and
        // is dropped here.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start, postCreate and resume, and makes the window visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs services and follows the activities that the app starts until it starts no more;
     * returns the last activity started, or the given one when none was.
     */
    public static Activity settle(Activity current) {
        // At most 20 hops, so two activities that keep starting each other still end the loop.
        for (int round = 0; round < 20; round++) {
            runServices();
            Activity next = startNextActivity();
            if (next == null) {
                return current;
            }
            current = next;
        }
        return current;
    }

    /** The dialog that shows on top, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recently created dialog is checked. If it was dismissed, the result is
        // null even when an older dialog still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
