/*
 * Reports Type.BOOLEAN and builds a BooleanAnswer tied to this question, the parent data node and
 * the listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.BooleanAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class BooleanQuestion extends Question {

	BooleanQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.BOOLEAN;
	}

	public BooleanAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new BooleanAnswer(this, parent, listener);
	}
}
