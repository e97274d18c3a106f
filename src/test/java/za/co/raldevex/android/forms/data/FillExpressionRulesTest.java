/*
 * Exercises calculations and validation through real form definitions: each test copies a
 * definition to the server as form 1, joins the organization, syncs and builds a Submission for
 * the downloaded form. Answers are set with parseAnswer and calculated answers are read back
 * through getSavableAnswer, so each value reflects the answers set just before it is read. Paths
 * are written under the root "/r/", which the helpers below add.
 */
package za.co.raldevex.android.forms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;

/**
 * The expression language and validation rules that filling in a form rests on, evaluated on a
 * submission of a synced form whose calculated answers are hidden questions.
 */
@RunWith(RobolectricTestRunner.class)
public class FillExpressionRulesTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Most tests use the rules definition; the overload lets a test choose another one.
     */
    private Submission submission() throws Exception {
        return submission("/fill/rules.xml");
    }

    private Submission submission(String definition) throws Exception {
        // The definition is always stored as forms/1.xml, so it gets server id 1, which
        // findFormById looks up below.
        server.copy(definition, "forms/1.xml");
        server.assign();
        FormStore.getInstance().syncWithServer();
        AppDriver.runServices();
        // The form is found by its server id, then loaded again through its local key to get the
        // full form.
        Form form = FormStore.getInstance().getForm(FormStore.getInstance().findFormById(1).getSqlKey());
        // The form's last error is the message shown when the definition did not download.
        assertTrue(form.getLastError(), form.hasDefinition());
        return new Submission(form, RuntimeEnvironment.getApplication(), true, null);
    }

    private static String value(Submission submission, String name) throws Exception {
        // Returns the answer in the form it would be saved in, so numbers keep their decimal form,
        // such as "13.0".
        return submission.getAnswer("/r/" + name).getSavableAnswer();
    }

    private static void answer(Submission submission, String name, String value) throws Exception {
        // Parses text as the user would enter it; the answer's own type decides how the text is
        // read.
        submission.getAnswer("/r/" + name).parseAnswer(value);
    }

    @Test
    public void arithmeticComparisonsFunctionsAndDatesFollowTheAnswers() throws Exception {
        Submission s = submission();
        answer(s, "a", "7");
        answer(s, "b", "2.5");
        answer(s, "s", "Kiwi");
        answer(s, "d", "2024-02-28");
        assertEquals("13.0", value(s, "arith"));
        assertEquals("3.5 1", value(s, "divmod"));
        assertEquals("bigger", value(s, "cmp"));
        assertEquals("same", value(s, "strcmp"));
        assertEquals("7 2.5", value(s, "maxmin"));
        assertEquals("3.0 2 3 49.0", value(s, "rounding"));
        assertEquals("KIWI 4 iw true", value(s, "text"));
        assertEquals("2024-02-29", value(s, "later"));
        assertEquals("2024/2/28", value(s, "parts"));

        // Changing an answer changes what dependent values read afterwards, with no extra step.
        answer(s, "a", "1");
        assertEquals("smaller", value(s, "cmp"));
        answer(s, "s", "Plum");
        assertEquals("different", value(s, "strcmp"));
    }

    @Test
    public void emptyAnswersAreLeftOutOfAveragesSumsTextAndOptionalConstraints() throws Exception {
        Submission s = submission();
        answer(s, "a", "2");
        answer(s, "b", "4");
        assertEquals("empty", value(s, "cond"));
        assertEquals("[]4.0", value(s, "gap"));
        // With opt empty the total is 2 + 4 = 6.0 and the average is 6.0 / 2 = 3.0, since the
        // empty answer is left out of both.
        assertEquals(6.0, Double.parseDouble(value(s, "total")), 0);
        assertEquals(3.0, Double.parseDouble(value(s, "avg")), 0);
        // An optional answer left empty passes its constraint; a filled one is checked.
        assertTrue(s.getAnswer("/r/opt").validate());
        assertNull(s.getAnswer("/r/opt").getValidationError(RuntimeEnvironment.getApplication()));
        assertTrue(s.validate());

        answer(s, "opt", "12");
        assertEquals("set", value(s, "cond"));
        // Once opt is 12 it counts, so the average becomes (2 + 4 + 12) / 3 = 6.0.
        assertEquals(6.0, Double.parseDouble(value(s, "avg")), 0);
        assertFalse(s.getAnswer("/r/opt").validate());
        assertFalse(s.validate());
    }

    @Test
    public void aGroupThatIsOnlyInTheModelKeepsItsChildrenAndTheirInitialValues() throws Exception {
        Submission s = submission();
        assertEquals("unit-7", value(s, "meta/device"));
        assertEquals("by unit-7", value(s, "who"));
    }

    @Test
    public void aWholeDecimalBeyondALongIsCalculatedAsADouble() throws Exception {
        Submission s = submission();
        answer(s, "a", "7");
        // The value is larger than Long.MAX_VALUE (about 9.22E18), and the result is printed in
        // Java's double form, 2.0E20.
        answer(s, "b", "100000000000000000000");
        assertEquals("2.0E20", value(s, "arith"));
    }

    @Test
    public void anIndexWithNoValueYetPicksNoItem() throws Exception {
        Submission s = submission();
        answer(s, "s", "Kiwi");
        // While i has no value no item is picked; once i is 0, "Kiwi" is picked.
        assertEquals("none", value(s, "pick"));
        answer(s, "i", "0");
        assertEquals("Kiwi", value(s, "pick"));
    }

    @Test
    public void pathsNameTheRootAndStepUpOrStayPut() throws Exception {
        Submission s = submission("/fill/paths.xml");
        assertEquals("form", value(s, "root"));
        // ".." and "." are resolved inside the path, so both give back the same answer object as
        // the plain path.
        assertSame(s.getAnswer("/r/a"), s.getAnswer("/r/meta/../a"));
        assertSame(s.getAnswer("/r/a"), s.getAnswer("/r/./a"));
    }

    @Test
    public void aSumAfterAFunctionArgumentAddsEveryRow() throws Exception {
        Submission s = submission("/fill/rows.xml");
        RepeatAnswer rows = (RepeatAnswer) s.getAnswer("/r/rows");
        // Both rows are added before their answers are set; row paths use indexes from 0, as
        // rows[0] and rows[1].
        rows.addAnswer();
        rows.addAnswer();
        answer(s, "a", "1.4");
        answer(s, "rows[0]/v", "2");
        answer(s, "rows[1]/v", "3");
        assertEquals(6.0, Double.parseDouble(value(s, "total")), 0);
    }
}
