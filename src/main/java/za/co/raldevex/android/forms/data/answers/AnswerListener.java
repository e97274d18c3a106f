package za.co.raldevex.android.forms.data.answers;

/**
 * An interface for being informed of changes to an Answer.
 */
public interface AnswerListener
{
    /**
     * Called whenever an Answer has been changed.
     * @param answer The Answer that has been changed.
     */
    void answerChanged(Answer answer);
}
