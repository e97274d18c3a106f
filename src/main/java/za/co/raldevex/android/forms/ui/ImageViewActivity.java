/*
 * Full-screen preview of the image stored in one file answer of the active submission, selected by
 * the answer path in the launching intent. On creation, the answer's data is copied on a pool
 * thread into a fixed private file, decoded down to the screen size and handed to the ImageView on
 * the UI thread, with a progress dialog shown meanwhile. Keep just closes the screen, while
 * Discard clears the answer first. A theme broadcast receiver exists only between onResume and
 * onPause and re-applies the background when the theme changes.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;

public class ImageViewActivity extends Activity {

	/**
	 * Every load reuses this one file name, so each viewed image replaces the previous cached
	 * copy.
	 */
	private static final String CACHED_IMAGE_FILE_NAME = "ImageViewActivityCachedImage.jpg";

	public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "za.co.raldevex.android.forms.ui.ImageViewActivity.answerPath";
	
	private View containerView;
	private ThemeChangeReceiver themeReceiver;

	private ImageView imageView;
	private ProgressDialog progressDialog;
	
	private Button keepButton;
	private Button discardButton;
	
	private ExternalFileAnswer answer;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Parse the intent data.
		if(!parseIntentData()){
			// Without a resolvable answer nothing else is set up, and the views and listeners
			// below stay null.
			finish();
		}else{
			Utils.assertTrue(answer != null);
			
			// Show the image question text in the title.
			setTitle(answer.getTitle());
			
			setContentView(R.layout.image_view_activity);
			
			containerView = findViewById(R.id.ImageViewActivityContainerView);
			imageView = (ImageView)findViewById(R.id.ImageViewActivityImageView);
			
			// Copy the answer to a local file (in a background thread)
			// so we can load it.
			FormsApplication.runInThreadPool(new Runnable() {
				@Override
				public void run() { loadImage(); }
			});
			
			keepButton = (Button)findViewById(R.id.ImageViewActivityKeepButton);
			keepButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					finish();
				}
			});
			
			discardButton = (Button)findViewById(R.id.ImageViewActivityDiscardButton);
			discardButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){ 
					// The answer is cleared before finishing, so the caller sees the emptied
					// answer once this screen closes.
					answer.clearAnswer();
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The receiver is recreated on each resume and dropped on pause, so theme broadcasts are
		// only handled while the screen is in the foreground.
		if(themeReceiver == null){
			themeReceiver = new ThemeChangeReceiver(this);
			themeReceiver.register();
		}
		// Applying the theme here also picks up any change broadcast while the screen was paused.
		updateTheme();
	}

	@Override
	protected void onPause(){
		if(themeReceiver != null){
			themeReceiver.unregister();
			themeReceiver = null;
		}
		super.onPause();
	}

	void updateTheme(){
		Theme.configureBackground(this, containerView);
	}

	private boolean parseIntentData(){
		boolean success = false;
		String path;
		Intent intent;
		Submission submission;
		
		intent = getIntent();

		path = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
		
		if(path == null){
			FormsLog.logError(this, "ImageViewActivity", "parseIntentData",
					"missing answer path");
		}else{
			submission = FormStore.getInstance().getActiveSubmission();
			if(submission == null){
				FormsLog.logError(this, "ImageViewActivity", "parseIntentData",
						"no active submission");
			}else{
				try{
					// A path that names a non-file answer fails the cast, which is caught and
					// logged, so the method returns false and onCreate finishes the activity.
					answer = (ExternalFileAnswer)submission.getAnswer(path);
					success = true;
				}catch(Exception ex){
					FormsLog.logError(this, "ImageViewActivity", "parseIntentData",
							ex);
				}
			}
		}
		return success;
	}

	/**
	 * Runs on a pool thread. On a copy failure the dialog is hidden and the activity is finished
	 * on the UI thread, without decoding.
	 */
	private void loadImage(){
		
		// Show the user we're doing something.
		showProgress();

		// Copy the answer data to a new file in the app folder.
		File cachedFile = getFileStreamPath(CACHED_IMAGE_FILE_NAME);
		try{
			// createNewFile returns false without error when the cached file already exists from
			// an earlier view.
			cachedFile.createNewFile();
			cachedFile.deleteOnExit();
			answer.copyAnswer(cachedFile);
		}catch(IOException e){
			FormsLog.logError(this, this.getClass().getName(), "loadImage", e);
			hideProgress();
			
			BaseActivity.queueOnUiThread(new Runnable(){
				@Override
				public void run(){
					// Close this activity.
					finish();
				}
			});
			return;
		}

		// Scale the image to fit on the screen.
		final Bitmap bitmap = getBitmapScaledToDisplay(cachedFile.getAbsolutePath());

		BaseActivity.queueOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Load the image onto the image view.
				imageView.setImageBitmap(bitmap);
			}
		});
		
		// Hide the wait dialog.
		hideProgress();
	}

	private void showProgress(){
		final Activity activity = this;
		// progressDialog is only assigned and cleared inside UI-thread runnables, never from the
		// worker thread.
		BaseActivity.queueOnUiThread(new Runnable(){
			@Override
			public void run(){
				progressDialog = ProgressDialog.show(activity, null,
						getText(R.string.image_view_activity_progress), true);
			}
		});
	}

	private void hideProgress(){
		BaseActivity.queueOnUiThread(new Runnable(){
			@Override
			public void run(){
				BaseActivity.dismissDialog(progressDialog, "ImageViewActivity", "hideProgress");
				progressDialog = null;
			}
		});
	}

	private Bitmap getBitmapScaledToDisplay(String path){
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Using the larger screen edge keeps the image sharp after a rotation, at the cost of a
		// bigger bitmap in the other orientation.
		int screenSize = Math.max(metrics.heightPixels, metrics.widthPixels);
		Bitmap bitmap = ImageCapture.decodeBitmapToSize(path, screenSize);
		
		return bitmap;
	}

	/**
	 * Listens only for broadcasts that carry both the theme category and the theme-changed action,
	 * and forwards each one to updateTheme.
	 */
	class ThemeChangeReceiver extends BroadcastReceiver{
		ImageViewActivity activity;

		ThemeChangeReceiver(ImageViewActivity activity){
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent){
			activity.updateTheme();
		}

		void register(){
			IntentFilter filter;
			filter = new IntentFilter();
			filter.addCategory("za.co.raldevex.android.forms.CATEGORY_THEME");
			filter.addAction("za.co.raldevex.android.forms.ACTION_THEME_CHANGED");
			activity.registerReceiver(this, filter);
		}

		void unregister(){
			BaseActivity.safelyUnregisterReceiver(activity, this);
		}
	}
}
