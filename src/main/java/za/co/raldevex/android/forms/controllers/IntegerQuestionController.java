/*
 * Connects an IntegerAnswer to the text-entry behaviour of TextQuestionControllerBase. The stored
 * Long is shown as decimal text, and typed text goes to the answer's parseAnswer, which may throw
 * ParseException. Answer changes are queued onto the UI thread and refresh the edit text only once
 * a view exists. The keyboard is numeric and allows a sign, and speech input is turned off.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import java.text.ParseException;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.IntegerAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * Controller for an answer on a question that calls for an integer value.
 */

public class IntegerQuestionController
    extends TextQuestionControllerBase
{
    private IntegerAnswer answer;

    public IntegerQuestionController (IntegerAnswer answer)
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
                    // view stays null until createView has run, so changes that arrive before the
                    // view is built are dropped and the text is read from the answer later.
                    if (view != null)
                        updateEditText();
                }
            });
    }

    @Override
    public IntegerAnswer getAnswer()
    {
        return answer;
    }

    @Override
    protected String getAnswerText()
    {
        Long value = answer.getAnswer();
        // An unanswered question yields null text rather than "null"; for example, -42 gives
        // "-42".
        return value == null ? null : value.toString();
    }

    @Override
    protected void setAnswerText (String text)
        throws ParseException
    {
        // Parsing and range checks belong to IntegerAnswer; a ParseException goes back to the base
        // class caller.
        answer.parseAnswer (text);
    }

    @Override
    protected int getInputType()
    {
        // SIGNED allows a leading minus, so negative values can be typed.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    @Override
    protected boolean supportsSpeech (Context context)
    {
        return false;
    }
}
