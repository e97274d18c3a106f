/*
 * Reports Type.DECIMAL and builds a DecimalAnswer tied to this question, the parent data node and
 * the listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.DecimalAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class DecimalQuestion extends Question {

	DecimalQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.DECIMAL;
	}

	public DecimalAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new DecimalAnswer(this, parent, listener);
	}
}
