/*
 * Drives a form with a repeat question and a subform through its real screens: rows are added from
 * the repeat view, and each row or subform is edited on a RepeatQuestionActivity that the test
 * starts, types into and closes. The main looper is idled after each UI change so the list of rows
 * and the row buttons are rebuilt before they are read, and validation is given its delay before
 * errors are checked. Each test ends by submitting and looking at the XML the server receives, or
 * by checking the state of the views.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.press;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ChoiceRepeatTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** The form store outlives each test's application here; an open form must not carry over. */
    @Test
    public void rowsAreAddedEditedAndDeletedWithConfirmAndTheRestAreSent() throws Exception {
        FormCompletionActivity form = FormDriver.openForm(server, "/choice/repeat.xml");
        View stops = FormDriver.question(form, "Stops");
        // Each click adds an empty row; the table is read only after the looper is idled.
        stops.findViewById(R.id.RepeatAddButton).performClick();
        stops.findViewById(R.id.RepeatAddButton).performClick();
        idle();
        assertEquals(2, rows(stops).getChildCount());
        fillRow(stops, 0, "Dock", "4");
        fillRow(stops, 1, "Yard", "1");
        // The edit button's label is the row's summary, built from the place and count that were
        // typed.
        assertEquals("Dock x4", editButton(stops, 0).getText().toString());
        assertEquals("Yard x1", editButton(stops, 1).getText().toString());

        rowButton(stops, 0, R.id.RepeatDeleteButton).performClick();
        // Cancelling the confirmation keeps the row.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(stops).getChildCount());
        rowButton(stops, 0, R.id.RepeatDeleteButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows(stops).getChildCount());
        assertEquals("Yard x1", editButton(stops, 0).getText().toString());
        // Row numbers are rebuilt after a delete, so the row that was second is now "1:".
        assertEquals("1:", ((TextView) rows(stops).getChildAt(0).findViewById(R.id.RepeatRowNumber)).getText().toString());

        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<stop><place>Yard</place><count>1</count></stop>"));
        // The deleted row is left out of the submission altogether.
        assertFalse(xml, xml.contains("Dock"));
    }

    @Test
    public void tooFewTooManyAndAnInvalidRowShowTheirErrors() throws Exception {
        FormCompletionActivity form = FormDriver.openForm(server, "/choice/repeat.xml");
        View stops = FormDriver.question(form, "Stops");
        TextView error = stops.findViewById(R.id.QuestionValidationError);
        FormDriver.click(form, R.id.FormCompletionSubmitButton);
        // Confirming the submit runs validation over the form; with no rows, the repeat reports
        // too few.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull("the validation dialog shows", AppDriver.shownDialog());
        assertEquals(form.getString(R.string.repeat_answer_too_few_error), error.getText().toString());

        // Three rows are one more than the repeat allows.
        for (int i = 0; i < 3; i++) {
            stops.findViewById(R.id.RepeatAddButton).performClick();
        }
        idleValidation();
        assertEquals(form.getString(R.string.repeat_answer_too_many_error), error.getText().toString());

        // Deleting the third row brings the count within range, but the empty rows still fail, so
        // the error becomes the child error.
        rowButton(stops, 2, R.id.RepeatDeleteButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleValidation();
        assertEquals(form.getString(R.string.repeat_answer_child_error), error.getText().toString());
        int errorColour = form.getResources().getColor(R.color.error_text);
        TextView number = rows(stops).getChildAt(0).findViewById(R.id.RepeatRowNumber);
        // An invalid row shows its number in the error colour.
        assertEquals(errorColour, number.getCurrentTextColor());

        // The row opens validating: its required answer shows its error before anything is typed.
        editButton(stops, 0).performClick();
        RepeatQuestionActivity row = (RepeatQuestionActivity) AppDriver.startNextActivity();
        TextView placeError = question(row, "Place").findViewById(R.id.QuestionValidationError);
        assertEquals(View.VISIBLE, placeError.getVisibility());
        assertFalse(placeError.getText().toString().isEmpty());
        close(row);
        fillRow(stops, 0, "Dock", "2");
        fillRow(stops, 1, "Yard", "3");
        idleValidation();
        // Once both rows are valid, the same number view returns to the normal colour and the
        // repeat's error is hidden.
        assertEquals(form.getResources().getColor(R.color.active_text), number.getCurrentTextColor());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void subformButtonOpensItsQuestionsAndItsAnswersAreSentInsideIt() throws Exception {
        FormCompletionActivity form = FormDriver.openForm(server, "/choice/repeat.xml");
        View stops = FormDriver.question(form, "Stops");
        stops.findViewById(R.id.RepeatAddButton).performClick();
        idle();
        fillRow(stops, 0, "Dock", "4");

        Button open = FormDriver.question(form, "Owner").findViewById(R.id.SubformAnswerOpenButton);
        assertEquals(form.getString(R.string.subform_question_open), open.getText().toString());
        // Opens the subform's questions on their own screen, the same screen rows use.
        open.performClick();
        RepeatQuestionActivity owner = (RepeatQuestionActivity) AppDriver.startNextActivity();
        type(owner, "First", "Ann");
        type(owner, "Last", "Lee");
        close(owner);
        // After the subform closes, its button shows the answers' summary in place of the open
        // label.
        assertEquals("Ann Lee", open.getText().toString());

        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<owner><first>Ann</first><last>Lee</last></owner>"));
    }

    @Test
    public void subformButtonShowsTheSummaryOfItsInitialAnswersWhenTheFormOpens() throws Exception {
        String xml = SendSteps.read(server.copy("/choice/repeat.xml", "forms/1.xml"));
        // The definition's empty first and last values are replaced so the subform starts with
        // answers, and the summary must show them before anything is typed.
        server.write("forms/1.xml", xml.replace("<first/><last/>", "<first>Ann</first><last>Lee</last>"));
        server.assign();
        FormCompletionActivity form = FormDriver.tapForm((FormsListActivity) ServerRule.launch(), "Visits");
        Button open = FormDriver.question(form, "Owner").findViewById(R.id.SubformAnswerOpenButton);
        assertEquals("Ann Lee", open.getText().toString());
    }

    @Test
    public void rowsOfARepeatMadeReadOnlyStayLockedWhenTheScreenIsBuiltAgain() throws Exception {
        FormCompletionActivity form = FormDriver.openForm(server, "/choice/locked.xml");
        FormDriver.question(form, "Stops").findViewById(R.id.RepeatAddButton).performClick();
        // Answering "Locked" with "yes" makes the repeat's rows read-only before the screen is
        // built again.
        SendSteps.type(form, "Locked", "yes");
        // Android builds the screen again, e.g. on rotation, from the form that is open.
        form.recreate();
        idle();
        // recreate() makes a new activity; the shadow's controller field is read to reach it,
        // since the old form reference no longer shows the screen.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(form), "controller");
        View stops = FormDriver.question(FormDriver.waitForQuestions((FormCompletionActivity) screen.get()), "Stops");
        // The rebuilt rows take their locked state from the open form, so neither button is
        // enabled.
        assertFalse(editButton(stops, 0).isEnabled());
        assertFalse(rowButton(stops, 0, R.id.RepeatDeleteButton).isEnabled());
    }

    /**
     * Opens the row's screen from its edit button, types both answers and closes it with Done.
     */
    private static void fillRow(View repeat, int row, String place, String count) {
        editButton(repeat, row).performClick();
        RepeatQuestionActivity activity = (RepeatQuestionActivity) AppDriver.startNextActivity();
        type(activity, "Place", place);
        type(activity, "Count", count);
        close(activity);
    }

    private static void close(RepeatQuestionActivity activity) {
        FormDriver.click(activity, R.id.RepeatDoneButton);
        // Done must finish the row's screen; otherwise the next startNextActivity would not start
        // a fresh one.
        assertTrue(activity.isFinishing());
    }

    private static void type(RepeatQuestionActivity activity, String label, String text) {
        FormDriver.find(question(activity, label), EditText.class).setText(text);
        // Idling after each typed value lets the answer change reach the screen before the next
        // step.
        idle();
    }

    /** The question view with the label on a repeat row's screen. */
    private static View question(RepeatQuestionActivity activity, String label) {
        // Searches the row screen's questions by their title text; a question without a title view
        // is skipped.
        ViewGroup questions = activity.findViewById(R.id.RepeatQuestionsView);
        for (int i = 0; i < questions.getChildCount(); i++) {
            TextView title = questions.getChildAt(i).findViewById(R.id.QuestionTitle);
            if (title != null && label.contentEquals(title.getText())) {
                return questions.getChildAt(i);
            }
        }
        throw new AssertionError("no question labelled '" + label + "'");
    }

    private static TableLayout rows(View repeat) {
        // Idles first so rows added or deleted just before are in the table when it is read.
        idle();
        return repeat.findViewById(R.id.RepeatAnswerTable);
    }

    private static Button rowButton(View repeat, int row, int id) {
        return rows(repeat).getChildAt(row).findViewById(id);
    }

    private static Button editButton(View repeat, int row) {
        return rowButton(repeat, row, R.id.RepeatEditButton);
    }

    private static void idle() {
        // Runs only what is due now on the main looper; delayed work such as validation needs
        // idleValidation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answer changes revalidate the form after a short delay. */
    private static void idleValidation() {
        // Moves the looper's clock 100 ms ahead so the delayed revalidation runs, then idles to
        // apply what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
    }
}
