package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;
import java.util.BitSet;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.SelectQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.Expression;
import za.co.raldevex.android.forms.data.questions.SelectQuestion;

/**
 * The answer to a {@link za.co.raldevex.android.forms.data.questions.SelectQuestion}.
 */
public class SelectAnswer extends Answer {
    /**
     * The question supplies the item count, values and labels that each bit index refers to.
     */
    private SelectQuestion question;
    /**
     * Bit i set means item i, in the question's zero-based item order, is selected. setAnswer and
     * parseAnswer keep the set no longer than the item count.
     */
    private BitSet answers;

    public SelectAnswer(SelectQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
        // The size is only a capacity hint. The set starts empty, so a new answer is unanswered.
        answers = new BitSet(question.getItemCount());
    }

    @Override
    public SelectQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        return !answers.isEmpty();
    }

    /**
     * Returns a comma-delimited string containing the values of the selected
     * items, suitable for saving in a database, or null if nothing is selected.
     */
    public String getAnswer() {
        if (answers.isEmpty()) {
            return null;
        }
        else {
            StringBuilder builder = new StringBuilder();
            // length() is the highest set bit plus one, so trailing unselected items are never
            // visited. With values "a", "b", "c" and bits {0, 2}, the result is "a,c".
            for (int i = 0; i < answers.length(); ++i) {
                if (answers.get(i)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(question.getItemValue(i));
                }
            }
            return builder.toString();
        }
    }

    /**
     *  Sets the answer from a BitSet containing the ordinal position for each answer item.
     *  The BitSet length cannot be greater than the number of items defined in the question,
     *  but can be less (if the remaining items are false). If the cardinality of the set is
     *  two or more and the question allows only single-select, an IllegalArgumentException
     *  will be thrown.
     *  @param newValue the BitSet containing the ordinal values of the selected items, or
     *         null to clear the answer
     */
    public void setAnswer(BitSet newValue) {
        if (newValue == null) {
            clearAnswer();
        }
        else {
            // A set with only bit 3 on has length 4, so it needs at least 4 items.
            if (newValue.length() > question.getItemCount())
                throw new IllegalArgumentException("BitSet length exceeds item count in select answer");
            if (!question.isMultiselect() && newValue.cardinality() > 1)
                throw new IllegalArgumentException("Incorrect BitSet cardinality for single-select answer");
            // Equal sets skip the notification, so listeners only hear about real changes.
            if (!newValue.equals(answers)) {
                // This is a copy, so later changes to the caller's set cannot alter this answer
                // without a notification.
                answers = (BitSet) newValue.clone();
                answerChanged();
            }
        }
    }

    /**
     * Returns a comma-delimited string containing the values of the selected
     * items, suitable for saving in a database.
     */
    @Override
    public String getSavableAnswer() {
        return getAnswer();
    }

    /**
     * Returns a comma-delimited string containing the labels of selected items,
     * suitable for displaying to users
     */
    public String getDisplayableAnswer() {
        if (answers.isEmpty()) {
            return null;
        }
        else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < answers.length(); ++i) {
                if (answers.get(i)) {
                    if (builder.length() > 0) {
                        // The separator here includes a space, unlike getAnswer, and labels are
                        // used instead of values. The displayed string cannot be parsed back.
                        builder.append(", ");
                    }
                    builder.append(question.getItemLabel(i));
                }
            }
            return builder.toString();
        }
    }

    /**
     * Clears any answer items that have been selected
     */
    @Override
    public void clearAnswer() {
        if (!answers.isEmpty()) {
            answers.clear();
            answerChanged();
        }
    }

    /**
     * Toggles the selection state of the specified item
     * @param  index the zero-based index of the item
     */
    public void toggleAnswerItem(int index) {
        // This always notifies. On a single-select, toggling the selected item leaves nothing
        // selected, and toggling another item replaces the selection.
        boolean selected = answers.get(index);

        // For single-selects, we have to clear the selection first if the item we
        // are toggling on is not currently selected, else if it is currently selected
        // then we just clear everything and do nothing else

        if (! question.isMultiselect())
            answers.clear();

        // Toggle on/off the current item state

        answers.set(index, ! selected);
        answerChanged();
    }

    /**
     * Sets the selection state of the specified item and notifies answer listeners
     * of the change, if any
     * @param index    the zero-based index of the item
     * @param newState whether the item is selected
     */
    public void setAnswerItem(int index, boolean newState) {

        boolean currentState = answers.get(index);

        // Turning an item off never clears the others. Only turning one on does that, and only on
        // single-selects.
        if (currentState != newState) {

            // Clear selection first for single-selects

            if (newState && !question.isMultiselect())
                answers.clear();
            answers.set(index, newState);
            answerChanged();
        }
    }

    /**
     * Sets the selected answer items from the comma-delimited string of selection
     * values.  If the string is null or blank, the question will be unanswered.
     * @param  answer a string containing the comma-delimited values of selected
     *         items in the answer, or null
     */
    @Override
    public void parseAnswer(String answer) throws ParseException {

        // Only null or zero-length input clears the answer. Any other string goes through value
        // matching.
        if (answer == null || answer.length() == 0) {
            clearAnswer();
        }
        else {
            BitSet newAnswers = new BitSet(question.getItemCount());
            // Entries are trimmed before matching, and empty entries between commas are skipped.
            // With values "a", "b", "c", the input "a, c" sets bits 0 and 2. Repeated values set
            // the same bit once.
            String[] items = answer.split(",");
            for (String itemValue : items) {
                if (itemValue != null && itemValue.length() != 0) {
                    boolean matched = false;
                    for (int i = 0; i < question.getItemCount(); ++i) {
                        if (question.getItemValue(i).equals(itemValue.trim())) {
                            newAnswers.set(i);
                            matched = true;
                            break;
                        }
                    }
                    // One unmatched value fails the whole parse. The current answer is untouched,
                    // because newAnswers is only assigned at the end.
                    if (!matched)
                        throw new ParseException("SelectAnswer.parseAnswer no match for answer '" + itemValue + "' in select question '" + getQuestion().getPath() + "' values", 0);
                }
            }

            // If not multiselect, but more than one item selected, throw an exception
            if (!question.isMultiselect() && newAnswers.cardinality() > 1)
                throw new ParseException("SelectAnswer.parseAnswer mutiple answers for single-select question '" + getQuestion().getPath() + "'", 0);
            // Update answer values only if changed
            if (!newAnswers.equals(answers)) {
                // newAnswers is a fresh local, so no copy is needed.
                answers = newAnswers;
                answerChanged();
            }
        }
    }

    /**
     * Returns a copy of the BitSet containing ordinal positions for all selected
     * items in this answer.
     */
    public BitSet copyAnswer() {
        // Callers get a copy and cannot change the selection without going through the setters.
        return (BitSet) answers.clone();
    }

    /**
     * Clones the value of the indicated answer into this answer
     * @param  source   source of the new answer value
     * @param  context  context in which to interpret the answer
     */
    @Override
    public void clone(Answer source, Context context) {

        // The source must be a SelectAnswer. setAnswer checks the copy against this question's
        // item count and single-select rule.
        setAnswer( ((SelectAnswer) source).answers );

        super.clone(source, context);
    }

    @Override
    public SelectQuestionController createController() {
        return new SelectQuestionController(this);
    }

    /**
     * Creates a filter expression for the options contained within this select
     * question.
     */
    public Expression buildFilterExpression() {
        Expression filter = null;
        try {
            // Null means no usable filter. A non-boolean filter or any exception is logged and
            // also yields null, so this never throws.
            filter = parseExpression(question.getOptionsFilterExpression(), "optionsFilter");
            if (filter != null && ! filter.isBoolean()) {
                FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression",
                        "select options filter expression does not evaluate to boolean");
                filter = null;
            }
        }
        catch (Exception ex) {
            FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression", ex);
            filter = null;
        }

        return filter;
    }
}
