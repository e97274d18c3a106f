/*
 * Models a question tied to a resource identifier, read and trimmed from the proto's
 * resourceIdentifier extra attribute. It reports the RESOURCE type, builds a ResourceAnswer, and
 * writes the identifier back under the same key.
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.ResourceAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class ResourceQuestion extends Question {

    public static final String RESOURCE_ATTRIBUTE_NAME = "resourceIdentifier";

    private String resourceIdentifier;

    ResourceQuestion(ProtoQuestion proto) {
        super(proto);

        resourceIdentifier = cleanString(proto.getExtraAttribute(
                RESOURCE_ATTRIBUTE_NAME));
    }

    public String getResourceIdentifier() {
        return this.resourceIdentifier;
    }

    @Override
    public Type getType() {
        return Type.RESOURCE;
    }

    @Override
    public ResourceAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new ResourceAnswer(this, parent, listener);
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> result;
        // Without an identifier, the base attributes are returned as they are and may be null.
        // With one, a non-null map is used so the identifier can be added to it.
        if (this.resourceIdentifier == null) {
            result = super.getExtraAttributes();
        } else {
            result = getNonNullExtraAttributes();
            result.put(RESOURCE_ATTRIBUTE_NAME, this.resourceIdentifier);
        }
        return result;
    }
}
