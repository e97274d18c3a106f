/*
 * Email question kind that reports Type.EMAIL and builds an EmailAnswer. It carries one flag, read
 * from the ValidateFormat extra attribute at construction and exposed through validateFormat().
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.EmailAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class EmailQuestion extends Question {
	public static final String EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME = "ValidateFormat";
	private boolean validateFormat;

	EmailQuestion(ProtoQuestion proto) {
		super(proto);
		String mustValidateFormat = proto.getExtraAttribute(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME);
		// A missing value, or any value other than "true" in any case, gives false.
		validateFormat = Boolean.parseBoolean(mustValidateFormat);
	}

	public Type getType() {
		return Type.EMAIL;
	}

	public EmailAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new EmailAnswer(this, parent, listener);
	}

	public HashMap<String, String> getExtraAttributes() {
		HashMap<String, String> extras;
		// The key is written back only when the flag is true; when it is false, the superclass's
		// attributes are returned as they are.
		if (!validateFormat) {
			extras = super.getExtraAttributes();
		} else {
			extras = getNonNullExtraAttributes();
			extras.put(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME, Boolean.toString(validateFormat));
		}
		return extras;
	}

	public boolean validateFormat() {
		return validateFormat;
	}
}
