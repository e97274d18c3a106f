package za.co.raldevex.android.forms.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.answers.BarcodeDecoder;

/**
 * The view that shows the feed from the camera.
 */
final class CameraFeedView extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * Target preview area of 640*600 = 384000 pixels. Sizes are compared by area only, not by aspect
   * ratio.
   */
  private static final int IDEAL_PREVIEW_SIZE = 640*600;

  private BarcodeDecoder decoder;
  private Camera camera;
  private boolean surfaceIsCreated;
  private boolean flashIsOn;

  /**
   * Initialises a new instance of the {@link CameraFeedView} class.
   *
   * @param context The application context.
   *
   * Error handling: This method is trivial, nothing can go wrong.
   */
  public CameraFeedView(Context context) {
    this(context,null,0);
  }

  /**
   * Initialises a new instance of the {@link CameraFeedView} class.
   *
   * @param context The application context.
   * @param attrs   The attributes specified in the XML file defining the view.
   *
   * Error handling: This method is trivial, nothing can go wrong.
   */
  public CameraFeedView(Context context, AttributeSet attrs) {
    this(context,attrs,0);
  }

  /**
   * Initialises a new instance of the {@link CameraFeedView} class.
   *
   * @param context  The application context.
   * @param attrs    The attributes specified in the XML file defining the view.
   * @param defStyle The default style, zero if not set.
   */
  public CameraFeedView(Context context, AttributeSet attrs, int defStyle) {
    super(context,attrs,defStyle);
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
    // Push buffers are what the camera preview needs on older Android versions. Newer versions set
    // this type automatically and ignore the call.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  /**
   * Because the {@link CameraFeedView} can be instantiated by the XML file defining the layout of its parent
   * activity, its decoder cannot be passed to its constructor. Instead, the parent activity calls this method just
   * after creating the view.
   *
   * @param decoder The decoder that will be used to configure the camera and decode the images it captures.
   *
   * Error handling: This method is trivial, nothing can go wrong.
   */
  public void setDecoder(BarcodeDecoder decoder) {
    this.decoder = decoder;
  }

  /**
   * Opens the camera and starts the preview, if the surface exists and the camera isn't already open.
   * Returns <tt>false</tt> if the camera can't be started for some reason.
   *
   * Error handling: Errors are logged and the camera is left unset.
   */
  public boolean startFeed() {
    // Returns true when no attempt is made, that is, when the surface doesn't exist yet or the
    // camera is already open.
    boolean started = true;
    if (surfaceIsCreated && camera == null) {
      try {
        camera = Camera.open();
        camera.setPreviewDisplay(getHolder());
        configureCameraParameters();
        // setDecoder must have been called by now. A null decoder throws here, which is caught, so
        // the start fails.
        decoder.configure(camera);
        camera.startPreview();
      } catch (Exception e) {
        FormsLog.logError(getContext(),"CameraFeedView","startFeed",e);
        // Releasing and unsetting the camera lets a later call open it again.
        if (camera != null) {
          camera.release();
        }
        camera = null;
        started = false;
      }
    }
    return started;
  }

  public void stopFeed() {
    if (camera != null) {
      camera.stopPreview();
      decoder.deconfigure(camera);
      camera.release();
      camera = null;
      // The torch goes off with the released camera.
      flashIsOn = false;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceIsCreated = true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // The feed is only ever first started from here, since surfaceCreated just sets the flag. A
    // change of format or size restarts the preview on the changed surface.
    stopFeed();
    startFeed();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The camera is stopped before the flag is cleared, so it no longer draws to a surface that is
    // going away.
    stopFeed();
    surfaceIsCreated = false;
  }

  /**
   * Tells whether the device has a flash that can be used as a light, either as a system feature or as a flash
   * mode other than "off" supported by the open camera.
   */
  public boolean hasFlashAsLight(Context context) {
    // Reports a flash if the system feature is present. Otherwise it needs an open camera whose
    // supported flash modes are something other than just "off". A null current flash mode counts
    // as no flash.
    boolean has_flash = false;
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
      has_flash = true;
    } else if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      if (parameters != null && parameters.getFlashMode() != null) {
        List<String> flash_modes = parameters.getSupportedFlashModes();
        if (flash_modes != null && !flash_modes.isEmpty()) {
          has_flash = flash_modes.size() != 1 || !flash_modes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF);
        }
      }
    }
    return has_flash;
  }

  public void toggleFlashAsLight(Context context) {
    if (camera != null) {
      try {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters != null) {
          List<String> modes = parameters.getSupportedFlashModes();
          if (modes != null) {
            // If the torch mode isn't supported, flashIsOn stays false. The unchanged parameters
            // are still applied.
            if (!flashIsOn) {
              // Turn the torch on, if it's supported.
              for (String mode: modes) {
                if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                  parameters.setFlashMode(mode);
                  flashIsOn = true;
                  break;
                }
              }
            } else {
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
              flashIsOn = false;
            }
          }
          camera.setParameters(parameters);
        }
      } catch (Exception e) {
        FormsLog.logError(context,getClass().getName(),"toggleFlashAsLight",e);
      }
    }
  }

  private void configureCameraParameters() {
    // Look for the preview size whose area is closest to the ideal preview size.
    Camera.Parameters parameters = camera.getParameters();
    if (parameters != null) {
      List<Camera.Size> preview_sizes = parameters.getSupportedPreviewSizes();
      // The supported list is assumed to be non-empty. Example: 640x480 (307200, off by 76800)
      // beats 800x600 (480000, off by 96000). On a tie the earlier size is kept.
      Camera.Size best_so_far = preview_sizes.get(0);
      for (int i=1; i<preview_sizes.size(); i++) {
        Camera.Size possible_best = preview_sizes.get(i);
        int possible_goodness = possible_best.width*possible_best.height-IDEAL_PREVIEW_SIZE;
        int best_goodness = best_so_far.width*best_so_far.height-IDEAL_PREVIEW_SIZE;
        if (Math.abs(possible_goodness) < Math.abs(best_goodness)) {
          best_so_far = possible_best;
        }
      }
      parameters.setPreviewSize(best_so_far.width,best_so_far.height);
      // If the "auto" focus mode is supported, set it.
      List<String> modes = parameters.getSupportedFocusModes();
      if (modes != null) {
        for (String mode: modes) {
          if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(mode);
            break;
          }
        }
      }
      camera.setParameters(parameters);
    }
  }

}
