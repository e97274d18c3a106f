/*
 * Reports Type.INTEGER and builds an IntegerAnswer tied to this question, the parent data node and
 * the listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.IntegerAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class IntegerQuestion extends Question {

	IntegerQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.INTEGER;
	}

	public IntegerAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new IntegerAnswer(this, parent, listener);
	}
}
