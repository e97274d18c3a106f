/*
 * Helpers for getting a photo from the device camera or the image gallery and decoding it to a
 * bounded size. The camera path writes into an app-private file handed to the camera app through a
 * FileProvider URI, while the gallery path starts from a content URI returned by an ACTION_PICK
 * intent. Both decode paths read the image bounds first, then decode again with a sample size
 * chosen against a preferred longest edge. The orientation can be read from EXIF data for files or
 * from the MediaStore for gallery URIs, and reorientationMatrix turns it into a transform.
 * NO_IMAGE_SCALING is the shared sentinel that turns off down-sampling.
 */
package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;

public class ImageCapture {
	
	/**
	 * Passing this as the edge size makes calculateInSampleSize return 1, so the image is decoded
	 * at full size.
	 */
	public static int NO_IMAGE_SCALING = -1;
	
	public static boolean hasCamera(Context context){
		PackageManager pm = context.getPackageManager();
		// True when the device reports either a back-facing or a front-facing camera.
		return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}
	
	/**
	 * Returns an intent to tell the device camera to take a photo and then
	 * save the photo in the given file.
	 * @param filename Name of the app file the photo should be written to.
	 * @param context  App context
	 * @return The camera intent, or null if the file could not be prepared.
	 */
	public static Intent intentForImageFromCamera(String filename, Context context){
		Intent intent = null;
	
		// Create the file that we want the photo written to.
		// This ensures the space is available.
		FileOutputStream outputStream = null;
		
		try{
			// Opening the file in private mode creates it, or empties an existing one, so
			// getFileStreamPath below points at a real file that the camera can write into.
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.close();
		}catch(IOException e){
			FormsLog.logError(context, "ImageCapture", "intentForImageFromCamera", e);
			showStorageAccessFailed(context);
			// Returns null after the dialog is shown, so callers must check for null before
			// starting the intent.
			return intent;
		}
		
		// Get a uri for the file before sending out the intent to the camera.
		File temp = context.getFileStreamPath(filename);
		// The file is only marked for removal when the VM exits, so the photo stays readable while
		// the app runs.
		temp.deleteOnExit();
		// The camera app is handed a content URI that the app's FileProvider serves.
		Uri imageFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", temp);
		
		// Whatever the outcome, the file already exists at this point, so only the URI step
		// decides between the error dialog and a usable intent.
		if(imageFileUri == null){
			showStorageAccessFailed(context);
		}else{
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		    // The grant lets the camera app write into the app-private file through the content
		    // URI without any broader storage permission.
		    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		
	    return intent;
	}
	
	/**
	 * The Uri that comes back in the result is what getImageFromGallery and the Uri overload of
	 * getExifOrientation expect.
	 */
	public static Intent intentForImageFromGallery(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		return intent;
	}
	
	/**
	 * Tries the scaled decode first and falls back to MediaStore.Images.Media.getBitmap if
	 * anything in that path throws. The fallback is not scaled, and its own IOException or
	 * FileNotFoundException propagates to the caller.
	 */
	public static Bitmap getImageFromGallery(Context context, Uri imageUri, int maxScreenEdge) throws FileNotFoundException, IOException{
		
		AssetFileDescriptor fileDescriptor = null;
		Bitmap bitmap = null;
		ContentResolver resolver = context.getContentResolver();
		
		try{
			fileDescriptor = resolver.openAssetFileDescriptor(imageUri, "r");
			
			try{
				bitmap = ImageCapture.decodeBitmapToSize(fileDescriptor.getFileDescriptor(), maxScreenEdge);
			}finally{
				// The descriptor is closed in the inner finally, so it is released even when
				// decoding throws and control moves to the fallback.
				fileDescriptor.close();
			}
		}catch(Exception e){
			FormsLog.logError(context, "ImageCapture", "getImageFromGallery", e);
			bitmap = MediaStore.Images.Media.getBitmap(resolver, imageUri);
		}
		
		return bitmap;
	}
	
	/**
	 * The dialog is queued on the UI thread so that this can be called from background work, such
	 * as the file preparation above. The context has to be one that can host a dialog, such as an
	 * Activity.
	 */
	public static void showStorageAccessFailed(final Context context){
		BaseActivity.queueOnUiThread(new Runnable(){
			@Override
			public void run(){
				
				// Show the user a dialog telling them that we could not save the image.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.image_file_error_title);
				builder.setMessage(R.string.image_file_error_message);
				builder.setNeutralButton(R.string.image_file_error_button, null);
				builder.show();
			}
		});
	}
	
	/**
	 * Convenience method to return the size of the screen,
	 * specified by the larger of the two screen edges.
	 * @return The larger of the display width and height in pixels.
	 */
	public static int getMaxScreenEdge(Context activity){
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Taking the larger edge makes the result independent of the current orientation: a
		// 1080x1920 display gives 1920 in portrait and in landscape.
		int maxScreenEdge = Math.max(display.getWidth(), display.getHeight());
		return maxScreenEdge;
	}
	
	/**
	 * Utility function for reading EXIF data from an image.
	 *
	 * @param imagePath Filesystem path of the image file to read.
	 * @return          EXIF orientation. Defaults to 0 if the value
	 *                  could not be obtained for any reason.
	 */
	public static int getExifOrientation(String imagePath){
		int orientation = 0;
		
		try{
			ExifInterface ei = new ExifInterface(imagePath);
			// A file without an orientation tag also yields 0, so callers cannot tell a missing
			// tag apart from a read failure.
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		}catch(Exception e){
			String message =
					"Failed to read EXIF data for camera image: " +
					e.getClass().getName() + " - " +
					e.getMessage();
			FormsLog.logErrorLocally("ImageCapture", "getExifOrientation", message);
		}
		return orientation;
	}
	
	/**
	 * Utility function for reading the image orientation for images we get from the gallery.
	 *
	 * @param imageUri ContentProvider Uri for the image read in from the image gallery.
	 * @return         EXIF orientation. Defaults to 0 if the value
	 *                 could not be obtained for any reason.
	 */
	public static int getExifOrientation(Context context, Uri imageUri){
		int orientation = 0;
		ContentResolver resolver = context.getContentResolver();
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		
		try{
			Cursor cursor = resolver.query(imageUri, orientationColumn, null, null, null);
			
			try{		
				// An empty result leaves the orientation at 0, which reorientationMatrix treats
				// like ORIENTATION_NORMAL.
				if(cursor.getCount() >= 1){
					cursor.moveToFirst();
					int angle = cursor.getInt(0);

					// Convert the rotation angle to an EXIF orientation
					// compatible value.
					switch(angle){
						case 0:
							orientation = ExifInterface.ORIENTATION_NORMAL;
							break;
						case 90:
							orientation = ExifInterface.ORIENTATION_ROTATE_90;
							break;
						case 180:
							orientation = ExifInterface.ORIENTATION_ROTATE_180;
							break;
						case 270:
							orientation = ExifInterface.ORIENTATION_ROTATE_270;
							break;
					}
				}
			}finally{
				cursor.close();
			}
		}catch(Exception e){
			String message =
					"Failed to get image orientation for gallery image: " +
					e.getClass().getName() + " - " +
					e.getMessage();
			FormsLog.logErrorLocally("ImageCapture", "getExifOrientation", message);
		}
		
		return orientation;
	}

	/**
	 * Utility function for generating a Matrix object that can be
	 * used to reorient images that use EXIF data to indicate rotation.
	 * 
	 * @param exifOrientation EXIF orientation. Unknown values yield
	 *                        an identity matrix.
	 * @param srcWidth    Width of the source image in pixels.
	 * @param srcHeight   Height of the source image in pixels.
	 * @param dstWidth    Expected width of the transformed image in pixels.
	 * @param dstHeight   Expected height of the transformed image in pixels.
	 * @return            Transform matrix that will scale & reorient the image.
	 */
	public static Matrix reorientationMatrix(int exifOrientation, float srcWidth, float srcHeight, float dstWidth, float dstHeight){
		Matrix matrix = new Matrix();
		// For the rotated cases the scale factors swap (dstHeight over srcWidth), because the
		// source width ends up along the destination height. Example for ROTATE_90 with a 400x300
		// source and a 300x400 target: the scale is 1 by 1, and the rotation sends (x,y) to
		// (-y,x), so the source corner (0,300) lands at (-300,0). The translate by dstWidth then
		// brings it to (0,0), and the result spans 0..300 by 0..400.
		switch(exifOrientation){
			// 0 is what both getExifOrientation methods return on failure, so an unreadable
			// orientation still gets plain scaling.
			case 0:
			case ExifInterface.ORIENTATION_NORMAL:
				matrix.setScale(dstWidth / srcWidth, dstHeight / srcHeight);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(dstWidth / srcWidth, dstHeight / srcHeight);
				matrix.postScale(-1.0F, 1.0F);
				matrix.postTranslate(dstWidth, 0.0F);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setScale(dstWidth / srcWidth, dstHeight / srcHeight);
				matrix.postRotate(180.0F);
				matrix.postTranslate(dstWidth, dstHeight);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(dstWidth / srcWidth, dstHeight / srcHeight);
				matrix.postScale(1.0F, -1.0F);
				matrix.postTranslate(0.0F, dstHeight);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setScale(dstHeight / srcWidth, dstWidth / srcHeight);
				matrix.postRotate(90.0F);
				// Rotating 90 and then mirroring X maps (x,y) to (y,x), a pure transpose that
				// already lands in the positive quadrant, so no translate is needed.
				matrix.postScale(-1.0F, 1.0F);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setScale(dstHeight / srcWidth, dstWidth / srcHeight);
				matrix.postRotate(90.0F);
				matrix.postTranslate(dstWidth, 0.0F);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setScale(dstHeight / srcWidth, dstWidth / srcHeight);
				matrix.postRotate(270.0F);
				matrix.postScale(-1.0F, 1.0F);
				// Rotate 270 and mirror X give (-y,-x), so translating by both destination sizes
				// brings the image back into view.
				matrix.postTranslate(dstWidth, dstHeight);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setScale(dstHeight / srcWidth, dstWidth / srcHeight);
				matrix.postRotate(270.0F);
				matrix.postTranslate(0.0F, dstHeight);
				break;
			default:
				// Unknown orientation. Leave the matrix as identity.
				break;
		}
		
		return matrix;
	}

	public static Bitmap decodeBitmapToSize(FileDescriptor fileDescriptor, int maxEdgeInPixels){
		
		// Find scaling data.
		BitmapFactory.Options options = getBoundsOnlyBitmapDecodeOptions();
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight, and its Bitmap
		// result is discarded.
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		// This has to run between the two decodes, because the sample size depends on the bounds
		// found above and the flag must be cleared before the real decode.
		scaleBitmapDecodeOptions(options, maxEdgeInPixels);
		
		// Now decode properly.
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	public static Bitmap decodeBitmapToSize(String filePath, int maxEdgeInPixels){
		
		// Find scaling data.
		BitmapFactory.Options options = getBoundsOnlyBitmapDecodeOptions();
		BitmapFactory.decodeFile(filePath, options);
		scaleBitmapDecodeOptions(options, maxEdgeInPixels);
		
		// Now decode properly.
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static BitmapFactory.Options getBoundsOnlyBitmapDecodeOptions(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding reads the dimensions without allocating pixel memory, which lets
		// large photos be measured cheaply.
		options.inJustDecodeBounds = true;
		return options;
	}

	private static void scaleBitmapDecodeOptions(BitmapFactory.Options options, int maxEdgeInPixels){
		options.inSampleSize = calculateInSampleSize(options, maxEdgeInPixels);
		options.inJustDecodeBounds = false;
		// These two flags are set on every real decode made by both decodeBitmapToSize overloads.
		options.inPurgeable = true;
		options.inInputShareable = true;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int preferredEdgePixels) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		// Images smaller than the preferred edge on both sides are never down-sampled, and they
		// are not scaled up either.
		if(preferredEdgePixels == ImageCapture.NO_IMAGE_SCALING || (width < preferredEdgePixels && height < preferredEdgePixels)){
			return inSampleSize;
		}
		
		// Use the larger of the rounded width and height ratios to the preferred edge.
		final int heightRatio = Math.round((float)height / (float)preferredEdgePixels);
		final int widthRatio = Math.round((float)width / (float)preferredEdgePixels);
		inSampleSize = Math.max(widthRatio, heightRatio);
		
		return inSampleSize;
	}
}
