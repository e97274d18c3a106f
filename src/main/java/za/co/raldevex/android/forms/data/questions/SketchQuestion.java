package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;

import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.SketchAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

/**
 * Sketch question whose background image is named by an extra attribute and resolved through the
 * shared ResourceStore.
 */
public class SketchQuestion extends ImageQuestionBase {
    /**
     * Name of the extra attribute that holds the background resource identifier.
     */
    public static final String BACKGROUND_RESOURCE_ATTRIBUTE_NAME = "backgroundResource";

    private String backgroundResourceIdentifier;

    SketchQuestion(ProtoQuestion protoQuestion)
    {
        super(protoQuestion);
        // Only the identifier is kept here. The resource itself is looked up on each call to
        // getBackgroundResource.
        this.backgroundResourceIdentifier = protoQuestion.getExtraAttribute(BACKGROUND_RESOURCE_ATTRIBUTE_NAME);
    }
    
    @Override
    public Type getType()
    {
        return Type.SKETCH;
    }

    @Override
    public SketchAnswer createAnswer(DataModelNode parent, AnswerListener listener)
    {
        return new SketchAnswer(this, parent, listener);
    }

    /**
     * Writes the background resource back as well, so it survives the form being read back from
     * the database.
     */
    @Override
    public HashMap<String, String> getExtraAttributes()
    {
        HashMap<String, String> extras = super.getExtraAttributes();
        if (this.backgroundResourceIdentifier != null) {
            extras.put(BACKGROUND_RESOURCE_ATTRIBUTE_NAME, this.backgroundResourceIdentifier);
        }
        return extras;
    }

    /**
     * Gets the Resource that provides this question's background image.
     * @return The Resource that provides this question's background image.
     */
    public Resource getBackgroundResource()
    {
        // This is not cached, so the result reflects the store's contents at the time of the call.
        return ResourceStore.getInstance().getResource(this.backgroundResourceIdentifier);
    }
}
