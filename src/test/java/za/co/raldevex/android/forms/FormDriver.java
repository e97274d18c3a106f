/*
 * Drives the form workflow through the UI in Robolectric tests. It stages form definitions and an
 * assignment on a ServerRule, launches the app, picks a form by title on the Forms tab, waits for
 * its questions and submits it. Views are found by their visible text, so a test follows the steps
 * a person takes. Every wait is bounded at 10 seconds and fails the test with an AssertionError. A
 * submission counts as done only when a file appears in the server's submissions folder, with
 * AppDriver running the upload services in between.
 */
package za.co.raldevex.android.forms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLooper;

import za.co.raldevex.android.forms.ui.FormCompletionActivity;
import za.co.raldevex.android.forms.ui.FormsListActivity;

/**
 * Opens synced forms from the Forms tab the way a person does, and finds question views on the
 * form screen by their labels.
 */
public final class FormDriver {

    private FormDriver() {
    }

    /**
     * Puts each form resource on the server as forms/1.xml, forms/2.xml, ..., assigns the device,
     * launches the app, lets the forms list sync and taps the first form's row; returns the open
     * form screen with its questions loaded.
     */
    public static FormCompletionActivity openForm(ServerRule server, String... formResources)
            throws IOException {
        for (int i = 0; i < formResources.length; i++) {
            // Numbering starts at 1 in argument order; three resources give forms/1.xml to
            // forms/3.xml.
            server.copy(formResources[i], "forms/" + (i + 1) + ".xml");
        }
        server.assign();
        Activity home = ServerRule.launch();
        assertTrue("the app did not land on the forms list: " + home, home instanceof FormsListActivity);
        // Only the first form is opened; the others are just made available on the server.
        return tapForm((FormsListActivity) home, titleOf(formResources[0]));
    }

    /** The html/head/title of a form definition resource. */
    public static String titleOf(String formResource) throws IOException {
        try (InputStream in = FormDriver.class.getResourceAsStream(formResource);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter reads the whole resource as one token. The first title element
            // wins, and its text can't contain '<'.
            Matcher m = Pattern.compile("<title>([^<]*)</title>").matcher(scanner.useDelimiter("\\A").next());
            assertTrue("no title in " + formResource, m.find());
            // Surrounding whitespace is trimmed before the title is compared with row text.
            return m.group(1).trim();
        }
    }

    /** Taps the enabled row with the title on the Forms tab; returns the form screen, loaded. */
    public static FormCompletionActivity tapForm(FormsListActivity home, String title) {
        ListView list = formsListView(home);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are checked too. The
            // built row is the one that gets clicked.
            View row = adapter.getView(i, null, list);
            TextView rowTitle = row.findViewById(R.id.FormListItemTitle);
            // contentEquals compares against the CharSequence directly, so styled row text still
            // matches.
            if (title.contentEquals(rowTitle.getText())) {
                assertTrue("the row of form '" + title + "' is not enabled", adapter.isEnabled(i));
                // performItemClick calls the list's item listener as a real tap does. The activity
                // it starts is only queued, and AppDriver then starts it.
                list.performItemClick(row, i, adapter.getItemId(i));
                Activity next = AppDriver.startNextActivity();
                assertTrue("tapping the form opened " + next, next instanceof FormCompletionActivity);
                return waitForQuestions((FormCompletionActivity) next);
            }
        }
        throw new AssertionError("no form '" + title + "' on the Forms tab");
    }

    /** The Forms tab's list on the home screen, after the store's updates have reached it. */
    public static ListView formsListView(FormsListActivity home) {
        // Idling first delivers pending store updates, so the adapter shows the latest sync.
        shadowOf(Looper.getMainLooper()).idle();
        // Selects the first tab, whose content view the cast below expects to be a ListView.
        home.getTabHost().setCurrentTab(0);
        ListView list = (ListView) home.getTabHost().getCurrentView();
        assertNotNull(list);
        return list;
    }

    /**
     * Waits, boundedly, until every question of the form screen has its view: larger forms load
     * them in a background task behind a progress dialog.
     */
    public static FormCompletionActivity waitForQuestions(FormCompletionActivity form) {
        ViewGroup questions = form.findViewById(R.id.FormCompletionQuestionsView);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // Ready only when no dialog shows and at least one question view exists, so a form
            // needs at least one question to load in time.
            if (AppDriver.shownDialog() == null && questions.getChildCount() > 0) {
                return form;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the form's questions did not load");
    }

    /** The question view (title, hint, validation error and answer views) whose label is shown. */
    public static View question(Activity form, String label) {
        ViewGroup questions = form.findViewById(R.id.FormCompletionQuestionsView);
        for (int i = 0; i < questions.getChildCount(); i++) {
            View view = questions.getChildAt(i);
            TextView title = view.findViewById(R.id.QuestionTitle);
            // Views without a QuestionTitle are skipped, and the first exact label match wins.
            if (title != null && label.contentEquals(title.getText())) {
                return view;
            }
        }
        throw new AssertionError("no question labelled '" + label + "'");
    }

    /** The first view of the type inside the view, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested before its children, so an outer view of the type wins over
        // any inside it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a button of the form screen (e.g. R.id.FormCompletionSubmitButton) and runs the looper. */
    public static void click(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps Submit and confirms, runs the upload until the server holds a submission; returns the
     * submission XML that the server received.
     */
    public static String submit(ServerRule server, FormCompletionActivity form) throws Exception {
        // Submit opens a confirmation AlertDialog, and its positive button starts the upload.
        click(form, R.id.FormCompletionSubmitButton);
        ((android.app.AlertDialog) AppDriver.shownDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The server writes received submissions as .xml files under submissions in its org()
        // folder.
        java.io.File dir = new java.io.File(server.org(), "submissions");
        long end = System.currentTimeMillis() + 10000;
        java.io.File[] xml;
        // listFiles gives null while the folder doesn't exist yet, so both null and empty mean
        // keep waiting.
        while ((xml = dir.listFiles((d, n) -> n.endsWith(".xml"))) == null || xml.length == 0) {
            assertTrue("no submission reached the server", System.currentTimeMillis() < end);
            // Each pass runs the queued services, which carry the upload.
            AppDriver.runServices();
            Thread.sleep(5);
        }
        // With several files, whichever one listFiles returns first is read.
        return new String(java.nio.file.Files.readAllBytes(xml[0].toPath()), StandardCharsets.UTF_8);
    }
}
