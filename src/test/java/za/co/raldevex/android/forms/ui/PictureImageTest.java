package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.raldevex.android.forms.ui.SendSteps.waitFor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    static final String FORM = "/picture/picture.xml";

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void cameraPhotoIsViewedKeptAndUploadedWithTheSubmission() throws Exception {
        FormCompletionActivity form = openPictureForm(server);
        View photo = FormDriver.question(form, "Photo");
        View viewButton = photo.findViewById(R.id.ImageAnswerViewButton);
        assertEquals(View.GONE, viewButton.getVisibility());

        photo.findViewById(R.id.ImageAnswerCameraButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), 64, 48, Color.RED);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        final ExternalFileAnswer answer = answer("/picture/photo");
        waitFor(answer::hasAnswer);
        waitFor(() -> viewButton.getVisibility() == View.VISIBLE);

        viewButton.performClick();
        Activity viewer = AppDriver.startNextActivity();
        assertTrue(viewer instanceof ImageViewActivity);
        ImageView image = viewer.findViewById(R.id.ImageViewActivityImageView);
        waitFor(() -> image.getDrawable() != null && AppDriver.shownDialog() == null);
        viewer.findViewById(R.id.ImageViewActivityKeepButton).performClick();
        assertTrue(viewer.isFinishing());
        assertTrue(answer.hasAnswer());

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
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(picked, 40, 30, Color.BLUE);
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> answer.hasAnswer() && viewButton.getVisibility() == View.VISIBLE
                && AppDriver.shownDialog() == null);
        Bitmap stored = android.graphics.BitmapFactory.decodeFile(answer.getSavableAnswer());
        assertEquals(40, stored.getWidth());

        viewButton.performClick();
        Activity viewer = AppDriver.startNextActivity();
        ImageView image = viewer.findViewById(R.id.ImageViewActivityImageView);
        waitFor(() -> image.getDrawable() != null);
        String file = answer.getSavableAnswer();
        viewer.findViewById(R.id.ImageViewActivityDiscardButton).performClick();
        assertTrue(viewer.isFinishing());
        assertFalse(answer.hasAnswer());
        assertFalse(new File(file).exists());
        waitFor(() -> viewButton.getVisibility() == View.GONE);

        // The camera app cancelled, then the camera app said OK but wrote nothing.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            photo.findViewById(R.id.ImageAnswerCameraButton).performClick();
            ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
            shadowOf(form).receiveResult(camera.intent, result, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(answer.hasAnswer());
            assertEquals(View.GONE, viewButton.getVisibility());
        }
    }

    // ------------------------------------------------------------ shared by the Picture tests

    /** Opens the picture form, with its sketch background resource on the server, on a device with a camera. */
    static FormCompletionActivity openPictureForm(ServerRule server) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        server.copy("/picture/plan.png", "resources/3-plan.png");
        return FormDriver.openForm(server, FORM);
    }

    /**
     * The device's media provider: Android asks it to scan the file that a camera intent names
     * (targetSdk below 30) and names the scanned file by its URI.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static ExternalFileAnswer answer(String path) throws Exception {
        return (ExternalFileAnswer) FormStore.getInstance().getActiveSubmission().getAnswer(path);
    }

    static void writeJpeg(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** FormDriver.submit, then waits for the form screen to close (used by the Device tests). */
    static String submit(FormCompletionActivity form, ServerRule server) throws Exception {
        String xml = FormDriver.submit(server, form);
        waitFor(form::isFinishing);
        return xml;
    }

    /** The bytes of the image that the server stored for the question's element in the submission XML. */
    static byte[] uploadedImage(ServerRule server, String xml, String element) throws IOException {
        Matcher m = Pattern.compile("<" + element + "[^>]*imageIdentifier=\"([^\"]+)\"").matcher(xml);
        assertTrue(xml, m.find());
        File[] dirs = new File(server.org(), "submissions").listFiles(File::isDirectory);
        assertNotNull(dirs);
        for (File dir : dirs) {
            File image = new File(dir, m.group(1) + ".jpg");
            if (image.isFile()) {
                return Files.readAllBytes(image.toPath());
            }
        }
        throw new AssertionError("no image " + m.group(1) + " on the server");
    }
}
