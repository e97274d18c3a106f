/*
 * Drives forms through Submit against the local ServerRule server and checks what arrives there. A
 * missing required answer stops the submit with an inline error. A valid submission is uploaded as
 * an instance XML whose elements follow the form model. A oneshot form with a submission_url posts
 * to that path, writes a notice and drops off the list, and stays off after a restart. Markup,
 * accents and an attached image come through intact. uploadQueue is shared with the draft tests,
 * which wait on it as these tests do.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.files;
import static za.co.raldevex.android.forms.ui.SendSteps.pressPositive;
import static za.co.raldevex.android.forms.ui.SendSteps.read;
import static za.co.raldevex.android.forms.ui.SendSteps.submit;
import static za.co.raldevex.android.forms.ui.SendSteps.type;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;

@RunWith(RobolectricTestRunner.class)
public class SendSubmitTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void submitConfirmsValidatesAndUploadsEveryAnswerUnderTheModelsNames() throws Exception {
        server.copy("/send/visit.xml", "forms/1.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        FormCompletionActivity form = FormDriver.tapForm(home, "Site Visit");
        // Only Count is filled, so the required Site question is still empty.
        type(form, "Count", "12");

        FormDriver.click(form, R.id.FormCompletionSubmitButton);
        assertEquals(form.getString(R.string.form_completion_submit_confirm_title),
                shadowOf((AlertDialog) AppDriver.shownDialog()).getTitle().toString());
        // Confirming the submit runs validation, and the validation error dialog appears instead
        // of an upload.
        pressPositive();
        assertEquals(form.getString(R.string.form_completion_validation_error_title),
                shadowOf((AlertDialog) AppDriver.shownDialog()).getTitle().toString());
        // The error is also shown inline under the Site question, with the required-answer
        // message.
        TextView error = FormDriver.question(form, "Site").findViewById(R.id.QuestionValidationError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(form.getString(R.string.form_completion_required_answer_error), error.getText().toString());
        // Dismissing the error leaves the form open, and no file reaches the server.
        SendSteps.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        assertEquals(0, files(new File(server.org(), "submissions"), ".xml").length);

        type(form, "Site", "North Dam");
        type(form, "Notes", "wet\nmuddy");
        // Giving Site an answer hides the inline error again.
        waitFor(() -> error.getVisibility() == View.GONE);
        FormDriver.click(form, R.id.FormCompletionSubmitButton);
        pressPositive();
        File dir = new File(server.org(), "submissions");
        // Success means the form closed, exactly one file is on the server, and the upload queue
        // is empty.
        waitFor(() -> form.isFinishing() && files(dir, ".xml").length == 1 && uploadQueue().isEmpty());

        String xml = read(files(dir, ".xml")[0]);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getLocalName and getNamespaceURI report real values. The "*" in
        // getElementsByTagNameNS matches elements in any namespace.
        factory.setNamespaceAware(true);
        Element instance = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("instance", instance.getLocalName());
        assertEquals("http://example.org/send/visit", instance.getNamespaceURI());
        // The uploaded file is named after the instance's submissionIdentifier attribute with
        // ".xml" added.
        assertEquals(files(dir, ".xml")[0].getName(), instance.getAttribute("submissionIdentifier") + ".xml");
        Element visit = (Element) instance.getElementsByTagNameNS("*", "visit").item(0);
        assertNotNull(xml, visit);
        assertEquals("North Dam", visit.getElementsByTagNameNS("*", "site").item(0).getTextContent());
        assertEquals("12", visit.getElementsByTagNameNS("*", "count").item(0).getTextContent());
        // The newline typed into Notes must survive upload and parsing.
        assertEquals("wet\nmuddy", visit.getElementsByTagNameNS("*", "notes").item(0).getTextContent());
    }

    @Test
    public void oneshotFormWithCustomUrlSendsThereNotifiesTheServerAndLeavesTheList() throws Exception {
        server.copy("/send/survey.xml", "forms/1.xml");
        // The properties make form 1 a oneshot form and give it a submission path that contains
        // the organisation key.
        server.write("forms/1.properties", "is_oneshot=true\nsubmission_url=/custom/" + ServerRule.ORG_KEY + "/surveys\n");
        server.copy("/send/visit.xml", "forms/2.xml");
        server.assign();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        FormCompletionActivity form = FormDriver.tapForm(home, "Survey");
        type(form, "Answer", "yes");
        FormDriver.click(form, R.id.FormCompletionSubmitButton);
        pressPositive();

        File custom = new File(server.org(), "custom");
        waitFor(() -> files(custom, ".xml").length == 1 && uploadQueue().isEmpty());
        String xml = read(files(custom, ".xml")[0]);
        // (?s) lets '.' match line breaks, and [^>]* allows attributes on the answer element.
        assertTrue(xml, xml.matches("(?s).*<answer[^>]*>yes</answer>.*"));
        // Nothing goes to the default submissions folder when a custom URL is set.
        assertEquals(0, files(new File(server.org(), "submissions"), ".xml").length);
        // The notice line holds the form's namespace, a tab, and the full custom URL built from
        // the server's address.
        String notice = read(new File(server.org(), "custom_submissions.log"));
        assertTrue(notice, notice.contains("http://example.org/send/survey\t" + server.url()
                + "/custom/" + ServerRule.ORG_KEY + "/surveys"));

        // After sending, the oneshot Survey leaves the list and only Site Visit is left.
        ListAdapter forms = FormDriver.formsListView(home).getAdapter();
        assertEquals(1, forms.getCount());
        assertEquals("Site Visit", ((TextView) forms.getView(0, null, null)
                .findViewById(R.id.FormListItemTitle)).getText().toString());
    }

    @Test
    public void aSentOneshotFormIsNotListedAgainAfterTheAppStartsAgain() throws Exception {
        server.copy("/send/visit.xml", "forms/1.xml");
        server.write("forms/1.properties", "is_oneshot=true\n");
        server.copy("/send/survey.xml", "forms/2.xml");
        server.assign();
        FormCompletionActivity form = FormDriver.tapForm((FormsListActivity) ServerRule.launch(), "Site Visit");
        type(form, "Site", "North Dam");
        submit(form);
        File dir = new File(server.org(), "submissions");
        waitFor(() -> files(dir, ".xml").length == 1 && uploadQueue().isEmpty());

        // The restart clears in-memory state, so the form must stay off the list because of stored
        // state.
        SendAutosaveTest.restartApp();
        FormsListActivity home = (FormsListActivity) ServerRule.launch();
        assertEquals(SyncFormsListTest.rows("Survey", R.drawable.form_list_ready, null, true),
                SyncFormsListTest.rows(home));
    }

    /**
     * The store's upload queue is copied into a fresh Vector, and an empty result means every
     * upload has finished.
     */
    static Vector<Submission> uploadQueue() {
        Vector<Submission> queue = new Vector<>();
        FormStore.getInstance().mirrorUploadQueue(queue, null);
        return queue;
    }

    @Test
    public void markupAndAccentsSurviveAndACustomUrlGetsTheImageInline() throws Exception {
        server.write("forms/1.properties", "submission_url=/custom/" + ServerRule.ORG_KEY + "/logs\n");
        FormCompletionActivity form = FormDriver.openForm(server, "/send/photo.xml");
        // The site text holds the XML special characters <, &, " and ' along with an accented
        // letter, and it must come back exactly as typed.
        String site = "Café <b> & \"x\" 'y'";
        type(form, "Site", site);
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            // Each byte is i × 7 cut to eight bits, so the values wrap. For example, i = 40 gives
            // 280, which becomes 24.
            image[i] = (byte) (i * 7);
        }
        // The picked image is a temporary file outside the app's storage, handed to the photo
        // answer the way a chosen file would be.
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), image);
        ((ExternalFileAnswer) FormStore.getInstance().getActiveSubmission().getAnswer("/log/photo"))
                .setAnswer(RuntimeEnvironment.getApplication(), picked);
        submit(form);

        File custom = new File(server.org(), "custom");
        waitFor(() -> files(custom, ".xml").length == 1 && SendSubmitTest.uploadQueue().isEmpty());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document xml = factory.newDocumentBuilder().parse(files(custom, ".xml")[0]);
        assertEquals(site, xml.getElementsByTagNameNS("*", "site").item(0).getTextContent());
        String photo = xml.getElementsByTagNameNS("*", "photo").item(0).getTextContent();
        // With a custom URL, the photo is sent inline as Base64 text in the photo element, and
        // decoding it must give back the original 300 bytes.
        assertArrayEquals(image, Base64.decode(photo, Base64.DEFAULT));
    }
}
