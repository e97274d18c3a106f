package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.SketchQuestionController;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.SketchQuestion;

/**
 * The answer to a {@link za.co.raldevex.android.forms.data.questions.SketchQuestion}.
 * The answer data is a JPEG image, which is saved as an external file.
 */
public class SketchAnswer extends ExternalFileAnswer {
    private SketchQuestion question;

    public SketchAnswer(SketchQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public SketchQuestion getQuestion() {
        return question;
    }

    /**
     * Sets the answer to the indicated sketch image.
     * @param  context current context
     * @param  image   the sketch image, or null to clear the answer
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
                image.getHeight());
            setAnswer(context, image, Bitmap.CompressFormat.JPEG, quality, ExifInterface.ORIENTATION_UNDEFINED);
        }
    }

    /**
     * Sets the answer from raw image data, stored as a JPEG.
     * @param  context current context
     * @param  data    the image data
     */
    @Override
    public void parseAnswer(Context context, byte[] data)
            throws FormException, IOException {
        // Decode the image data
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        // decodeByteArray returns null for data that is not a decodable image. That is reported as
        // a FormException, and the current answer is not cleared.
        if (image == null)
            throw new FormException("Failed to decode sketch answer data");
        // Store the decoded image as a full-quality JPEG
        setAnswer(context, image, Bitmap.CompressFormat.JPEG, 100, ExifInterface.ORIENTATION_UNDEFINED);
    }

    @Override
    public SketchQuestionController createController() {
        return new SketchQuestionController(this);
    }

    @Override
    protected String getFileExtension() {
        // This must match the JPEG compression used when the image is stored.
        return "jpg";
    }
}
