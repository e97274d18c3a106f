package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.StringQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.StringQuestion;

/**
 * An answer to a {@link za.co.raldevex.android.forms.data.questions.StringQuestion}.
 */
public class StringAnswer extends Answer {
    private StringQuestion question;
    private String answer;

    public StringAnswer(StringQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public StringQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        // An empty string counts as unanswered, although it is stored and saved as "" rather than
        // null.
        return answer != null && answer.length() > 0;
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    /**
     * Gets the string answer value
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * Sets the string answer value
     * @param  answer the string answer, or null
     */
    public void setAnswer(String answer) {
        // This is a null-safe inequality test. null and "" count as different, so switching
        // between them notifies.
        if (this.answer == null ? answer != null : (answer == null || !this.answer.equals(answer))) {
            this.answer = answer;
            answerChanged();
        }
    }

    /**
     * Gets the string value
     */
    @Override
    public String getSavableAnswer() {
        return answer;
    }

    /**
     * Sets the string answer from a string
     * @param  answerString the string answer
     */
    @Override
    public void parseAnswer(String answerString) throws ParseException {
        // No trimming or validation is done. Every string is accepted, so this never throws
        // ParseException.
        setAnswer(answerString);
    }

    /**
     * Clones the value of the indicated answer into this answer
     * @param  source   source of the new answer value
     * @param  context  context in which to interpret the answer
     */
    @Override
    public void clone(Answer source, Context context) {

        // The source must be a StringAnswer.
        setAnswer( ((StringAnswer) source).answer );

        super.clone(source, context);
    }

    @Override
    public StringQuestionController createController() {
        return new StringQuestionController(this);
    }
}
