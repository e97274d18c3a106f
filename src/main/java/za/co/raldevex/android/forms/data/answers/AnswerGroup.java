/*
 * Represents one row of answers inside a repeat. It builds one child answer for each child
 * question of the owning RepeatAnswer's question, then passes each operation to every child in
 * array order: expression parsing, validation, calculation, saving, clearing, data binding and
 * listener management. As a DataModelNode it takes its name and root from the RepeatAnswer and
 * reports the repeat's own parent as its parent, while its children are its own answers.
 * Expression parsing and evaluation errors are logged rather than thrown, so one failing child
 * does not stop the others.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.ReferenceColumn;
import za.co.raldevex.android.forms.data.ReferenceTable;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.XmlWriter;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.Expression;
import za.co.raldevex.android.forms.data.expressions.ExpressionParser;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.questions.RepeatQuestion;

/**
 * Used to encapsulate a set of child answers. This is used as a building block to implement a
 * description of a submodel within a form. It exists within a RepeatAnswer.
 */
class AnswerGroup implements DataModelNode
{
    RepeatAnswer parent;
    /**
     * Index-aligned with the repeat question's children; the copy constructor depends on this
     * alignment to pair answers between groups.
     */
    Answer[] answers;
    /**
     * Stays null if parsing throws, in which case getAnswerSummary returns null.
     */
    Expression answerSummary;

    AnswerGroup(RepeatAnswer parent)
    {
        this.parent = parent;
        RepeatQuestion repeatQuestion = parent.getQuestion();
        // The array length comes from getChildCount, so the iterator must yield at least that many
        // questions, or next() throws NoSuchElementException.
        answers = new Answer[repeatQuestion.getChildCount()];
        Iterator<Question> questions = repeatQuestion.getChildren();
        for(int i = 0; i < answers.length; i++)
        {
            // Passing this group as the parent means each child's path is built from this group's
            // path, through Answer.getPath.
            answers[i] = questions.next().createAnswer(this, null);
            // Only listeners registered on the repeat at this moment are copied; later ones arrive
            // through addListener.
            for(AnswerListener listener : parent.listeners)
            {
                answers[i].addListener(listener);
            }
        }
    }

    AnswerGroup(RepeatAnswer parent, AnswerGroup answerGroup, Context context)
    {
        // Fresh answers are built first and then filled from the source group by index, so both
        // groups must come from the same repeat question.
        this(parent);
        for(int i = 0; i < answers.length; i++)
        {
            answers[i].clone(answerGroup.answers[i], context);
        }
    }

    void parseExpressions()
    {
        for(Answer answer : answers)
        {
            try
            {
                // Each child is caught separately, so a parse failure in one child still lets the
                // remaining children and the summary be parsed.
                answer.parseExpressions();
            }
            catch(FormException e1)
            {
                logException(
                        "AnswerGroup", "Parsing child answer expressions failed",
                        e1);
            }
        }
        try
        {
            Question question = parent.getQuestion();
            // This group is the context node, so names in the summary expression resolve against
            // this row's answers through getChild.
            answerSummary = ExpressionParser.parse(this,
                    question.getAnswerSummaryExpression());
        }
        catch(Exception e)
        {
            logException(
                    "parseExpressions", "Answer summary expression parsing failed", e);
        }
    }

    String getAnswerSummary()
    {
        String summary = null;
        try
        {
            if(answerSummary != null)
            {
                summary = answerSummary.getValue();
            }
        }
        catch(Exception e)
        {
            logException(
                    "getAnswerSummary",
                    "Answer summary expression evaluation failed", e);
        }
        return summary;
    }

    boolean isDirty()
    {
        boolean isDirty = false;
        for(Answer answer : answers)
        {
            if(answer.isDirty())
            {
                isDirty = true;
                break;
            }
        }
        return isDirty;
    }

    void setClean()
    {
        for(Answer answer : answers)
        {
            answer.setClean();
        }
    }

    void initialValueHasBeenSet()
    {
        for(Answer answer : answers)
        {
            answer.initialValueHasBeenSet();
        }
    }

    boolean validate()
    {
        boolean allGroupAnswersAreValid = true;
        for(Answer answer : answers)
        {
            // The non-short-circuit &= runs validate on every child. For example, results true,
            // false, true give false, and an empty group gives true.
            allGroupAnswersAreValid &= answer.validate();
        }
        return allGroupAnswersAreValid;
    }

    void calculate(InitialAnswers initialAnswers, Submission submission)
    {
        for(Answer answer : answers)
        {
            answer.calculate(initialAnswers, submission);
        }

    }

    void applyDataBindingsForSubform()
    {
        for(Answer answer : answers)
        {
            answer.applyDataBinding();
        }
    }

    void applyDataBindingsForGroup(ReferenceTable table, int rowNumber)
    {
        for(Answer answer : answers)
        {
            String questionColumnId = answer.getQuestion().getDataBindingColumn();
            // Answers with no binding column, or whose column is not in the table, keep their
            // current value.
            if(questionColumnId != null)
            {
                ReferenceColumn referenceColumn = table.getColumn(questionColumnId);
                if(referenceColumn != null)
                {
                    String rowValue = referenceColumn.getRowValue(rowNumber);
                    // A value that fails to parse is logged and skipped, and binding continues
                    // with the next answer.
                    try
                    {
                        answer.parseAnswer(rowValue);
                    }
                    catch(Exception e)
                    {
                        FormsLog.logErrorLocally(
                                "AnswerGroup", "applyDataBindingsForGroup",
                                "Failed to databind answer '" + rowValue + "' to question '" +
                                answer.getQuestion().getPath() + "' from column '" +
                                questionColumnId + "' for row number '" +
                                Integer.toString(rowNumber) + "' : " +
                                e.getClass().getName() + " - " + e.getMessage());
                    }
                }
            }
        }
    }

    void saveAnswers(XmlWriter xmlWriter, boolean binaryValuesInline) throws IOException
    {
        for(Answer answer : answers)
        {
            // Children with no answer, or that are not currently relevant, write no element at
            // all.
            if(answer.hasAnswer() && answer.isRelevant())
            {
                answer.saveAnswer(xmlWriter, binaryValuesInline);
            }
        }
    }

    void clearAnswers()
    {
        for(Answer answer : answers)
        {
            answer.clearAnswer();
        }
    }

    void discardFiles()
    {
        for(Answer answer : answers)
        {
            answer.discardFiles();
        }
    }

    public void addListener(AnswerListener listener)
    {
        for(Answer answer : answers)
        {
            answer.addListener(listener);
        }
    }

    public boolean removeListener(AnswerListener listener)
    {
        boolean removed = false;
        for(Answer answer : answers)
        {
            // The |= keeps looping so the listener is removed from every child; the result is true
            // if at least one child held it.
            removed |= answer.removeListener(listener);
        }
        return removed;
    }

    void removeAllListeners()
    {
        for(Answer answer : answers)
        {
            answer.removeAllListeners();
        }
    }

    // DataModelNode implementation...

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public String getNodeName() 
    { 
        return parent.getNodeName();
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public String getPath()
    {
        // The repeat builds the path, and it is given this group so the path can tell this row
        // apart from its siblings.
        return parent.getPath(this);
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getRoot() { return parent.getRoot(); }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getParent() { return parent.getParent(); }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public Vector<DataModelNode> getChildren(String key)
    {
        DataModelNode child = getChild(key);
        Vector<DataModelNode> children;
        // Returns null rather than an empty vector when nothing matches; a match always yields a
        // one-element vector.
        if(child == null)
        {
            children = null;
        }
        else
        {
            children = new Vector<DataModelNode>();
            children.add(child);
        }
        return children;
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getChild(String key)
    {
        Answer result = null;
        for(Answer answer : answers)
        {
            String identifier = answer.getNodeName();
            // The first child whose node name equals the key wins, so with duplicate identifiers
            // the later children cannot be reached by name.
            if(identifier.equals(key))
            {
                result = answer;
                break;
            }
        }
        return result;
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getChild(int index)
    {
        // There is no bounds check, so an index outside 0 to childCount minus one throws
        // ArrayIndexOutOfBoundsException.
        return answers[index];
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public int childCount()
    {
        return answers.length;
    }

    public void addFilePaths(Map<String, String> filePathsByIdentifier)
    {
        for(Answer answer : answers)
        {
            answer.addFilePaths(filePathsByIdentifier);
        }
    }

    private void logException(String method, String message, Exception exception)
    {
        String error = exception.getClass().getName();
        String exmessage = exception.getMessage();
        if(exmessage != null && exmessage.length() != 0)
        {
            error += " - " + exmessage;
        }
        // Calls getPath, which asks the parent repeat for this group's path, so the logged
        // location names the specific row.
        FormsLog.logErrorLocally(getClass().getName(), method, message +  " for " +
                "answer '" + getPath() + "' " + error);
    }
}
