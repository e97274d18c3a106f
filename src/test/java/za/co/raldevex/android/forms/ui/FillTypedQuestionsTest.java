/*
 * Drives the form-completion screen under Robolectric against a local test server. The tests open
 * forms, type into question views and work the date and time pickers, then read back what the
 * active submission in FormStore holds. Questions are found by their visible label through
 * FormDriver, so a question whose label grows with an answer must be looked up by its new text.
 * Every click that posts work to the main looper is followed by idle() or waitForValidation()
 * before views or answers are checked, because Robolectric runs those posts only when the looper
 * is drained.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.type;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;

/** Jobs 1 and 2 of issue 6: opening a form from the forms list and answering its typed questions. */
@RunWith(RobolectricTestRunner.class)
public class FillTypedQuestionsTest {

    /**
     * Gives each test its server; FormDriver.openForm reads form definitions from it and copy
     * places extra resources on it.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /** The form store outlives each test's application here; an open form must not carry over. */
    private FormCompletionActivity openTyped() throws Exception {
        // The Colour question's lookup reads this CSV, so it has to be on the server before the
        // form is opened.
        server.copy("/fill/fruit.csv", "resources/7-fruit.csv");
        return FormDriver.openForm(server, "/fill/typed.xml");
    }

    @Test
    public void openingAFormShowsLabelsHintsAndDynamicLabelsAndHints() throws Exception {
        FormCompletionActivity form = openTyped();
        assertEquals("Typed", form.getTitle().toString());
        assertEquals("Your full name", text(FormDriver.question(form, "Name"), R.id.QuestionDescription));
        View age = FormDriver.question(form, "Age");
        // Before Name has an answer, the Age hint shows only its fixed text and the Greet question
        // is found under its bare label.
        assertEquals("Was", text(age, R.id.QuestionDescription));
        FormDriver.question(form, "Greet");

        type(form, "Name", "Kiwi");
        // The same view object fetched before typing now shows the extended hint, so the hint is
        // refreshed in place; Greet is from now on only found under the label that includes the
        // typed name.
        assertEquals("Was Kiwi", text(age, R.id.QuestionDescription));
        FormDriver.question(form, "Greet Kiwi");
    }

    @Test
    public void aFormWithManyQuestionsLoadsBehindItsProgressDialog() throws Exception {
        FormCompletionActivity form = FormDriver.openForm(server, "/fill/many.xml");
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among every dialog shown so far, skipping any other dialog
        // kinds in the same list.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                progress = (ProgressDialog) d;
            }
        }
        assertNotNull("no progress dialog", progress);
        // By the time openForm returns, loading has finished and the dialog is already dismissed.
        assertFalse(progress.isShowing());
        // The progress maximum is the question count: 26 questions give a max of 26 and 26 child
        // views in the questions container, and the last of them is reachable by its label.
        assertEquals(26, progress.getMax());
        assertEquals(26, ((android.view.ViewGroup) form.findViewById(R.id.FormCompletionQuestionsView)).getChildCount());
        FormDriver.question(form, "Question 26");
    }

    @Test
    public void typedQuestionsTakeTheirAnswersThroughTheirViewsAndPickers() throws Exception {
        FormCompletionActivity form = openTyped();
        // Each answer is entered through the question's own view, so the checks at the end also
        // prove the widgets copy their text into the submission.
        type(form, "Name", "Kiwi");
        type(form, "Notes", "line one\nline two");
        // Only the multi-line flag is tested through a mask, so other flags on the Notes field do
        // not affect this check.
        assertTrue((edit(form, "Notes").getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        type(form, "Age", "42");
        type(form, "Price", "2.5");
        type(form, "Email", "ann@example.org");
        type(form, "PIN", "1234");
        // Exact equality, so the PIN field carries the password variation of the text class and no
        // extra flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit(form, "PIN").getInputType());
        type(form, "Phone", "+27 21 555 0100");
        View agree = FormDriver.question(form, "Agree");
        // The boolean question answers through its No button; idle drains the looper before the
        // next question is used.
        agree.findViewById(R.id.BooleanAnswerNo).performClick();
        idle();

        FormDriver.question(form, "Day").findViewById(R.id.DateAnswerButton).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) AppDriver.shownDialog();
        // DatePicker months are zero-based, so month 1 here is the second month and shows up as 02
        // in the saved answer checked below.
        datePicker.updateDate(2024, 1, 29);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        FormDriver.question(form, "At").findViewById(R.id.TimeAnswerButton).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) AppDriver.shownDialog();
        // The picker sets only hour and minute, here 7 and 45.
        timePicker.updateTime(7, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View when = FormDriver.question(form, "When");
        when.findViewById(R.id.DateAnswerButton).performClick();
        datePicker = (DatePickerDialog) AppDriver.shownDialog();
        // Month 11 is the twelfth month, saved as 12.
        datePicker.updateDate(2025, 11, 31);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The combined question keeps both buttons in one view; the date is set first and the time
        // second, and the saved value joins them with a T.
        when.findViewById(R.id.TimeAnswerButton).performClick();
        timePicker = (TimePickerDialog) AppDriver.shownDialog();
        timePicker.updateTime(23, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Read only after every picker has been confirmed and the looper drained, so all answers
        // above have reached the submission.
        Submission submission = FormStore.getInstance().getActiveSubmission();
        assertEquals("Kiwi", answer(submission, "name"));
        assertEquals("line one\nline two", answer(submission, "notes"));
        assertEquals("42", answer(submission, "age"));
        // Price is compared as a number, so the test does not depend on how the saved decimal is
        // written.
        assertEquals(2.5, Double.parseDouble(answer(submission, "price")), 0);
        assertEquals("ann@example.org", answer(submission, "email"));
        assertEquals("1234", answer(submission, "pin"));
        assertEquals("+27 21 555 0100", answer(submission, "phone"));
        // The No button is saved as the text false.
        assertEquals("false", answer(submission, "agree"));
        assertEquals("2024-02-29", answer(submission, "day"));
        // Seconds are not set by the picker, so only the hour and minute prefix is checked; the
        // actual value is passed as the failure message.
        assertTrue(answer(submission, "at"), answer(submission, "at").startsWith("07:45:"));
        assertTrue(answer(submission, "when"), answer(submission, "when").startsWith("2025-12-31T23:05:"));
        // Once a date is picked, the date button text no longer shows the empty-date placeholder.
        assertFalse(((TextView) FormDriver.question(form, "Day").findViewById(R.id.DateAnswerButton)).getText()
                .toString().equals(form.getString(R.string.date_answer_empty)));
    }

    @Test
    public void submittingShowsRequiredConstraintAndEmailErrorsUntilTheyAreMended() throws Exception {
        FormCompletionActivity form = openTyped();
        type(form, "Email", "not an address");
        submit(form);
        // Submitting with Name empty and a malformed email ends in the validation-failed alert
        // instead of a sent form.
        AlertDialog failed = (AlertDialog) AppDriver.shownDialog();
        assertNotNull(failed);
        assertEquals(form.getString(R.string.form_completion_validation_error_message),
                shadowOf(failed).getMessage().toString());
        assertEquals(form.getString(R.string.form_completion_required_answer_error), error(form, "Name"));
        assertEquals(form.getString(R.string.form_completion_invalid_email_address_error), error(form, "Email"));
        // Age is optional and left empty, so its constraint does not apply yet.
        assertNull(error(form, "Age"));
        // The negative button closes the alert and leaves the form open for corrections.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        type(form, "Age", "12");
        // Errors raised while typing show only after the looper clock moves on, so the test
        // advances it before checking.
        waitForValidation();
        // An Age of 12 fails the constraint, and the error shows the form's own message text.
        assertEquals("Must be an adult", error(form, "Age"));

        type(form, "Name", "Kiwi");
        // An Age of 18 clears the constraint error that 12 raised.
        type(form, "Age", "18");
        type(form, "Email", "ann@example.org");
        waitForValidation();
        assertNull(error(form, "Name"));
        assertNull(error(form, "Age"));
        assertNull(error(form, "Email"));
        // The submission's own validate() agrees with the views: no errors shown and the whole
        // answer set passes.
        assertTrue(FormStore.getInstance().getActiveSubmission().validate());
    }

    @Test
    public void relevanceCalculationsLookupAndStampsFollowTheAnswers() throws Exception {
        // Location permissions plus an enabled GPS provider let the stamped question capture a
        // geostamp later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FormCompletionActivity form = openTyped();
        View greeting = FormDriver.question(form, "Greet");
        // Greet is hidden until its relevance condition holds.
        assertEquals(View.GONE, greeting.getVisibility());

        type(form, "Name", "Kiwi");
        // The first Kiwi row of the CSV resource gives the colour.
        assertEquals("green", edit(form, "Colour").getText().toString());
        // Colour is filled from the lookup and its field is disabled.
        assertFalse(edit(form, "Colour").isEnabled());
        type(form, "Age", "20");
        type(form, "Price", "1.5");
        // Total is worked from Age and Price: 20 × 1.5 = 30.0, compared as a number.
        assertEquals(30.0, Double.parseDouble(edit(form, "Total").getText().toString()), 0);

        // Checking Yes makes the greeting relevant; its label now includes the typed name, so it
        // is found under that label.
        FormDriver.question(form, "Agree").findViewById(R.id.BooleanAnswerYes).performClick();
        idle();
        greeting = FormDriver.question(form, "Greet Kiwi");
        assertEquals(View.VISIBLE, greeting.getVisibility());
        // The greeting's default text is built from the typed name.
        assertEquals("Hello Kiwi", FormDriver.find(greeting, EditText.class).getText().toString());
        type(form, "Greet Kiwi", "Hi");
        CheckBox yes = FormDriver.question(form, "Agree").findViewById(R.id.BooleanAnswerYes);
        // A second click on Yes unchecks it, which makes the greeting irrelevant again.
        yes.performClick();
        idle();
        assertEquals(View.GONE, FormDriver.question(form, "Greet Kiwi").getVisibility());
        Submission submission = FormStore.getInstance().getActiveSubmission();
        // The text typed into the greeting is dropped once the question is hidden, so no answer is
        // saved for it.
        assertNull(answer(submission, "greeting"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.92);
        fix.setLongitude(18.42);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered through the shadow location manager and the looper drained, so the
        // app has it before Stamped is answered.
        shadowOf(locations).simulateLocation(fix);
        idle();
        // The stamp format keeps only whole seconds, so the lower bound is moved back one second;
        // otherwise a stamp cut from 12.900 s to 12 s would fall before a bound taken at 12.500 s.
        Date before = new Date(System.currentTimeMillis() - 1000);
        // No attributes exist until the question is answered.
        assertNull(submission.getAnswer("/typed/stamped").getAttributes());
        type(form, "Stamped", "now");
        String stamp = submission.getAnswer("/typed/stamped").getAttributes().get("timestamp");
        assertNotNull(stamp);
        Date stamped = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(stamp);
        // The stamp must fall no earlier than the bound and within one minute after it.
        assertTrue(stamp, !stamped.before(before) && stamped.getTime() - before.getTime() < Duration.ofMinutes(1).toMillis());
        // The geostamp carries the simulated fix's latitude to within 1e-9.
        assertEquals(-33.92, submission.getAnswer("/typed/stamped").getGeostamp().getLatitude(), 1e-9);
        // Only the stamped question gets attributes; Name, answered earlier, still has none.
        assertNull(submission.getAnswer("/typed/name").getAttributes());
    }

    /**
     * Answers are addressed by their path under /typed; the savable form is the text checked in
     * these tests, and null for an answer that is not kept, as the greeting check relies on.
     */
    private static String answer(Submission submission, String name) throws Exception {
        return submission.getAnswer("/typed/" + name).getSavableAnswer();
    }

    /**
     * Submit first asks for confirmation; the positive button confirms and idle lets validation
     * and its result dialog run before the caller looks for that dialog.
     */
    private static void submit(FormCompletionActivity form) {
        FormDriver.click(form, R.id.FormCompletionSubmitButton);
        AlertDialog confirm = (AlertDialog) AppDriver.shownDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns null whenever the error view is not visible, whatever text it still holds, so a
     * hidden old message counts as no error.
     */
    private static String error(FormCompletionActivity form, String label) {
        TextView error = FormDriver.question(form, label).findViewById(R.id.QuestionValidationError);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /**
     * idleFor moves the main looper clock forward 100 ms and runs everything that falls due in
     * that span, unlike idle(), which runs only what is due now.
     */
    private static void waitForValidation() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A question's answer field is the EditText that FormDriver.find returns from inside the
     * question's view.
     */
    private static EditText edit(FormCompletionActivity form, String label) {
        return FormDriver.find(FormDriver.question(form, label), EditText.class);
    }

    private static String text(View question, int id) {
        return ((TextView) question.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
