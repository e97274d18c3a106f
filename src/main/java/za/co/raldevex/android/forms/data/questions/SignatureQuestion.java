/*
 * Models a signature question by reusing ImageQuestionBase. It reports the SIGNATURE type and
 * builds a SignatureAnswer for the given parent node and listener.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.SignatureAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class SignatureQuestion extends ImageQuestionBase {
   
	// **************************** constructor ***************************************
	
	SignatureQuestion(ProtoQuestion proto) {
		super(proto);
	}

	// ***************************** public interface ***********************************
	
	@Override
	public Type getType() {
		return Question.Type.SIGNATURE;
	}
	
	/**
	 * Declares SignatureAnswer as the return type, so callers need no cast.
	 */
	@Override
	public SignatureAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new SignatureAnswer(this, parent, listener);
	}
}
