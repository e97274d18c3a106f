/*
 * Reports Type.DATE_TIME and builds a DateTimeAnswer tied to this question, the parent data node
 * and the listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.DateTimeAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class DateTimeQuestion extends Question {

	DateTimeQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.DATE_TIME;
	}

	public DateTimeAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new DateTimeAnswer(this, parent, listener);
	}
}
