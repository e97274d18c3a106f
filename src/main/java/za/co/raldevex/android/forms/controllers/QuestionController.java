/*
 * Base for controllers that each present one Answer inside a FormTrackingActivity. The constructor
 * registers the controller as the answer's listener, and destroy removes it and drops the
 * activity. Subclasses build their own answer widget and pass it to createView(activity,
 * answerView), which inflates the shared frame with title, description and validation text, nests
 * the widget, and records activity and view. updateAppearance derives visibility from the hidden
 * and relevant flags and read-only state from the calculated and readonly flags, calling
 * updateReadonly only when that state changes. Most methods use view or the text fields and assume
 * createView has already run.
 */
package za.co.raldevex.android.forms.controllers;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

/**
 * The basis of all classes that control and present the answer on an android form question.
 * Question controllers listen to a single Answer object and actually present it in an
 * activity, allow the user to edit it, capturing user inputs and updating the answer
 * accordingly. Every activity that needs to show a single question has a question
 * controller that is appropriate for the question's type.
 */

abstract public class QuestionController
    implements AnswerListener
{
    abstract public Answer getAnswer();

    public String getQuestionIdentifier()
    {
        return getAnswer().getQuestion().getIdentifier();
    }

    public void destroy()
    {
        getAnswer().removeListener (this);
        // Subclasses test activity for null to stop UI work after destroy.
        activity = null;
    }

    public void updateAppearance()
    {
        Answer answer = getAnswer();
        updateTitleAndDescription();

        // A hidden question or an irrelevant answer is GONE, so it takes no space.
        int visibility =
            answer.getQuestion().isHidden() || ! answer.isRelevant()
                ? View.GONE
                : View.VISIBLE;

        if (view.getVisibility() != visibility)
            view.setVisibility (visibility);

        boolean readonly = answer.isCalculated() || answer.isReadonly();
        // Focus is offered only to visible, editable questions; a calculated answer counts as
        // read-only.
        boolean focusable = (visibility == View.VISIBLE) && ! readonly;

        view.setFocusable (focusable);
        view.setFocusableInTouchMode (focusable);
        // When the frame gains focus, posting defers focusOnAnswerInput until the current focus
        // change completes, so a subclass can move focus to its input.
        view.setOnFocusChangeListener (new View.OnFocusChangeListener()
            {
                public void onFocusChange (View v, boolean hasFocus)
                {
                    if (hasFocus)
                        view.post (new Runnable()
                            {
                                public void run()
                                {
                                    focusOnAnswerInput();
                                }
                            });
                }
            });

        // wasReadonly starts false, so updateReadonly is first called only once the answer becomes
        // read-only.
        if (readonly != wasReadonly)
        {
            updateReadonly (readonly);
            wasReadonly = readonly;
        }
    }

    public boolean updateValidation()
    {
        String text = getAnswer().getValidationError (activity);
        // Null or empty text means no error; the result is true only when an error is shown.
        boolean isVisible = (text != null) && (text.length() > 0);

            validationTextView.setText (isVisible ? text : "");
        validationTextView.setVisibility (isVisible ? View.VISIBLE : View.GONE);

        return isVisible;
    }

    public boolean isVisibleOnScreen (Rect parentVisibleArea)
    {
        if ((view == null) || (view.getVisibility() != View.VISIBLE))
            return false;

        // Copied because getLocalVisibleRect writes into its argument; the result is false when no
        // part of the view is on screen.
        Rect visibleRect = new Rect (parentVisibleArea);
        return view.getLocalVisibleRect (visibleRect);
    }

    public int getVerticalOffsetInContainer()
    {
        // -1 marks a question that has no view or is not visible, so it has no usable position.
        return ((view == null) || (view.getVisibility() != View.VISIBLE))
            ? -1
            : view.getTop();
    }

    /**
     * The parent activity can use this hook to set the input focus in this question.
     */
    public void requestViewFocus()
    {
        if ((view != null) && (view.getVisibility() == View.VISIBLE))
            view.requestFocus();
    }

    protected void focusOnAnswerInput()
    {
        // A question of specific type can override this method to focus on the element that
        // receives input for that type.
    }

    protected View createView (FormTrackingActivity activity, View answerView)
    {
        Utils.assertTrue (activity != null);
        // activity is set before inflating, because updateAppearance and the subclasses' update
        // methods rely on it.
        this.activity = activity;

        view = View.inflate (activity, R.layout.question_view, null);

        titleTextView = (TextView) view.findViewById (R.id.QuestionTitle);
        Utils.assertTrue (titleTextView != null);

        validationTextView = (TextView) view.findViewById (R.id.QuestionValidationError);
        Utils.assertTrue (validationTextView != null);

        descriptionTextView = (TextView) view.findViewById (R.id.QuestionDescription);
        Utils.assertTrue (descriptionTextView != null);

        // A null answerView yields the frame with title, description and validation only.
        if (answerView != null)
        {
            LinearLayout innerLayout = (LinearLayout) view.findViewById (R.id.QuestionInnerLayout);
            innerLayout.addView (answerView);
        }

        updateTitleAndDescription();
        updateAppearance();

        return view;
    }

    protected void updateTitleAndDescription()
    {
        Answer answer = getAnswer();
        titleTextView.setText (answer.getTitle());
        titleTextView.setContentDescription (answer.getTitle());

        String description = answer.getDescription();

        // An empty description is hidden, so it takes no space.
        if ((description == null) || (description.length() == 0))
        {
            descriptionTextView.setText ("");
            descriptionTextView.setVisibility (View.GONE);
        }
        else
        {
            descriptionTextView.setText (description);
            descriptionTextView.setVisibility (View.VISIBLE);
            descriptionTextView.setContentDescription (description);
        }
    }

    abstract protected void updateReadonly (boolean readonly);

    public abstract View createView (FormTrackingActivity activity);
    
    protected QuestionController (Answer answer)
    {
        // Registering here means answerChanged can arrive before createView, which is why
        // subclasses check view or activity first.
        Utils.assertTrue (answer != null);
        answer.addListener (this);
    }
    
    protected TextView titleTextView;
    protected TextView validationTextView;
    protected TextView descriptionTextView;
    protected FormTrackingActivity activity;
    protected View view;
    /**
     * The read-only state last passed to updateReadonly, compared on each updateAppearance.
     */
    protected boolean wasReadonly;
}
