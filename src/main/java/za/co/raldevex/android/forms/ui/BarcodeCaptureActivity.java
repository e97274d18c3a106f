/*
 * Captures a barcode answer with the camera. The intent names an answer path, which is looked up
 * in the active submission from FormStore to get a BarcodeAnswer. That answer's question
 * configures a BarcodeDecoder, which is fed by a full-screen camera view with an overlay for the
 * question drawn on top. The feed runs between onResume and onPause. When the decoder reports
 * success, the device vibrates, the decoded text is stored in the answer and the activity
 * finishes.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.zxing.Result;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.BarcodeAnswer;
import za.co.raldevex.android.forms.data.answers.BarcodeDecoder;
import za.co.raldevex.android.forms.data.answers.BarcodeDecoderListener;
import za.co.raldevex.android.forms.data.questions.BarcodeQuestion;

public class BarcodeCaptureActivity extends Activity implements BarcodeDecoderListener {
	/**
	 * Callers must put the answer's path under this key. Without it, or if the path does not lead
	 * to a BarcodeAnswer, the activity finishes straight away.
	 */
	public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "za.co.raldevex.android.forms.ui.BarcodeCaptureActivity.answerPath";
	
	private CameraFeedView cameraView;
	private BarcodeDecoder decoder;
	private BarcodeAnswer answer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.barcode_capture_hint);
		
		if (parseIntentData() == false) {
			// Finishing from onCreate goes straight to onDestroy without onResume or onPause,
			// which is why those two use cameraView without a null check while onDestroy checks
			// it.
			finish();
		} else {
			Utils.assertTrue(answer != null);
			BarcodeQuestion question = answer.getQuestion();

			decoder = new BarcodeDecoder(question);
			decoder.addListener(this);
			
			cameraView = new CameraFeedView(this);
			cameraView.setDecoder(decoder);
			
			setContentView(cameraView);
			
			BarcodeOverlayView overlayView = new BarcodeOverlayView(question, this);
			addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the feed cannot start, the dialog offers no way forward: cancelling it and pressing
		// its button both close the activity.
		if (cameraView.startFeed() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.barcode_error_title);
			builder.setMessage(R.string.barcode_error_message);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					BarcodeCaptureActivity.this.finish();
				}
			});
			builder.setNeutralButton(R.string.barcode_error_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					BarcodeCaptureActivity.this.finish();
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onPause() {
		cameraView.stopFeed();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// decoder and camera view are not created when the intent data could not be parsed
		if (decoder != null) {
			decoder.destroy();
		}
		if (cameraView != null) {
			cameraView.stopFeed();
		}
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled;

		// The flash menu appears only when the camera view reports that its flash can serve as a
		// light.
		if (cameraView != null && cameraView.hasFlashAsLight(this)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.barcode_capture_menu, menu);
			handled = true;
		} else {
			handled = super.onCreateOptionsMenu(menu);
		}
		
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.UseFlashAsLightMenuItem:
			if (cameraView != null) {
				cameraView.toggleFlashAsLight(this);
			}
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	public void decodeSuccessful(Result result) {
		Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 50 milliseconds as feedback, then stores the decoded text and returns to
		// the caller.
		vibe.vibrate(50);
		
		answer.setAnswer(result.getText());
		finish();
	}
	
	private boolean parseIntentData() {
		boolean parsed;
		
		String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
		
		if (answerPath == null) {
			FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", "missing answer path");
			parsed = false;
		} else {
			Submission submission = FormStore.getInstance().getActiveSubmission();
			if (submission == null) {
				FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", "no active submission");
				parsed = false;
			} else {
				try {
					// A lookup that throws, or an answer that is not a BarcodeAnswer and so fails
					// the cast, is logged and makes parsing fail.
					answer = (BarcodeAnswer)submission.getAnswer(answerPath);
					parsed = true;
				} catch (Exception err) {
					FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", err);
					parsed = false;
				}
			}
		}
		
		return parsed;
	}
}
