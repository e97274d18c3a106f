/*
 * Lets the user draw a sketch answer for one question of the active submission, optionally over a
 * background from the question's resource, the camera or the gallery. onCreate looks up the
 * SketchAnswer through the answer path in the intent and finishes at once if that fails. The
 * options menu and buttons then drive the DrawingCaptureView: pen colour, eraser, clear, save and
 * discard. Saving runs on a thread-pool thread, while the progress dialog, the finish on success
 * and the failure alert are posted back through BaseActivity.queueOnUiThread. Between onResume and
 * onPause a theme receiver restyles the container whenever a theme-changed broadcast arrives.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.SketchAnswer;

public class SketchCaptureActivity extends Activity {

    /**
     * The caller must put the path of the sketch answer within the active submission under this
     * key; without it the activity finishes straight away.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
            "za.co.raldevex.android.forms.ui.SketchCaptureActivity.answerPath";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means the views are never looked up for an activity that
        // is about to close.
        if (!parseIntentData()) {
            finish();
            return;
        }

        // parseIntentData can still return true with a null answer if getAnswer returns null, so
        // this assertion checks for that case.
        Utils.assertTrue(answer != null);

        setTitle(R.string.sketch_capture_activity_title);
        setContentView(R.layout.sketch_capture_activity);

        containerView = findViewById(R.id.SketchCaptureContainerView);
        captureView = (DrawingCaptureView) findViewById(R.id.SketchAnswerCaptureView);

        // Sets the starting stroke width to the view's PEN_WIDTH before the user draws anything.
        captureView.setInitialTouchWidth(DrawingCaptureView.PEN_WIDTH);

        configureButtons();
        setBackgroundFromResource();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update the theme in response to dynamic configuration changes.
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        // No receiver is registered while the activity is paused, so the theme is re-applied on
        // every resume to pick up changes made in the meantime.
        updateTheme();
    }

    @Override
    protected void onPause() {
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sketch_capture_menu, menu);

        // On a device without a camera the camera item is removed; the gallery item always stays.
        if (!ImageCapture.hasCamera(this)) {
            menu.removeItem(R.id.OpenCameraMenuItem);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item falls through to the superclass and uses its
        // result.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.OpenCameraMenuItem:
                startCaptureFromCamera();
                break;
            case R.id.OpenGalleryMenuItem:
                startCaptureFromGallery();
                break;
            case R.id.RedPenMenuItem:
                captureView.setDrawing(Color.RED);
                break;
            case R.id.GreenPenMenuItem:
                captureView.setDrawing(Color.GREEN);
                break;
            case R.id.BlackPenMenuItem:
                captureView.setDrawing(Color.BLACK);
                break;
            case R.id.WhitePenMenuItem:
                captureView.setDrawing(Color.WHITE);
                break;
            case R.id.EraserMenuItem:
                captureView.setErasing();
                break;
            case R.id.ClearSketchMenuItem:
                captureView.clear();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two codes this activity sends are handled here; any other code goes to the
        // superclass.
        switch (requestCode) {
            case CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE:
                finishCaptureFromCamera(resultCode);
                break;
            case CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE:
                finishCaptureFromGallery(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Returns false in three cases: the extra is missing, there is no active submission, or
     * getAnswer throws. That includes a ClassCastException when the answer at that path is not a
     * SketchAnswer. Each case is logged.
     */
    private boolean parseIntentData() {
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData",
                    "missing answer path");
            return false;
        }

        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData",
                    "no active submission");
            return false;
        }

        try {
            answer = (SketchAnswer) submission.getAnswer(answerPath);
            return true;
        } catch (Exception e) {
            FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData", e);
            return false;
        }
    }

    private void configureButtons() {
        Button b = (Button) findViewById(R.id.SketchAnswerSaveButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSavingAnswer();
            }
        });

        b = (Button) findViewById(R.id.SketchAnswerClearButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureView.clear();
            }
        });

        b = (Button) findViewById(R.id.SketchAnswerDiscardButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setBackgroundFromResource() {
        try {
            // The question's background resource is optional. Decoding errors are only logged
            // locally, so the user can still sketch on a blank canvas.
            Resource resource = answer.getQuestion().getBackgroundResource();
            if (resource != null) {
                String path = resource.getContent().getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // The resource image gets orientation 0, while camera and gallery images pass
                // their EXIF orientation.
                captureView.setBackground(bitmap, 0);
            }
        } catch (Exception e) {
            FormsLog.logErrorLocally(getClass().getName(), "setBackgroundFromResource", e);
        }
    }

    private void startCaptureFromCamera() {
        // The camera is told to write into the cached file; if no intent can be built, selecting
        // the item does nothing.
        Intent i = ImageCapture.intentForImageFromCamera(CACHED_IMAGE_FILE_NAME, this);
        if (i != null) {
            startActivityForResult(i, CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE);
        }
    }

    private void finishCaptureFromCamera(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            // No result is returned.
            return;
        }

        // getFileStreamPath resolves the same cached name in the app's private files directory.
        // The exists and non-zero length checks catch a camera that returned OK without writing
        // the image.
        File f = getFileStreamPath(CACHED_IMAGE_FILE_NAME);
        if (f.exists() && f.length() != 0) {
            try {
                String path = f.getAbsolutePath();
                // The photo is scaled down to the longest screen edge and rotated by its EXIF
                // orientation before it becomes the background.
                int maxLength = ImageCapture.getMaxScreenEdge(this);
                Bitmap bitmap = ImageCapture.decodeBitmapToSize(path, maxLength);
                int orientation = ImageCapture.getExifOrientation(path);
                captureView.setBackground(bitmap, orientation);
            } catch (Exception e) {
                FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromCamera", e);
            }
        } else {
            FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromCamera",
                    "camera did not fill cached image");
        }
    }

    private void startCaptureFromGallery() {
        Intent i = ImageCapture.intentForImageFromGallery();
        if (i != null) {
            startActivityForResult(i, CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * A cancelled pick, a missing result intent and a missing URI all return quietly, leaving the
     * current background unchanged.
     */
    private void finishCaptureFromGallery(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        Uri imageUri = data.getData();
        if (imageUri == null) {
            return;
        }

        try {
            int maxLength = ImageCapture.getMaxScreenEdge(this);
            Bitmap bitmap = ImageCapture.getImageFromGallery(this, imageUri, maxLength);
            int orientation = ImageCapture.getExifOrientation(this, imageUri);
            captureView.setBackground(bitmap, orientation);
        } catch (Exception e) {
            FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromGallery", e);
        }
    }

    /**
     * The progress dialog is posted to the UI thread, then the save is handed to the thread pool,
     * so the slow bitmap work stays off the UI thread.
     */
    private void startSavingAnswer() {
        showSaveStarted();
        FormsApplication.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                saveAnswer();
            }
        });
    }

    /**
     * Runs on a pool thread. A blank canvas clears the stored answer instead of saving an empty
     * image. Any exception is logged and shows the failure alert, and the activity stays open for
     * another try.
     */
    private void saveAnswer() {
        try {
            if (captureView.isBlank()) {
                answer.clearAnswer();
            } else {
                Bitmap bitmap = captureView.getBitmap();
                answer.setAnswer(this, bitmap);
            }
            saveSuccessful();
        } catch (Exception e) {
            FormsLog.logError(this, "SketchCaptureActivity", "saveAnswer", e);
            showSaveFailed();
        }
    }

    private void showSaveStarted() {
        // The activity is captured in a final local because inside the Runnable this refers to the
        // Runnable, and the dialog needs the activity as its context.
        final Context activity = this;
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any dialog already shown is dismissed first, so progressDialog only ever tracks
                // one dialog. This four-argument show is indeterminate and cannot be cancelled by
                // the user.
                hideProgressDialog();
                progressDialog = ProgressDialog.show(activity, null,
                        getText(R.string.sketch_capture_save_progress), true);
            }
        });
    }

    private void hideProgressDialog() {
        BaseActivity.dismissDialog(progressDialog, "SketchCaptureActivity", "hideProgressDialog");
        progressDialog = null;
    }

    private void saveSuccessful() {
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                // The answer has already been written to the submission in saveAnswer, so
                // finishing here leaves nothing unsaved.
                finish();
            }
        });
    }

    private void showSaveFailed() {
        final Context activity = this;
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.sketch_capture_save_failed_dialog_title);
                builder.setMessage(R.string.sketch_capture_save_failed_dialog_message);
                // The button's listener is empty: it only closes the alert, and the drawing stays
                // in place so the user can save again.
                builder.setPositiveButton(R.string.sketch_capture_save_failed_dialog_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Called on every resume and on each theme broadcast; it restyles only the background of
     * containerView.
     */
    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    private static final String CACHED_IMAGE_FILE_NAME = "SketchCaptureActivityCachedImage.jpg";

    /**
     * 1 << 17 is 131072, and OR-ing in 1 gives 131073 for the gallery, so onActivityResult can
     * tell the two requests apart.
     */
    private static final int CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE = 1 << 17;
    private static final int CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE = (1 << 17) | 1;

    private View containerView;
    private DrawingCaptureView captureView;

    private SketchAnswer answer;
    private ProgressDialog progressDialog;
    private ThemeChangeReceiver themeReceiver;

    /**
     * Any matching broadcast triggers updateTheme; the intent's contents are not read.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {

        SketchCaptureActivity activity;

        ThemeChangeReceiver(SketchCaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("za.co.raldevex.android.forms.CATEGORY_THEME");
            filter.addAction("za.co.raldevex.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            // Called from onPause; onResume creates a new receiver rather than reusing this one.
            BaseActivity.safelyUnregisterReceiver(activity, ThemeChangeReceiver.this);
        }
    }
}
