/*
 * Reports Type.IMAGE and builds an ImageAnswer for this question, its parent node and the
 * listener; it inherits the camera-only, original-size and quality rules from ImageQuestionBase.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.ImageAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class ImageQuestion extends ImageQuestionBase {

	ImageQuestion(ProtoQuestion proto) {
		super(proto);
	}

	public Type getType() {
		return Type.IMAGE;
	}

	public ImageAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new ImageAnswer(this, parent, listener);
	}
}
