/*
 * Tests the sketch question. The pad starts with the form's background resource, and red, green,
 * black and white pens, the eraser, and camera or gallery backgrounds all act on its bitmap.
 * Pixels are checked with a colour tolerance before the sketch is saved, viewed and compared with
 * the server's upload. Further tests check that the background resource survives reading the form
 * back from the database, and that a pad resized after drawing counts as blank. Helpers come from
 * the image and signature tests.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.PictureImageTest.answer;
import static za.co.raldevex.android.forms.ui.PictureImageTest.openPictureForm;
import static za.co.raldevex.android.forms.ui.PictureImageTest.takePhoto;
import static za.co.raldevex.android.forms.ui.PictureImageTest.uploadedImage;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;
import static za.co.raldevex.android.forms.ui.PictureImageTest.writeJpeg;
import static za.co.raldevex.android.forms.ui.PictureSignatureTest.failingSave;
import static za.co.raldevex.android.forms.ui.PictureSignatureTest.openCapture;
import static za.co.raldevex.android.forms.ui.PictureSignatureTest.save;
import static za.co.raldevex.android.forms.ui.PictureSignatureTest.stroke;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;
import za.co.raldevex.android.forms.data.questions.SketchQuestion;
import za.co.raldevex.android.forms.data.sql.FormsSqlHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSketchTest {

    /** The colour of /picture/plan.png, the form's background resource. */
    private static final int PLAN = Color.rgb(0x20, 0xa0, 0x40);

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void sketchOnTheFormsBackgroundWithEachPenAndTheEraserIsSavedViewedAndUploaded()
            throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View question = FormDriver.question(form, "Sketch");
        Activity capture = openCapture(question, R.id.SketchAnswerCaptureButton);
        DrawingCaptureView pad = capture.findViewById(R.id.SketchAnswerCaptureView);
        // Runs posted work so the capture screen finishes setting up before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // The display draws the screen once, and the pending background with it.
        View screen = capture.getWindow().getDecorView();
        // Robolectric never draws on its own, so the decor view is drawn once into a throwaway
        // bitmap of the screen's size.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        // One stroke per pen at y 20, 40, 60 and 80. The eraser then runs over x 70 to 90 of the
        // red line.
        pen(capture, R.id.RedPenMenuItem);
        stroke(pad, 10, 20, 90, 20);
        pen(capture, R.id.GreenPenMenuItem);
        stroke(pad, 10, 40, 90, 40);
        pen(capture, R.id.BlackPenMenuItem);
        stroke(pad, 10, 60, 90, 60);
        pen(capture, R.id.WhitePenMenuItem);
        stroke(pad, 10, 80, 90, 80);
        pen(capture, R.id.EraserMenuItem);
        stroke(pad, 70, 20, 90, 20);
        Bitmap drawn = pad.getBitmap();
        // (30, 20) is red the eraser never reached, while (80, 20) lies under the eraser and reads
        // white.
        assertColor(Color.RED, drawn.getPixel(30, 20));
        assertColor(Color.WHITE, drawn.getPixel(80, 20));
        assertColor(Color.GREEN, drawn.getPixel(30, 40));
        assertColor(Color.BLACK, drawn.getPixel(30, 60));
        assertColor(Color.WHITE, drawn.getPixel(30, 80));
        // y 120 lies below every stroke, so only the background shows there.
        assertColor(PLAN, drawn.getPixel(30, 120));
        save(capture, R.id.SketchAnswerSaveButton);

        ExternalFileAnswer answer = answer("/picture/sketch");
        Bitmap saved = BitmapFactory.decodeFile(answer.getSavableAnswer());
        // The saved sketch keeps the pad's width, and the background colour survives the save.
        assertEquals(pad.getWidth(), saved.getWidth());
        assertColor(PLAN, saved.getPixel(30, 120));

        View viewButton = question.findViewById(R.id.SketchAnswerViewButton);
        waitFor(() -> viewButton.getVisibility() == View.VISIBLE);
        viewButton.performClick();
        Activity viewer = AppDriver.startNextActivity();
        ImageView image = viewer.findViewById(R.id.ImageViewActivityImageView);
        waitFor(() -> image.getDrawable() != null);
        viewer.findViewById(R.id.ImageViewActivityKeepButton).performClick();

        byte[] sent = Files.readAllBytes(new File(answer.getSavableAnswer()).toPath());
        assertArrayEquals(sent, uploadedImage(server, FormDriver.submit(server, form), "sketch"));
    }

    @Test
    public void cameraAndGalleryImagesBecomeTheBackgroundClearBlanksItAndAFailedSaveShowsItsError()
            throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View question = FormDriver.question(form, "Sketch");
        Activity capture = openCapture(question, R.id.SketchAnswerCaptureButton);
        DrawingCaptureView pad = capture.findViewById(R.id.SketchAnswerCaptureView);
        shadowOf(Looper.getMainLooper()).idle();

        // pen only clicks a menu item, so it also opens the camera.
        pen(capture, R.id.OpenCameraMenuItem);
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        takePhoto(camera, 40, 30, Color.BLUE);
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The 40 by 30 photo is much smaller than the pad, yet its blue sits at the pad's centre,
        // showing the photo became the background.
        assertColor(Color.BLUE, pad.getBitmap().getPixel(pad.getWidth() / 2, pad.getHeight() / 2));

        // The Clear menu item blanks the pad, background included.
        pen(capture, R.id.ClearSketchMenuItem);
        assertTrue(pad.isBlank());

        pen(capture, R.id.OpenGalleryMenuItem);
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(picked, 40, 30, Color.YELLOW);
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertColor(Color.YELLOW, pad.getBitmap().getPixel(pad.getWidth() / 2, pad.getHeight() / 2));

        // The Clear button also blanks the gallery background.
        capture.findViewById(R.id.SketchAnswerClearButton).performClick();
        assertTrue(pad.isBlank());
        stroke(pad, 10, 10, 90, 90);
        failingSave(capture, pad, R.id.SketchAnswerSaveButton);
    }

    @Test
    public void theBackgroundResourceOutlivesReadingTheFormBackFromTheDatabase() throws Exception {
        openPictureForm(server);
        // A fresh helper reads the stored form from the database, not from memory.
        FormsSqlHelper sql = new FormsSqlHelper(RuntimeEnvironment.getApplication());
        int read = 0;
        for (long key : sql.getFormKeys()) {
            Form form = sql.getForm(key, false);
            // Forms without a model name are skipped, and exactly one form must carry one.
            if (form.getModelName() != null) {
                // The questions, and with them the sketch's background resource, are only there
                // after the definition is loaded.
                sql.loadFormDefinition(form);
                SketchQuestion sketch = (SketchQuestion) form.getQuestion("/picture/sketch");
                assertNotNull(sketch.getBackgroundResource());
                read++;
            }
        }
        assertEquals(1, read);
    }

    @Test
    public void aPadResizedAfterDrawingIsBlankSoSavingItWithAPenChosenLeavesNoSketch() throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        Activity capture = openCapture(FormDriver.question(form, "Sketch"), R.id.SketchAnswerCaptureButton);
        DrawingCaptureView pad = capture.findViewById(R.id.SketchAnswerCaptureView);
        stroke(pad, 10, 20, 90, 20);
        // The pad is laid out at a new size, which discards what was drawn.
        pad.layout(0, 0, pad.getWidth(), pad.getHeight() / 2);
        // Choosing a pen after the resize is not drawing, so the pad is still blank when saved.
        pen(capture, R.id.RedPenMenuItem);
        save(capture, R.id.SketchAnswerSaveButton);
        assertFalse(answer("/picture/sketch").hasAnswer());
    }

    private static void pen(Activity capture, int menuItemId) {
        // clickMenuItem returns false when no item with that id is handled, so the assertion
        // catches a wrong id.
        assertTrue(shadowOf(capture).clickMenuItem(menuItemId));
    }

    private static void assertColor(int expected, int actual) {
        // Adds the absolute differences of the red, green and blue channels, ignoring alpha.
        // Expected red (255, 0, 0) against (230, 20, 10) gives 25 + 20 + 10 = 55, under 90, so it
        // passes.
        int d = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected %08x, got %08x", expected, actual), d < 90);
    }
}
