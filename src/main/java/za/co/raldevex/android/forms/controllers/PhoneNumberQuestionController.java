/*
 * Connects a PhoneNumberAnswer to the text-entry behaviour of TextQuestionControllerBase, passing
 * the string unchanged in both directions with a phone keypad. Answer changes are queued onto the
 * UI thread and refresh the text only once a view exists. Speech input is turned off.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.PhoneNumberAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * Controller for an answer on a question that calls for a phone number string.
 */

public class PhoneNumberQuestionController
    extends TextQuestionControllerBase
{
    private PhoneNumberAnswer answer;

    public PhoneNumberQuestionController (PhoneNumberAnswer answer)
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
                    // view is null until createView has run, so changes before then are dropped.
                    if (view != null)
                        updateEditText();
                }
            });
    }

    @Override
    public PhoneNumberAnswer getAnswer()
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
        // No format check is done here; the string goes to the answer as typed.
        answer.setAnswer (text);
    }

    @Override
    protected int getInputType()
    {
        // The phone keypad limits the keys offered to digits and dialling symbols.
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected boolean supportsSpeech (Context context)
    {
        return false;
    }
}
