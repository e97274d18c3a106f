package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.PhoneNumberQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.PhoneNumberQuestion;

/**
 * PhoneNumberAnswer stores the answer to a phone number question
 * 
 */
public class PhoneNumberAnswer extends Answer {
	private PhoneNumberQuestion question;			//the question associated with this answer
	private String answer;				//the phone number of this answer (if any); no answer means the answer is empty

	/**
	 * Creates a new PhoneNumberAnswer
	 * 
	 * @param question		the question this answer answers
	 * @param parent		the parent node of this answer, or null
	 * @param answerListener	attach one to be notified when this answer changes (null for no listener)
	 */
	public PhoneNumberAnswer(PhoneNumberQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * Returns the {@link PhoneNumberQuestion} associated with this answer
	 */
	@Override
	public PhoneNumberQuestion getQuestion() {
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
	 * Clears the answer, so that it is considered to have no value
	 */
	@Override
	public void clearAnswer() {
		setAnswer(null);
	}
	
	/**
	 * Gets the phone number of this answer (if any)
	 */
	public String getAnswer() {
		return this.answer;
	}
	
	/**
	 * Sets the phone number of this answer
	 * 
	 * @param answer		the phone number; null clears the answer
	 */
	public void setAnswer(String answer) {
		// Listeners fire only on a real change. Null and "" are treated as different values.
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
		// Saved exactly as entered, with no normalisation. Null when there is no answer.
		return this.answer;
	}
	
	/**
	 * Parses the given text into the phone number of this answer
	 * 
	 * @param text		the phone number text
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Any text is accepted without format checks. Null clears the answer.
		setAnswer(text);
	}

	/**
	 * Makes this answer a clone of an existing answer
	 * 
	 * @param existingAnswer			an existing answer of the same type (not null)
	 */
	@Override
	public void clone(Answer existingAnswer, Context context) {
		// copy what is specific to a phone number answer
		setAnswer(((PhoneNumberAnswer) existingAnswer).answer);
		// complete the copy
		super.clone(existingAnswer, context);
	}

	/**
	 * Creates another {@link QuestionController} object associated with this answer
	 */
	@Override
	public PhoneNumberQuestionController createController() {
		return new PhoneNumberQuestionController(this);
	}

}
