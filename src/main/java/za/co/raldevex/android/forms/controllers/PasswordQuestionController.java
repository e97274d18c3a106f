/*
 * Connects a PasswordAnswer to the text-entry behaviour of TextQuestionControllerBase, passing the
 * string unchanged in both directions. The edit text masks what is typed, and it uses a password
 * keyboard variation. Answer changes are queued onto the UI thread and refresh the text only once
 * a view exists. Speech input is turned off.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.PasswordAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * Controller for an answer on a question that calls for a password string, which is
 * entered as masked text.
 */

public class PasswordQuestionController
    extends TextQuestionControllerBase
{
    private PasswordAnswer answer;

    public PasswordQuestionController (PasswordAnswer answer)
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
                    // view is null until createView has run, so earlier changes are dropped.
                    if (view != null)
                        updateEditText();
                }
            });
    }

    @Override
    public PasswordAnswer getAnswer()
    {
        return answer;
    }

    @Override
    protected String getAnswerText()
    {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText (String text)
    {
        // Unlike the integer controller, no parsing is done; any string is stored as given.
        answer.setAnswer (text);
    }

    @Override
    protected void configureAnswerWidget (EditText editText)
    {
        // Shows each typed character as a mask on screen, while the answer keeps the real text.
        editText.setTransformationMethod (new PasswordTransformationMethod());
    }

    @Override
    protected int getInputType()
    {
        // The password variation tells the keyboard that the text is a password.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    @Override
    protected boolean supportsSpeech (Context context)
    {
        return false;
    }
}
