package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.SignatureQuestionController;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.SignatureQuestion;

/**
 * The answer to a {@link za.co.raldevex.android.forms.data.questions.SignatureQuestion}.
 * The answer data is a JPEG image, which is saved as an external file.
 */
public class SignatureAnswer extends ExternalFileAnswer {
    private SignatureQuestion question;

    public SignatureAnswer(SignatureQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public SignatureQuestion getQuestion() {
        return question;
    }

    /**
     * Sets the answer to the indicated signature image.
     * @param  context current context
     * @param  image   the signature image, or null to clear the answer
     */
    public void setAnswer(Context context, Bitmap image)
            throws IOException {
        if (image == null) {
            // The cast selects the File overload of setAnswer rather than recursing into this
            // method.
            setAnswer(context, (File) null);
        }
        else {
            // Optimize the file size consistent with the requested
            // question quality setting
            int quality = question.qualityForSize(
                image.getWidth(),
                image.getHeight() );
            setAnswer(context, image, Bitmap.CompressFormat.JPEG, quality, ExifInterface.ORIENTATION_UNDEFINED);
        }
    }

    /**
     * Always throws, since signature answers cannot be set externally.
     * @param  context current context
     * @param  data    the JPEG image data
     */
    @Override
    public void parseAnswer(Context context, byte[] data)
            throws FormException, IOException {
        // This always throws, so a signature can only come from setAnswer with a Bitmap.
        throw new FormException("Setting signature answers externally is not allowed");
    }

    @Override
    public SignatureQuestionController createController() {
        return new SignatureQuestionController(this);
    }

    @Override
    protected String getFileExtension() {
        // This must match the JPEG compression used when the image is stored.
        return "jpg";
    }
}
