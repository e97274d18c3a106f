package za.co.raldevex.android.forms.data.answers;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.QuestionController;
import za.co.raldevex.android.forms.controllers.ResourceQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.ResourceQuestion;

/**
 * Stores a resource answer.
 * 
 */
public class ResourceAnswer extends Answer {
	private ResourceQuestion question;			//the question associated with this answer

	/**
	 * Creates a new ResourceAnswer
	 * 
	 * @param question		the question this answer answers
	 * @param parent		the parent node of this answer, or null
	 * @param answerListener	attach one to be notified when this answer changes (null for no listener)
	 */
	public ResourceAnswer(ResourceQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * Gets the {@link ResourceQuestion} associated with this answer
	 */
	@Override
	public ResourceQuestion getQuestion() {
		return this.question;
	}

	/**
	 * A resource answer never provides an answer
	 */
	@Override
	public boolean hasAnswer() {
		// Always false, so required checks see no answer and nothing is stored.
		return false;
	}

	/**
	 * No action needed, as no value is retrieved from a resource answer
	 */
	@Override
	public void clearAnswer() {
	}
	
	/**
	 * Parses a string for storage
	 * 
	 * @param text		valid only when the text has no substance
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Null, empty or whitespace-only text is accepted and ignored. Anything else throws.
		if (text != null && text.trim().length() > 0) {
			throw new ParseException("ResourceAnswer.parseAnswer: '" + text + "' for question " + getQuestion().getPath() + " cannot have an answer.", 0);
		}
	}

	/**
	 * @return null, as nothing should be stored
	 */
	@Override
	public String getSavableAnswer() {
		// Null means no value is stored for this question.
		return null;
	}

	/**
	 * Creates another {@link QuestionController} object associated with this answer
	 */
	@Override
	public QuestionController createController() {
		return new ResourceQuestionController(this);
	}

}
