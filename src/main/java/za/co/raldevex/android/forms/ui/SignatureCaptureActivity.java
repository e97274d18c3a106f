/*
 * Captures a finger-drawn signature for one signature answer of the active submission, resolved
 * from the path in the intent extra. Pressing Save queues a progress dialog, then a pool thread
 * stores the drawing, or clears the answer if nothing was drawn. The result is queued back through
 * BaseActivity, which either closes the screen or shows a failure alert. The progressDialog field
 * is read and written only inside runnables passed to queueOnUiThread, and each of them hides the
 * current dialog first. While resumed, a theme receiver keeps the background styled.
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
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.SignatureAnswer;

public class SignatureCaptureActivity extends Activity {
    /**
     * Key of the string extra holding the answer path; if it is missing, the activity logs an
     * error and finishes at once.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
        "za.co.raldevex.android.forms.ui.SignatureCaptureActivity.answerPath";

    private SignatureAnswer answer;
    private ProgressDialog progressDialog;
    private DrawingCaptureView captureView;
    private View containerView;
    private ThemeChangeReceiver themeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (! parseIntentData()) {
            finish();
            return;
        }
        Utils.assertTrue(answer != null);

        setTitle(R.string.signature_capture_activity_title);
        setContentView(R.layout.signature_capture_activity);

        containerView = findViewById(R.id.SignatureCaptureContainerView);
        captureView = (DrawingCaptureView) findViewById(R.id.SignatureAnswerCaptureView);
        // Strokes start at the view's finger-width constant.
        captureView.setInitialTouchWidth(DrawingCaptureView.FINGER_WIDTH);
        configureButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check prevents double registration; onPause unregisters the receiver and resets
        // the field.
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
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

    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    /**
     * Returns false if the path is missing, no submission is active, or the lookup or the cast to
     * SignatureAnswer throws; each case is logged.
     */
    private boolean parseIntentData() {
        Intent intent = getIntent();
        String answerPath = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData",
                    "missing answer path");
            return false;
        }
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData",
                    "no active submission");
            return false;
        }
        try {
            answer = (SignatureAnswer) submission.getAnswer(answerPath);
            return true;
        } catch (Exception e) {
            FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", e);
            return false;
        }
    }

    private void configureButtons() {
        ((Button) findViewById(R.id.SignatureAnswerSaveButton))
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSavingAnswer();
                }
            });
        ((Button) findViewById(R.id.SignatureAnswerClearButton))
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the drawing is cleared; the stored answer stays unchanged until Save.
                    captureView.clear();
                }
            });
        ((Button) findViewById(R.id.SignatureAnswerDiscardButton))
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Discard closes the screen without any call on the answer.
                    finish();
                }
            });
    }

    /**
     * The dialog is queued before the save is handed to the thread pool, so it is requested before
     * any result can be reported.
     */
    private void startSavingAnswer() {
        showSaveStarted();
        FormsApplication.runInThreadPool(new Runnable() {
            public void run() {
                saveAnswer();
            }
        });
    }

    /**
     * Runs on the pool thread. A blank canvas clears the answer instead of storing an empty
     * bitmap. Any exception from either branch is logged and reported, and the screen stays open
     * so the user can try again.
     */
    private void saveAnswer() {
        try {
            if (captureView.isBlank()) {
                answer.clearAnswer();
            } else {
                answer.setAnswer(this, captureView.getBitmap());
            }
            saveSuccessful();
        } catch (Exception e) {
            FormsLog.logError(this, "SignatureCaptureActivity", "saveAnswer", e);
            showSaveFailed();
        }
    }

    /**
     * hideProgressDialog runs first, so a second Save replaces the dialog still held in the field
     * instead of leaving it on screen.
     */
    private void showSaveStarted() {
        final Context activity = this;
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                progressDialog = ProgressDialog.show(activity, null,
                        getText(R.string.signature_capture_save_progress), true);
            }
        });
    }

    private void hideProgressDialog() {
        BaseActivity.dismissDialog(progressDialog, "SignatureCaptureActivity",
                "hideProgressDialog");
        // Resetting the field means a later hide does not dismiss the same dialog again, and the
        // next save starts with no dialog held.
        progressDialog = null;
    }

    private void saveSuccessful() {
        // The dialog is dismissed before finish so it does not outlive the activity.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                finish();
            }
        });
    }

    private void showSaveFailed() {
        final Context activity = this;
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.signature_capture_save_failed_dialog_title);
                builder.setMessage(R.string.signature_capture_save_failed_dialog_message);
                builder.setPositiveButton(R.string.signature_capture_save_failed_dialog_button,
                        new DialogInterface.OnClickListener() {
                            // The button only closes the alert; the drawing and the screen remain,
                            // so Save can be pressed again.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Bound to a single activity; it matches theme-changed broadcasts and reapplies the background
     * through updateTheme.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        SignatureCaptureActivity activity;

        ThemeChangeReceiver(SignatureCaptureActivity activity) {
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
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
