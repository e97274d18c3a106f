/*
 * Tests the signature question. A capture screen is opened, a finger stroke is played with
 * synthetic touch events, and the drawing is saved, viewed, kept and matched against the server's
 * upload. The second test covers Discard, Clear and a save that fails. Saving runs behind a
 * progress dialog, so save waits for both the screen to finish and the dialog to go. openCapture,
 * stroke, save and failingSave are shared with the sketch tests.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.raldevex.android.forms.ui.PictureImageTest.answer;
import static za.co.raldevex.android.forms.ui.PictureImageTest.openPictureForm;
import static za.co.raldevex.android.forms.ui.PictureImageTest.uploadedImage;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSignatureTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void drawnSignatureIsSavedViewedAndUploadedWithTheSubmission() throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View question = FormDriver.question(form, "Signature");
        View viewButton = question.findViewById(R.id.SignatureAnswerViewButton);
        assertEquals(View.GONE, viewButton.getVisibility());

        Activity capture = openCapture(question, R.id.SignatureAnswerCaptureButton);
        DrawingCaptureView pad = capture.findViewById(R.id.SignatureAnswerCaptureView);
        // A horizontal stroke along y 20 from x 10 to 90, so pixel (50, 20) lies on it.
        stroke(pad, 10, 20, 90, 20);
        save(capture, R.id.SignatureAnswerSaveButton);
        ExternalFileAnswer answer = answer("/picture/sign");
        assertTrue(answer.hasAnswer());
        Bitmap saved = BitmapFactory.decodeFile(answer.getSavableAnswer());
        // The saved image is as wide as the pad, so it was not scaled on save.
        assertEquals(pad.getWidth(), saved.getWidth());
        // A red channel under 80 at (50, 20) means ink, while (50, 60) is 40 pixels below the line
        // and must stay over 200, the white pad.
        assertTrue("the stroke is dark", Color.red(saved.getPixel(50, 20)) < 80);
        assertTrue("the rest is white", Color.red(saved.getPixel(50, 60)) > 200);
        waitFor(() -> viewButton.getVisibility() == View.VISIBLE);

        viewButton.performClick();
        Activity viewer = AppDriver.startNextActivity();
        ImageView image = viewer.findViewById(R.id.ImageViewActivityImageView);
        waitFor(() -> image.getDrawable() != null);
        viewer.findViewById(R.id.ImageViewActivityKeepButton).performClick();
        assertTrue(viewer.isFinishing());

        byte[] sent = Files.readAllBytes(new File(answer.getSavableAnswer()).toPath());
        assertArrayEquals(sent, uploadedImage(server, FormDriver.submit(server, form), "sign"));
    }

    @Test
    public void discardKeepsTheSavedSignatureClearThenSaveRemovesItAndAFailedSaveShowsItsError()
            throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View question = FormDriver.question(form, "Signature");
        ExternalFileAnswer answer = answer("/picture/sign");

        Activity capture = openCapture(question, R.id.SignatureAnswerCaptureButton);
        DrawingCaptureView pad = capture.findViewById(R.id.SignatureAnswerCaptureView);
        stroke(pad, 10, 10, 60, 60);
        save(capture, R.id.SignatureAnswerSaveButton);
        // The first saved file's path, checked after the later Discard and blank save.
        String first = answer.getSavableAnswer();
        assertNotNull(first);

        // Discard leaves without touching the saved signature.
        capture = openCapture(question, R.id.SignatureAnswerCaptureButton);
        pad = capture.findViewById(R.id.SignatureAnswerCaptureView);
        // A diagonal from (5, 80) to (80, 5), unlike the first stroke.
        stroke(pad, 5, 80, 80, 5);
        capture.findViewById(R.id.SignatureAnswerDiscardButton).performClick();
        assertTrue(capture.isFinishing());
        // The same path means Discard neither rewrote nor removed the saved signature.
        assertEquals(first, answer.getSavableAnswer());

        // Clear blanks the pad; saving a blank pad removes the answer.
        capture = openCapture(question, R.id.SignatureAnswerCaptureButton);
        pad = capture.findViewById(R.id.SignatureAnswerCaptureView);
        stroke(pad, 5, 80, 80, 5);
        capture.findViewById(R.id.SignatureAnswerClearButton).performClick();
        assertTrue(pad.isBlank());
        save(capture, R.id.SignatureAnswerSaveButton);
        assertFalse(answer.hasAnswer());
        // Saving a blank pad deletes the earlier file as well as the answer.
        assertFalse(new File(first).exists());

        // A save that fails takes its progress dialog down and says so; the screen stays open.
        capture = openCapture(question, R.id.SignatureAnswerCaptureButton);
        pad = capture.findViewById(R.id.SignatureAnswerCaptureView);
        stroke(pad, 5, 80, 80, 5);
        failingSave(capture, pad, R.id.SignatureAnswerSaveButton);
    }

    // ------------------------------------------------------------ shared with PictureSketchTest

    static Activity openCapture(View question, int buttonId) {
        question.findViewById(buttonId).performClick();
        // Starts the activity the click asked for, since Robolectric does not start it by itself.
        Activity capture = AppDriver.startNextActivity();
        assertNotNull(capture);
        return capture;
    }

    /** Draws a line with the finger from (x1, y1) to (x2, y2). */
    static void stroke(View pad, float x1, float y1, float x2, float y2) {
        // The strokes use coordinates up to 90, so the pad must be laid out larger than 100 each
        // way or they would miss it.
        assertTrue("the pad has no size", pad.getWidth() > 100 && pad.getHeight() > 100);
        // All four events share one down time so they form a single gesture, with event times 10
        // ms apart.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // One move through the midpoint, e.g. (10, 20) to (90, 20) passes through (50, 20).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Taps Save and waits for the screen to close once the answer is saved. */
    static void save(Activity capture, int saveButtonId) throws Exception {
        capture.findViewById(saveButtonId).performClick();
        // The screen finishes once the save is done. Waiting again for no dialog lets the progress
        // dialog be dismissed before the caller goes on.
        waitFor(capture::isFinishing);
        waitFor(() -> AppDriver.shownDialog() == null);
    }

    /** Taps Save with the drawing's bitmap gone bad, and checks what the person sees. */
    static void failingSave(Activity capture, DrawingCaptureView pad, int saveButtonId) throws Exception {
        // A recycled bitmap can no longer be encoded, so the save fails.
        pad.getBitmap().recycle();
        capture.findViewById(saveButtonId).performClick();
        // ProgressDialog is itself an AlertDialog, so the second check is what waits for the error
        // alert instead of the progress dialog.
        waitFor(() -> AppDriver.shownDialog() instanceof AlertDialog
                && !(AppDriver.shownDialog() instanceof ProgressDialog));
        // Any progress dialog shown during the test must have been dismissed by the time the error
        // shows.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                assertFalse("the progress dialog is still up", dialog.isShowing());
            }
        }
        // A failed save leaves the capture screen open.
        assertFalse(capture.isFinishing());
    }
}
