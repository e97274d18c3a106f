package za.co.raldevex.android.forms.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.File;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.ImageAnswer;
import za.co.raldevex.android.forms.data.answers.ImageAnswerListener;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormActivityListener;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;
import za.co.raldevex.android.forms.ui.ImageCapture;
import za.co.raldevex.android.forms.ui.ImageViewActivity;

/**
 * A controller for an image question.
 */
public class ImageQuestionController extends QuestionController
        implements ImageAnswerListener {

    /** The file name of the cached file used when capturing an image from
     *  a camera. */
    private static final String CACHED_IMAGE_FILE_NAME =
            "ImageQuestionControllerCachedImage.jpg";

    /** The associated answer. */
    private ImageAnswer answer;

    /** The camera button. */
    private Button cameraButton;

    /** The gallery button. */
    private Button galleryButton;

    /** The view button. */
    private Button viewButton;

    /** Whether the device has a camera or not. */
    private boolean hasCamera;

    /** The progress dialog used while processing an image capture. */
    private ProgressDialog progressDialog;

    /**
     * Create a new controller for an image question.
     *
     * @param answer The associated answer.
     */
    public ImageQuestionController(ImageAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    /**
     * Get the associated answer.
     */
    @Override
    public ImageAnswer getAnswer() {
        return answer;
    }

    /**
     * Create the view for answering the question.
     */
    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View
                .inflate(activity, R.layout.image_answer_view, null);

        // Setup the camera button. A camera is required to take pictures.
        cameraButton = (Button) answerView
                .findViewById(R.id.ImageAnswerCameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImageFromCamera();
            }
        });
        // The camera check is kept so updateReadonly never enables the camera button on a device
        // without a camera.
        hasCamera = ImageCapture.hasCamera(activity);
        cameraButton.setEnabled(hasCamera);

        // Setup the gallery button.
        galleryButton = (Button) answerView
                .findViewById(R.id.ImageAnswerGalleryButton);
        // For camera-only questions the field is nulled as well as hidden, so updateReadonly skips
        // it and cannot enable it again.
        if (answer.getQuestion().cameraOnly()) {
            // Remove the button.
            galleryButton.setVisibility(View.GONE);
            galleryButton = null;
        } else {
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getImageFromGallery();
                }
            });
        }

        // Setup the view button.
        viewButton = (Button) answerView
                .findViewById(R.id.ImageAnswerViewButton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage();
            }
        });

        View v = createView(activity, answerView);
        // The view button starts hidden or shown according to whether an answer already exists.
        updateButtonVisibility();
        return v;
    }

    /**
     * Update the view when the answer changes.
     */
    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Theoretically, the view will never be null at this point, but
                // there's no sense taking the chance.
                if (view != null) {
                    updateButtonVisibility();
                }
            }
        });
    }

    /**
     * Update the enabled state of views when the readonly state changes.
     *
     * @param readonly True if the form is readonly.
     */
    @Override
    protected void updateReadonly(boolean readonly) {
        if (cameraButton != null) {
            cameraButton.setEnabled(hasCamera && !readonly);
        }
        if (galleryButton != null) {
            galleryButton.setEnabled(!readonly);
        }
        if (viewButton != null) {
            viewButton.setEnabled(!readonly);
        }
    }

    /**
     * Show or hide the view button based on whether we have an answer or not.
     */
    private void updateButtonVisibility() {
        // The button is null until createView has run.
        if (viewButton != null) {
            viewButton.setVisibility(answer.hasAnswer() ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Capture an image using the default camera.
     */
    private void getImageFromCamera() {
        Intent intent = ImageCapture
                .intentForImageFromCamera(CACHED_IMAGE_FILE_NAME, activity);
        // A null intent means capture cannot start, and nothing further happens.
        if (intent == null) {
            return;
        }

        // Start listener.
        FormActivityListener listener = new FormActivityListener() {
            // The context and answer used are the ones passed into activityResult; this answer
            // parameter shadows the controller's field.
            public void activityResult(int resultCode, Intent data,
                    final Context context, final Answer answer) {
                if (resultCode == Activity.RESULT_OK) {
                    // Every capture writes to the same private file, so each one overwrites the
                    // last. A missing or zero-length file means the camera produced nothing, which
                    // is only logged.
                    final File file = context
                            .getFileStreamPath(CACHED_IMAGE_FILE_NAME);
                    if ((!file.exists()) || (file.length() == 0)) {
                        // For whatever reason, it didn't work.
                        FormsLog.logErrorLocally("ImageQuestionController",
                                "getImageFromCamera",
                                "camera did not fill cached image");
                        return;
                    }

                    // Set the answer off the UI thread.
                    FormsApplication.runInThreadPool(new Runnable() {
                        public void run() {
                            ((ImageAnswer) answer).setAnswerFromCamera(context, file);
                        }
                    });
                }
            }
        };
        activity.startAndTrackActivity(intent, listener, answer);
    }

    /**
     * Notify the listener when the async image capture operation begins.
     */
    public void imageFromCameraStarted() {
        // These callbacks can come from a pool thread; the dialog helpers queue their UI work.
        showProgressDialog(R.string.image_question_camera_progress);
    }

    /**
     * Notify the listener when the async image capture operation succeeds.
     */
    public void imageFromCameraSucceeded() {
        hideProgressDialog();
    }

    /**
     * Notify the listener when the async image capture operation fails.
     */
    public void imageFromCameraFailed() {
        hideProgressDialog();
        ImageCapture.showStorageAccessFailed(activity);
    }

    /**
     * Get an image from the gallery app.
     */
    private void getImageFromGallery() {
        Intent intent = ImageCapture.intentForImageFromGallery();
        if (intent == null) {
            return;
        }

        // Start listener.
        FormActivityListener listener = new FormActivityListener() {
            public void activityResult(int resultCode, Intent data,
                    final Context context, final Answer answer) {
                if (resultCode == Activity.RESULT_OK) {
                    // Results other than RESULT_OK, or without data or a URI, are dropped
                    // silently.
                    if (data == null) {
                        // For whatever reason, it didn't work.
                        return;
                    }
                    final Uri imageUri = data.getData();
                    if (imageUri == null) {
                        // For whatever reason, it didn't work.
                        return;
                    }

                    // Set the answer off the UI thread.
                    FormsApplication.runInThreadPool(new Runnable() {
                        public void run() {
                            ((ImageAnswer) answer).setAnswerFromGallery(context, imageUri);
                        }
                    });
                }
            }
        };
        activity.startAndTrackActivity(intent, listener, answer);
    }

    /**
     * Notify the listener when the async image capture operation begins.
     */
    public void imageFromGalleryStarted() {
        showProgressDialog(R.string.image_question_gallery_progress);
    }

    /**
     * Notify the listener when the async image capture operation succeeds.
     */
    public void imageFromGallerySucceeded() {
        hideProgressDialog();
    }

    /**
     * Notify the listener when the async image capture operation fails.
     */
    public void imageFromGalleryFailed() {
        hideProgressDialog();
        ImageCapture.showStorageAccessFailed(activity);
    }

    /**
     * Show the image.
     */
    private void showImage() {
        // There is nothing to show without an answer, and nothing to start from without an
        // activity.
        if ((activity == null) || (!answer.hasAnswer())) {
            return;
        }
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra(
                "za.co.raldevex.android.forms.ui.ImageViewActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    /**
     * Show a progress dialog.
     *
     * @param messageId The message id.
     */
    private void showProgressDialog(final int messageId) {
        // A dialog from an earlier operation is dismissed first, so only one is tracked in the
        // field.
        if (progressDialog != null) {
            hideProgressDialog();
        }

        // Pass this on to the UI thread.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // The activity may be null by now.
                if (activity != null) {
                    // The dialog is indeterminate and has no title; the activity is checked again
                    // because it can be gone by the time this runs.
                    progressDialog = ProgressDialog.show(activity, null,
                            activity.getText(messageId), true);
                }
            }
        });
    }

    /**
     * Hide a progress dialog.
     */
    private void hideProgressDialog() {
        // Pass this on to the UI thread.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                BaseActivity.dismissDialog(progressDialog,
                        "ImageQuestionController", "hideProgressDialog");
                // The field is set and cleared only inside UI-thread runnables.
                progressDialog = null;
            }
        });
    }
}
