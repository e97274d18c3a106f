/*
 * Reports Type.PHONE_NUMBER and builds a PhoneNumberAnswer tied to this question, the parent data
 * node and the listener; every other setting comes from the ProtoQuestion through the superclass.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.PhoneNumberAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class PhoneNumberQuestion extends Question {

	PhoneNumberQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.PHONE_NUMBER;
	}

	public PhoneNumberAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new PhoneNumberAnswer(this, parent, listener);
	}
}
