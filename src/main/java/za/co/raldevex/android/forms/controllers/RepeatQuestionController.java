/*
 * Shows each child of a RepeatAnswer as a table row with a row number, an edit button labelled
 * with the child's summary, and a delete button. updateViews runs on the UI thread after each
 * answer change; it trims or appends rows until their count matches childCount, then rewrites each
 * row's tag, number and label. Each row's tag holds its current index, and the edit and delete
 * listeners read it to find their child. Add asks the answer for a new child, edit opens
 * RepeatQuestionActivity with the child's path, and delete first asks for confirmation.
 */
package za.co.raldevex.android.forms.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;
import za.co.raldevex.android.forms.ui.RepeatQuestionActivity;

/**
 * This controller operates a view that shows and allows manipulation of all the child
 * answers of a RepeatQuestion.
 */

public class RepeatQuestionController
    extends QuestionController
{
    private RepeatAnswer answer;
    private TableLayout tableLayout;
    private Button addButton;
    /**
     * False until updateValidation first runs, then stays true; it is passed to the edit activity.
     */
    private boolean validating;

    public RepeatQuestionController (RepeatAnswer answer)
    {
        super (answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged (Answer answer)
    {
        BaseActivity.queueOnUiThread (new Runnable()
            {
                public void run()
                {
                    // No view check here, because updateViews itself returns early while activity
                    // is null.
                    updateViews();
                }
            });
    }

    @Override
    public RepeatAnswer getAnswer()
    {
        return answer;
    }

    @Override
    public View createView (final FormTrackingActivity activity)
    {
        Utils.assertTrue (activity != null);

        View answerView = View.inflate (activity, R.layout.repeat_answer_view, null);

        tableLayout = (TableLayout) answerView.findViewById (R.id.RepeatAnswerTable);

        addButton = (Button) answerView.findViewById (R.id.RepeatAddButton);
        addButton.setOnClickListener (new Button.OnClickListener()
            {
                public void onClick (View v)
                {
                    try
                    {
                        answer.addAnswer();
                    }
                    catch (Exception e)
                    {
                        // Failures while adding are logged against the activity rather than thrown
                        // from the click handler.
                        FormsLog.logError (activity, "RepeatQuestionController", "createView.Button.onClick", e);
                    }
                }
            });

        View v = createView (activity, answerView);

        updateViews();

        return v;
    }

    @Override
    public boolean updateValidation()
    {
        validating = true;

        // Assumes row i exists for each child, as updateViews guarantees; for example, an invalid
        // second child shows "2:" in the error colour.
        for (int i = 0; i < answer.childCount(); i++)
        {
            TableRow row = (TableRow) tableLayout.getChildAt (i);
            TextView rowNumber = (TextView) row.findViewById (R.id.RepeatRowNumber);
            int color = answer.isValid (i) ? R.color.active_text : R.color.error_text;
            rowNumber.setTextColor (activity.getResources().getColor (color));
        }

        // The base class then sets the question-level error text.
        return super.updateValidation();
    }

    @Override
    protected void updateReadonly (boolean readonly)
    {
        for (int i = 0; i < tableLayout.getChildCount(); i++)
        {
            TableRow row = (TableRow) tableLayout.getChildAt (i);

            Button button = (Button) row.findViewById (R.id.RepeatEditButton);
            button.setEnabled (! readonly);

            button = (Button) row.findViewById (R.id.RepeatDeleteButton);
            button.setEnabled (! readonly);
        }

        addButton.setEnabled (! readonly);
    }

    private void updateViews()
    {
        if (activity != null)
        {
            int answerCount = answer.childCount();
            int rowCount = tableLayout.getChildCount();

            // For example, with 5 rows and 3 children, removeViews(3, 2) drops the last two rows;
            // with fewer rows than children, new rows are appended until the counts match.
            if (rowCount > answerCount)
                tableLayout.removeViews (answerCount, rowCount - answerCount);
            else
            {
                while (rowCount < answerCount)
                {
                    addTableRow();
                    rowCount++;
                }
            }

            // Every row is rewritten, because deleting a middle child shifts later children down
            // by one index in the reused rows.
            for (int i = 0; i < answerCount; i++)
                updateTableRow (i);
        }
    }

    private void addTableRow()
    {
        final TableRow row = (TableRow) View.inflate (activity, R.layout.repeat_answer_row, null);

        Button editButton = (Button) row.findViewById (R.id.RepeatEditButton);
        editButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    // The index is read from the tag at click time, so after renumbering the row
                    // still points at the right child.
                    Integer answerIndex = (Integer) (row.getTag());
                    startEditActivity (answerIndex.intValue());
                }
            });
        // A row added after updateReadonly ran takes the read-only state it set.
        editButton.setEnabled (! wasReadonly);

        Button deleteButton = (Button) row.findViewById (R.id.RepeatDeleteButton);
        deleteButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    Integer answerIndex = (Integer) (row.getTag());
                    confirmDeleteRow (answerIndex.intValue());
                }
            });
        deleteButton.setEnabled (! wasReadonly);

        tableLayout.addView (row);
    }

    private void confirmDeleteRow (final int answerIndex)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (activity);

        builder.setTitle (R.string.repeat_question_delete_confirm_title);
        builder.setMessage (R.string.repeat_question_delete_confirm_message);
        builder.setPositiveButton (R.string.repeat_question_confirm_delete, new DialogInterface.OnClickListener()
            {
                public void onClick (DialogInterface dialog, int which)
                {
                    // Uses the index captured when the dialog opened.
                    answer.deleteAnswer (answerIndex);
                }
            });
        builder.setNegativeButton (R.string.repeat_question_abandon_delete,
            new DialogInterface.OnClickListener()
            {
                public void onClick (DialogInterface dialog, int which)
                {
                    // nothing to do here, the delete aborts
                }
            });

        builder.show();
    }

    private void updateTableRow (int rowIndex)
    {
        TableRow row = (TableRow) tableLayout.getChildAt (rowIndex);

        // This tag is the index that the edit and delete listeners read.
        row.setTag (Integer.valueOf (rowIndex));

        TextView rowNumber = (TextView) row.findViewById (R.id.RepeatRowNumber);
        // Numbers are shown from one; index 0 shows "1:".
        rowNumber.setText (Integer.toString (rowIndex + 1) + ":");

        Button editButton = (Button) row.findViewById (R.id.RepeatEditButton);
        String editText = answer.getAnswerSummary (rowIndex);

        // Uses the generic edit label when the child has no summary.
        if ((editText == null) || (editText.length() == 0))
            editButton.setText (R.string.repeat_question_edit);
        else
            editButton.setText (editText);
    }

    private void startEditActivity (int answerIndex)
    {
        Intent intent = new Intent (activity, RepeatQuestionActivity.class);

        // The child's path lets RepeatQuestionActivity find the answer, and the title and
        // validating flag let it match this question's display.
        intent.putExtra ("za.co.raldevex.android.forms.ui.RepeatQuestionActivity.answerPath", answer.getPath (answerIndex));
        intent.putExtra ("za.co.raldevex.android.forms.ui.RepeatQuestionActivity.answerTitle", answer.getTitle());
        intent.putExtra ("za.co.raldevex.android.forms.ui.RepeatQuestionActivity.validating", validating);

        activity.startActivity (intent);
    }
}
