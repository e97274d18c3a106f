/*
 * Reports Type.DATE and builds a DateAnswer tied to this question, the parent data node and the
 * listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.DateAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class DateQuestion extends Question {

	DateQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.DATE;
	}

	public DateAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new DateAnswer(this, parent, listener);
	}
}
