/*
 * Tests select questions end to end under Robolectric. Each test opens the form from the
 * ServerRule server and taps a question's answer button, which launches SelectQuestionActivity. It
 * picks rows through the list's adapter, then checks the label shown back on the form's button and
 * the submitted XML. openSelect, list and tap each idle the main looper, so the launched screen
 * has filled its list and the form has taken its result before the next assertion. Every test
 * calls open first, because open copies the CSV that the Town question draws its options from.
 * Single-choice screens close on a tap; multi-choice screens wait for Done.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.type;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ChoiceSelectTest {

    /**
     * Supplies the server the form is downloaded from and submitted to; its copy and write methods
     * put files there before the form is opened.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /** The form store outlives each test's application here; an open form must not carry over. */
    @Test
    public void tapTicksAndCsvOptionsReachTheSubmission() throws Exception {
        FormCompletionActivity form = open();
        // Fruit takes one answer, so the first tap both records it and finishes the screen without
        // any Done button.
        SelectQuestionActivity fruit = openSelect(form, "Fruit");
        tap(fruit, "Pear");
        assertTrue(fruit.isFinishing());
        assertEquals("Pear", selectButton(form, "Fruit").getText().toString());

        // Toppings takes several answers: taps only tick rows and the screen stays open until
        // Done. The form's button joins the labels with a comma and space, while the submission
        // asserted below joins the values with a bare comma.
        SelectQuestionActivity toppings = openSelect(form, "Toppings");
        tap(toppings, "Cream");
        tap(toppings, "Syrup");
        assertFalse(toppings.isFinishing());
        FormDriver.click(toppings, R.id.SelectQuestionDoneButton);
        assertTrue(toppings.isFinishing());
        assertEquals("Cream, Syrup", selectButton(form, "Toppings").getText().toString());

        // The value typed into Most drives the filter on Town's CSV options; 3 leaves three rows.
        type(form, "Most", "3");
        SelectQuestionActivity town = openSelect(form, "Town");
        assertEquals(3, list(town).getAdapter().getCount());
        tap(town, "Colne");

        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<fruit>pear</fruit>"));
        assertTrue(xml, xml.contains("<toppings>cream,syrup</toppings>"));
        // Town is submitted as the chosen CSV option's value, 3, not as its shown label Colne.
        assertTrue(xml, xml.contains("<town>3</town>"));
    }

    @Test
    public void searchFieldFiltersLongListsAndATapPicksTheFilteredOption() throws Exception {
        FormCompletionActivity form = open();
        SelectQuestionActivity fruit = openSelect(form, "Fruit");
        // Fruit's list is short, so its search header stays hidden; Letter, with ten options,
        // shows one.
        assertEquals(View.GONE, fruit.findViewById(R.id.SelectListSearchHeader).getVisibility());
        fruit.findViewById(R.id.SelectQuestionCancelButton).performClick();

        SelectQuestionActivity letter = openSelect(form, "Letter");
        assertEquals(View.VISIBLE, letter.findViewById(R.id.SelectListSearchHeader).getVisibility());
        EditText search = letter.findViewById(R.id.SelectListSearchText);
        // "OT" narrows the ten rows to two. After clearing back to ten, "ot" still leaves Hotel to
        // find, and tap scans only the filtered rows the adapter now holds.
        search.setText("OT");
        assertEquals(2, list(letter).getAdapter().getCount());
        search.setText("");
        assertEquals(10, list(letter).getAdapter().getCount());
        search.setText("ot");
        tap(letter, "Hotel");
        assertTrue(letter.isFinishing());
        assertEquals("Hotel", selectButton(form, "Letter").getText().toString());
    }

    @Test
    public void clearEmptiesASingleChoiceAndCancelLeavesEitherKindAsItWas() throws Exception {
        FormCompletionActivity form = open();
        tap(openSelect(form, "Fruit"), "Plum");
        SelectQuestionActivity fruit = openSelect(form, "Fruit");
        // A single-choice screen never shows Done, and picking Apple replaces the earlier Plum.
        assertEquals(View.GONE, fruit.findViewById(R.id.SelectQuestionDoneButton).getVisibility());
        tap(fruit, "Apple");
        assertEquals("Apple", selectButton(form, "Fruit").getText().toString());
        fruit = openSelect(form, "Fruit");
        // Cancel finishes the screen without touching the saved answer, so Apple remains.
        FormDriver.click(fruit, R.id.SelectQuestionCancelButton);
        assertTrue(fruit.isFinishing());
        assertEquals("Apple", selectButton(form, "Fruit").getText().toString());
        fruit = openSelect(form, "Fruit");
        FormDriver.click(fruit, R.id.SelectQuestionClearButton);
        assertTrue(fruit.isFinishing());
        // The placeholder is read from resources so the check holds whatever text the app shows
        // for an empty answer.
        String empty = form.getString(R.string.select_answer_empty);
        assertEquals(empty, selectButton(form, "Fruit").getText().toString());

        SelectQuestionActivity toppings = openSelect(form, "Toppings");
        // The multi-choice screen hides Clear. Ticking Nuts then cancelling discards the tick, so
        // the answer stays on the empty placeholder.
        assertEquals(View.GONE, toppings.findViewById(R.id.SelectQuestionClearButton).getVisibility());
        tap(toppings, "Nuts");
        FormDriver.click(toppings, R.id.SelectQuestionCancelButton);
        assertTrue(toppings.isFinishing());
        assertEquals(empty, selectButton(form, "Toppings").getText().toString());
    }

    @Test
    public void optionsFilterKeepsOnlyTheCsvOptionsItAllows() throws Exception {
        FormCompletionActivity form = open();
        // With Most at 2, two CSV rows pass the filter.
        type(form, "Most", "2");
        SelectQuestionActivity town = openSelect(form, "Town");
        assertEquals(2, list(town).getAdapter().getCount());
        tap(town, "Brent");
        assertEquals("Brent", selectButton(form, "Town").getText().toString());

        // With nothing to compare against the filter has no value: no option passes it.
        type(form, "Most", "");
        town = openSelect(form, "Town");
        assertEquals(0, list(town).getAdapter().getCount());
    }

    private FormCompletionActivity open() throws Exception {
        // Copies the CSV fixture into the server's resources before the form opens, so the Town
        // options can be loaded from it.
        server.copy("/choice/towns.csv", "resources/7-towns.csv");
        return FormDriver.openForm(server, "/choice/select.xml");
    }

    private static Button selectButton(FormCompletionActivity form, String label) {
        return FormDriver.question(form, label).findViewById(R.id.SelectAnswerButton);
    }

    private static SelectQuestionActivity openSelect(FormCompletionActivity form, String label) {
        // The click only queues the launch. startNextActivity builds that activity, and idling
        // lets it fill its list before the caller reads it.
        selectButton(form, label).performClick();
        SelectQuestionActivity select = (SelectQuestionActivity) AppDriver.startNextActivity();
        shadowOf(Looper.getMainLooper()).idle();
        return select;
    }

    private static ListView list(SelectQuestionActivity select) {
        // Idles first so that a pending filter or adapter change has reached the list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return select.findViewById(R.id.SelectList);
    }

    /** Taps the row showing the label, as a person taps a row of the list. */
    private static void tap(SelectQuestionActivity select, String label) {
        // Builds each row afresh with getView rather than relying on laid-out child views, and
        // matches on the row's label text. performItemClick then runs the same item listener that
        // a touch would.
        ListView list = list(select);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.contentEquals(((TextView) row.findViewById(R.id.SelectAnswerLabel)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row carries the label, for example when a filter has removed it.
        throw new AssertionError("no option '" + label + "' in the list");
    }
}
