/*
 * Tests barcode questions under Robolectric with a simulated camera. @Before enables the camera
 * feature and opens the form, and scan taps a question's Scan button and builds
 * BarcodeCaptureActivity. startPreview replays the surface callbacks a device sends, so the
 * capture view opens the camera, and feed writes a synthetic NV21 frame into the preview buffer
 * the app last handed the camera. Frames are drawn from ZXing's encoder onto a white brightness
 * plane, so the decoder works on known content. After a decode the screen finishes and the answer
 * reaches the form once the main looper idles; the tests then check the text field, the Clear
 * button and the submitted XML.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

/** Barcode questions: the capture screen decoding camera preview frames, flash, manual override, Clear. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBarcodeTest {

    /**
     * Form path that the location and resource tests also open, so all device tests share one
     * fixture.
     */
    static final String FORM = "/device/device.xml";

    @Rule
    public ServerRule server = new ServerRule();

    private FormCompletionActivity form;

    @Before
    public void openForm() throws Exception {
        // Set before the form opens so that any camera check made while building the questions
        // already sees a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        form = FormDriver.openForm(server, FORM);
    }

    @Test
    public void aScannedQrCodeFillsTheAnswerClosesTheScreenAndIsSent() throws Exception {
        BarcodeCaptureActivity capture = scan("Code");
        Camera camera = startPreview(capture);

        feed(camera, qrFrame("ACME-42", 640, 480));
        // The decode may complete after feed returns, so the test polls until the screen finishes.
        // A 50 ms vibration confirms that a code was read.
        SendSteps.waitFor(capture::isFinishing);
        assertEquals(50, shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // Idling delivers the capture result back to the form before the answer text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACME-42", answerText("Code").getText().toString());

        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<code>ACME-42</code>"));
    }

    @Test
    public void anUpsideDownOneDimensionalCodeIsReadAndTheOverrideCanBeTypedAndCleared() throws Exception {
        BarcodeCaptureActivity capture = scan("Item");
        Camera camera = startPreview(capture);
        // The bars fill only preview rows 234-239: the rows that the reader samples in the centred
        // band miss them, and meet them only once the decoder turns the frame upside down.
        feed(camera, codeBandFrame("40063812", 640, 480, 234));
        SendSteps.waitFor(capture::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        // Item allows its code to be overridden: Clear empties the field and hides itself, and
        // typing brings Clear back and becomes the answer that is sent.
        EditText text = answerText("Item");
        assertEquals("40063812", text.getText().toString());

        View clear = FormDriver.question(form, "Item").findViewById(R.id.BarcodeAnswerClearButton);
        clear.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        text.setText("99-TYPED");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, clear.getVisibility());
        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<item>99-TYPED</item>"));
    }

    @Test
    public void theFlashMenuItemTurnsTheLightOnAndOffOnlyWhereTheCameraHasATorch() throws Exception {
        BarcodeCaptureActivity capture = scan("Code");
        Camera camera = startPreview(capture);
        // With only FLASH_MODE_OFF supported there is no torch, so the menu has no flash item.
        // Adding TORCH makes the item appear, and each click toggles between torch and off.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        assertNull(menuItem(capture));

        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        assertNotNull(menuItem(capture));
        assertTrue(shadowOf(capture).clickMenuItem(R.id.UseFlashAsLightMenuItem));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(capture).clickMenuItem(R.id.UseFlashAsLightMenuItem));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void withoutOverrideTheCodeCantBeTypedAndClearShowsThePlaceholder() throws Exception {
        BarcodeCaptureActivity capture = scan("Code");
        feed(startPreview(capture), qrFrame("ACME-42", 640, 480));
        SendSteps.waitFor(capture::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = answerText("Code");
        // Code cannot be overridden, so setText here leaves the stored answer at the scanned
        // value. Clear then sets the stored answer to null and shows the no-answer placeholder
        // rather than an empty field.
        text.setText("typed");
        assertEquals("ACME-42", answer("/device/code"));

        FormDriver.question(form, "Code").findViewById(R.id.BarcodeAnswerClearButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer("/device/code"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.barcode_question_no_answer),
                text.getText().toString());
        assertEquals(View.GONE, FormDriver.question(form, "Code")
                .findViewById(R.id.BarcodeAnswerClearButton).getVisibility());
    }

    @Test
    public void typingIntoACodeThatCantBeOverriddenChangesNothingShown() throws Exception {
        BarcodeCaptureActivity capture = scan("Code");
        feed(startPreview(capture), qrFrame("ACME-42", 640, 480));
        SendSteps.waitFor(capture::isFinishing);
        EditText text = answerText("Code");
        // A key event goes through the field's input handling, unlike the setText above, and still
        // leaves the shown text unchanged.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals("ACME-42", text.getText().toString());
    }

    private static android.view.MenuItem menuItem(Activity activity) {
        // Invalidating and then idling rebuilds the options menu, so it reflects the flash modes
        // just set on the camera.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        return menu == null ? null : menu.findItem(R.id.UseFlashAsLightMenuItem);
    }

    private static String answer(String path) throws Exception {
        // Reads the stored answer from the active submission, independent of what the view
        // displays.
        return za.co.raldevex.android.forms.data.FormStore.getInstance().getActiveSubmission()
                .getAnswer(path).getSavableAnswer();
    }

    private BarcodeCaptureActivity scan(String label) {
        FormDriver.question(form, label).findViewById(R.id.BarcodeAnswerScanButton).performClick();
        Activity next = AppDriver.startNextActivity();
        // Fails with the started activity's description if the Scan button launched anything other
        // than the capture screen.
        assertTrue(String.valueOf(next), next instanceof BarcodeCaptureActivity);
        return (BarcodeCaptureActivity) next;
    }

    /** Android creates the capture screen's surface once it is shown; the feed then starts. */
    private static Camera startPreview(BarcodeCaptureActivity capture) {
        // The fake holder fires no callbacks on its own. Calling surfaceCreated and then
        // surfaceChanged with a 640x480 NV21 surface follows what Android sends once the surface
        // exists, and that is when the view opens the camera and starts the preview.
        CameraFeedView view = FormDriver.find(capture.getWindow().getDecorView(), CameraFeedView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, android.graphics.ImageFormat.NV21, 640, 480);
        }
        // The camera is read from the view's private field named camera, so renaming that field
        // breaks this helper at run time.
        Camera camera = ReflectionHelpers.getField(view, "camera");
        assertNotNull("the camera did not open", camera);
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /** The camera fills the buffer that the app gave it and calls back, as a device does. */
    private static void feed(Camera camera, byte[] frame) {
        ShadowCamera shadow = shadowOf(camera);
        // Takes the most recently added callback buffer, the one waiting for the next frame. The
        // frame is copied over its start, so a frame longer than the buffer throws
        // IndexOutOfBoundsException.
        byte[] buffer = shadow.getAddedCallbackBuffers().get(shadow.getAddedCallbackBuffers().size() - 1);
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        shadow.invokePreviewCallback(buffer);
    }

    /** An NV21 frame (brightness plane, then the colour plane at grey) showing the QR code in the middle. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        // Encodes a 300x300 QR matrix and centres it: in a 640x480 frame its top-left corner lands
        // at (170, 90).
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        return frame(code, width, height, (width - 300) / 2, (height - 300) / 2);
    }

    /** An NV21 frame with an EAN-8 code only in the few rows from the given one. */
    static byte[] codeBandFrame(String text, int width, int height, int top) throws Exception {
        // Encodes a 400-wide, 6-high EAN-8 matrix centred across the frame: left is (640 - 400) /
        // 2 = 120, so the bars cover columns 120 to 519 and rows top to top + 5.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.EAN_8, 400, 6);
        return frame(code, width, height, (width - 400) / 2, top);
    }

    private static byte[] frame(BitMatrix code, int width, int height, int left, int top) {
        // NV21 holds width*height brightness bytes followed by width*height/2 interleaved colour
        // bytes, so 640x480 gives 307200 + 153600 = 460800. Everything starts at 128, which is
        // neutral colour, and then the brightness plane alone is set to white.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each set module becomes a black brightness byte. The code must lie within
                    // the frame's width and height, or the write lands in the colour plane or past
                    // the end.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private EditText answerText(String label) {
        return FormDriver.question(form, label).findViewById(R.id.BarcodeAnswerText);
    }
}
