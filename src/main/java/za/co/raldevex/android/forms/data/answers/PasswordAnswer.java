package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.PasswordQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.PasswordQuestion;

/**
 * PasswordAnswer stores the answer to a password question
 * 
 */
public class PasswordAnswer extends Answer {
	private PasswordQuestion question;			//the question associated with this answer
	private String answer;				//the password of this answer (if any); no answer means the answer is empty

	/**
	 * Creates a new PasswordAnswer
	 * 
	 * @param question		the question this answer answers
	 * @param parent		the parent node of this answer, or null
	 * @param answerListener	attach one to be notified when this answer changes (null for no listener)
	 */
	public PasswordAnswer(PasswordQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * Returns the {@link PasswordQuestion} associated with this answer
	 */
	@Override
	public PasswordQuestion getQuestion() {
		return this.question;
	}

	/**
	 * Determines whether an answer has been given
	 */
	@Override
	public boolean hasAnswer() {
		// An empty string is stored but counts as no answer.
		return this.answer != null && this.answer.length() > 0;
	}

	/**
	 * Clears the answer, so that the answer is considered null
	 */
	@Override
	public void clearAnswer() {
		setAnswer(null);
	}
	
	/**
	 * Gets the password of this answer (if any)
	 */
	public String getAnswer() {
		return this.answer;
	}
	
	/**
	 * Sets the password of this answer
	 * 
	 * @param answer		the password; null clears the answer
	 */
	public void setAnswer(String answer) {
		// Null to "" counts as a change and notifies listeners, even though hasAnswer stays false.
		boolean valueChanged = this.answer == null ? answer != null : answer == null ? true : !this.answer.equals(answer);
		if (valueChanged) {
			this.answer = answer;
			answerChanged();
		}
	}
	
	/**
	 * Gets a text form of the answer suitable for saving to a {@link Submission}
	 */
	@Override
	public String getSavableAnswer() {
		// The password is returned exactly as stored. Null when never set or cleared.
		return this.answer;
	}
	
	/**
	 * Parses the given text into the password of this answer
	 * 
	 * @param text		the password text
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Any text is accepted without checks. Null clears the answer.
		setAnswer(text);
	}

	/**
	 * Makes this answer a clone of an existing answer
	 * 
	 * @param existingAnswer			an existing answer of the same type (not null)
	 */
	@Override
	public void clone(Answer existingAnswer, Context context) {
		// copy what is specific to a password answer
		setAnswer(((PasswordAnswer) existingAnswer).answer);
		// complete the copy
		super.clone(existingAnswer, context);
	}

	/**
	 * Creates another {@link QuestionController} object associated with this answer
	 */
	@Override
	public PasswordQuestionController createController() {
		return new PasswordQuestionController(this);
	}

}
