/*
 * Reports Type.PASSWORD and builds a PasswordAnswer tied to this question, the parent data node
 * and the listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.PasswordAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class PasswordQuestion extends Question {
	
	PasswordQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.PASSWORD;
	}

	public PasswordAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new PasswordAnswer(this, parent, listener);
	}
}
