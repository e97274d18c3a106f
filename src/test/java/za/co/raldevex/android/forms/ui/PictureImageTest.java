/*
 * Tests the picture form's image question. Camera and gallery replies are played through
 * Robolectric's record of started activities, the saved answer is viewed, kept or discarded, and
 * the kept file is compared byte for byte with what the server stored on submit. NATIVE graphics
 * mode gives real Bitmap encoding and decoding. Answers are saved off the main thread, so waitFor
 * polls for them. The static helpers below are also used by the signature and sketch tests.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureImageTest {

    /**
     * Resource path of the form definition that FormDriver.openForm installs.
     */
    static final String FORM = "/picture/picture.xml";

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void cameraPhotoIsViewedKeptAndUploadedWithTheSubmission() throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View photo = FormDriver.question(form, "Photo");
        View viewButton = photo.findViewById(R.id.ImageAnswerViewButton);
        // The View button stays hidden until the question has an answer.
        assertEquals(View.GONE, viewButton.getVisibility());

        photo.findViewById(R.id.ImageAnswerCameraButton).performClick();
        // No camera runs. The shadow records the started intent so the test can play the camera
        // and reply.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a 64 by 48 red JPEG to the output URI the app supplied.
        takePhoto(camera, 64, 48, Color.RED);
        // The reply carries no data: the photo reaches the app only through the output URI.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        final ExternalFileAnswer answer = answer("/picture/photo");
        // The answer is stored off the main thread, hence the polling.
        waitFor(answer::hasAnswer);
        waitFor(() -> viewButton.getVisibility() == View.VISIBLE);

        viewButton.performClick();
        Activity viewer = AppDriver.startNextActivity();
        assertTrue(viewer instanceof ImageViewActivity);
        ImageView image = viewer.findViewById(R.id.ImageViewActivityImageView);
        // Also waits until any dialog shown while loading the image has gone.
        waitFor(() -> image.getDrawable() != null && AppDriver.shownDialog() == null);
        viewer.findViewById(R.id.ImageViewActivityKeepButton).performClick();
        assertTrue(viewer.isFinishing());
        assertTrue(answer.hasAnswer());

        // The kept file is read before submitting and then compared with the server's copy, so an
        // upload that changed its bytes fails the test.
        byte[] sent = Files.readAllBytes(new File(answer.getSavableAnswer()).toPath());
        String xml = FormDriver.submit(server, form);
        assertArrayEquals(sent, uploadedImage(server, xml, "photo"));
    }

    @Test
    public void galleryImageIsDiscardedFromTheViewerAndCancelledOrEmptyCameraResultsLeaveNoAnswer()
            throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View photo = FormDriver.question(form, "Photo");
        View viewButton = photo.findViewById(R.id.ImageAnswerViewButton);
        ExternalFileAnswer answer = answer("/picture/photo");

        photo.findViewById(R.id.ImageAnswerGalleryButton).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The picked image lives in the app's cache and comes back as a file URI, as a gallery
        // reply's data would.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(picked, 40, 30, Color.BLUE);
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> answer.hasAnswer() && viewButton.getVisibility() == View.VISIBLE
                && AppDriver.shownDialog() == null);
        // A stored width of 40 equals the picked image's width, showing the gallery image was
        // stored without resizing.
        Bitmap stored = android.graphics.BitmapFactory.decodeFile(answer.getSavableAnswer());
        assertEquals(40, stored.getWidth());

        viewButton.performClick();
        Activity viewer = AppDriver.startNextActivity();
        ImageView image = viewer.findViewById(R.id.ImageViewActivityImageView);
        waitFor(() -> image.getDrawable() != null);
        // The path is taken before Discard, because afterwards the answer no longer holds it.
        String file = answer.getSavableAnswer();
        viewer.findViewById(R.id.ImageViewActivityDiscardButton).performClick();
        assertTrue(viewer.isFinishing());
        assertFalse(answer.hasAnswer());
        // Discard deletes the file as well as the answer.
        assertFalse(new File(file).exists());
        waitFor(() -> viewButton.getVisibility() == View.GONE);

        // The camera app cancelled, then the camera app said OK but wrote nothing.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            photo.findViewById(R.id.ImageAnswerCameraButton).performClick();
            ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
            shadowOf(form).receiveResult(camera.intent, result, null);
            // Idling runs any posted work from the reply. Nothing should change, so there is no
            // condition to wait for.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(answer.hasAnswer());
            assertEquals(View.GONE, viewButton.getVisibility());
        }
    }

    // ------------------------------------------------------------ shared by the Picture tests

    /** Opens the picture form, with its sketch background resource on the server, on a device with a camera. */
    static FormCompletionActivity openPictureForm(ServerRule server) throws IOException {
        // Makes PackageManager report a camera feature on the test device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Copies the plan image into the server's resources under the name the form's sketch
        // background is fetched by.
        server.copy("/picture/plan.png", "resources/3-plan.png");
        return FormDriver.openForm(server, FORM);
    }

    static ExternalFileAnswer answer(String path) throws Exception {
        // The cast throws if the question's answer is not file-backed.
        return (ExternalFileAnswer) FormStore.getInstance().getActiveSubmission().getAnswer(path);
    }

    static void writeJpeg(File file, int width, int height, int color) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            writeJpeg(out, width, height, color);
        }
    }

    private static void writeJpeg(OutputStream out, int width, int height, int color) {
        // A one-colour ARGB_8888 bitmap saved as JPEG at quality 90. JPEG is lossy, so the tests
        // compare its colours with a tolerance.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /**
     * The camera app: it can open no file in the app's private storage, so it writes its photo
     * through the content resolver to the content URI that it was given, with the write permission
     * that the intent grants.
     */
    static void takePhoto(ShadowActivity.IntentForResult camera, int width, int height, int color)
            throws IOException {
        // Checks that the app set up the intent for a real camera: a content URI and a write grant
        // on it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Writes through the content resolver, not a file path, just as an outside camera app
        // would have to.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            writeJpeg(out, width, height, color);
        }
    }

    /** FormDriver.submit, then waits for the form screen to close (used by the Device tests). */
    static String submit(FormCompletionActivity form, ServerRule server) throws Exception {
        String xml = FormDriver.submit(server, form);
        // FormDriver.submit returns before the form screen has closed.
        waitFor(form::isFinishing);
        return xml;
    }

    /** The bytes of the image that the server stored for the question's element in the submission XML. */
    static byte[] uploadedImage(ServerRule server, String xml, String element) throws IOException {
        // Finds the element's imageIdentifier attribute. For <photo a="1" imageIdentifier="abc">
        // the group is abc, and the server must hold abc.jpg.
        Matcher m = Pattern.compile("<" + element + "[^>]*imageIdentifier=\"([^\"]+)\"").matcher(xml);
        // On a miss, the whole XML becomes the failure message.
        assertTrue(xml, m.find());
        // listFiles returns null when the submissions directory is missing, so the null check
        // turns that case into a plain failure.
        File[] dirs = new File(server.org(), "submissions").listFiles(File::isDirectory);
        assertNotNull(dirs);
        // Every submission directory is searched, and the first one holding the image wins.
        for (File dir : dirs) {
            File image = new File(dir, m.group(1) + ".jpg");
            if (image.isFile()) {
                return Files.readAllBytes(image.toPath());
            }
        }
        throw new AssertionError("no image " + m.group(1) + " on the server");
    }
}
