/*
 * Tests a resource question's View button and speech input on text questions. The resource tests
 * serve a PDF, mount external storage and wait until ResourceStore exposes a public copy of it.
 * They then register a viewer for that file's URI and type with the package manager, and check
 * which intent starts or which toast appears. The speech tests reset a cached static flag before
 * opening the form and may register a recogniser activity first. They replay the recogniser's
 * reply through receiveResult, so the form handles it as a real result.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;

/** A resource question's View button, and speech input on text questions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceResourceSpeechTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void viewOpensTheDownloadedResourceInAViewerAndOtherwiseToasts() throws Exception {
        // Served under resources so that the form downloads it as the leaflet resource.
        server.write("resources/3-leaflet.pdf", "%PDF-1.4 leaflet");
        // Storage is mounted so the store can write the public copy that the viewer is pointed at.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FormCompletionActivity form = FormDriver.openForm(server, DeviceBarcodeTest.FORM);
        SendSteps.waitFor(() -> {
            Resource leaflet = ResourceStore.getInstance().getResource("leaflet");
            return leaflet != null && leaflet.getPubliclyAccessibleContent().exists();
        });
        File copy = ResourceStore.getInstance().getResource("leaflet").getPubliclyAccessibleContent();
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException instead of being recorded, so the viewer registered below
        // decides the outcome.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdf";
        viewer.activityInfo.name = "org.example.pdf.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy), "application/pdf"), viewer);

        // View starts ACTION_VIEW with the public file's URI and the PDF type, and the public copy
        // holds exactly the bytes served.
        click(form, "Leaflet", R.id.ResourceAnswerViewButton);
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(copy), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals("%PDF-1.4 leaflet", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Nothing was served for Brochure, so its View starts no activity and shows the
        // not-available toast.
        click(form, "Brochure", R.id.ResourceAnswerViewButton);
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(string(R.string.resource_question_not_available_toast), ShadowToast.getTextOfLatestToast());

        // With the viewer removed the same tap no longer resolves, giving the no-viewer toast,
        // which makes two toasts in all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy), "application/pdf"), "org.example.pdf");
        click(form, "Leaflet", R.id.ResourceAnswerViewButton);
        assertEquals(string(R.string.resource_question_no_viewer_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void rightAfterASyncTheFirstTapOnViewOpensTheResource() throws Exception {
        server.write("resources/3-leaflet.pdf", "%PDF-1.4 leaflet");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FormCompletionActivity form = FormDriver.openForm(server, DeviceBarcodeTest.FORM);
        // Builds the expected public path from the content file's name before the copy exists;
        // waiting only until the copy appears checks that the first tap then opens it without a
        // further wait.
        File copy = new File(Utils.getDeviceMagicExternalStorageDirectory(),
                ResourceStore.getInstance().getResource("leaflet").getContent().getName());
        SendSteps.waitFor(copy::exists); // the moment a person takes to tap View
        click(form, "Leaflet", R.id.ResourceAnswerViewButton);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(copy), shadowOf(form).getNextStartedActivity().getData());
    }

    @Test
    public void theRecognisersResultIsAddedToTheTextAndSent() throws Exception {
        FormCompletionActivity form = openWithRecogniser();
        EditText notes = FormDriver.question(form, "Notes").findViewById(R.id.TextAnswer);
        // The recognised text is appended to what is already there: "Gate " plus the first match
        // "locked" gives "Gate locked", and the second match "lock" is not used.
        notes.setText("Gate ");
        speak(form, "Notes", Activity.RESULT_OK, "locked", "lock");
        assertEquals("Gate locked", notes.getText().toString());

        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<notes>Gate locked</notes>"));
    }

    @Test
    public void noMatchToastsACancelChangesNothingAndNumbersOfferNoSpeech() throws Exception {
        FormCompletionActivity form = openWithRecogniser();
        EditText notes = FormDriver.question(form, "Notes").findViewById(R.id.TextAnswer);
        notes.setText("Gate");
        // RESULT_OK with no matches keeps the text and toasts a failure. RESULT_CANCELED changes
        // nothing and adds no toast, so the count stays at 1.
        speak(form, "Notes", Activity.RESULT_OK);
        assertEquals("Gate", notes.getText().toString());
        assertEquals(string(R.string.voice_recognition_failed), ShadowToast.getTextOfLatestToast());

        speak(form, "Notes", Activity.RESULT_CANCELED, "ignored");
        assertEquals("Gate", notes.getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
        // Count shows no speech button, unlike Notes, even though a recogniser is registered.
        assertEquals(View.GONE, FormDriver.question(form, "Count").findViewById(R.id.SpeechButton).getVisibility());
    }

    @Test
    public void withoutARecogniserNoSpeechButtonShows() throws Exception {
        // Only the cached flag is reset and no recogniser is registered, so the form finds none
        // when it checks again.
        forgetSpeechSupport();
        FormCompletionActivity form = FormDriver.openForm(server, DeviceBarcodeTest.FORM);
        assertEquals(View.GONE, FormDriver.question(form, "Notes").findViewById(R.id.SpeechButton).getVisibility());
    }

    /** Opens the form on a device that has a speech recogniser, in a fresh app process. */
    private FormCompletionActivity openWithRecogniser() throws Exception {
        // The cached flag is cleared first so that the recogniser registered below is seen when
        // the form builds its questions.
        forgetSpeechSupport();
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new android.content.pm.ActivityInfo();
        recogniser.activityInfo.packageName = "org.example.speech";
        recogniser.activityInfo.name = "org.example.speech.Listen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        return FormDriver.openForm(server, DeviceBarcodeTest.FORM);
    }

    /** Taps the question's speech button; the recogniser answers with the result and matches. */
    private static void speak(FormCompletionActivity form, String label, int result, String... matches) {
        click(form, label, R.id.SpeechButton);
        // The launch must ask for speech with the question's label as its prompt. The reply
        // carries EXTRA_RESULTS only when matches were given, so an empty call tests a reply
        // without results.
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals(label, asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        Intent data = new Intent();
        if (matches.length > 0) {
            data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
        }
        shadowOf(form).receiveResult(asked, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app asks once a process whether a recogniser is installed; each test is a new process. */
    private static void forgetSpeechSupport() throws ClassNotFoundException {
        // Sets the static deviceSupportsSpeechRecognition field of TextQuestionControllerBase back
        // to null by reflection, so the next check queries the package manager again. Renaming
        // that class or field breaks this only at run time.
        ReflectionHelpers.setStaticField(Class.forName("za.co.raldevex.android.forms.controllers.TextQuestionControllerBase"),
                "deviceSupportsSpeechRecognition", null);
    }

    private static void click(Activity form, String label, int id) {
        FormDriver.question(form, label).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
