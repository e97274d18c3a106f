/*
 * Decodes barcodes from camera preview frames on a background looper thread and reports each
 * success to registered listeners. configure sizes a single preview buffer and hands it to the
 * camera; each frame that arrives in it is posted to the thread, decoded inside the question's
 * filter area, and the buffer is then handed back so the next frame can arrive. Frames that fail
 * are retried after rotating the image into a second buffer of the same size. Failed frames are
 * counted, and after a few in a row the camera is made to autofocus, with decoding paused until
 * focus ends. destroy stops the thread and drops both buffers.
 */
package za.co.raldevex.android.forms.data.answers;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.questions.BarcodeQuestion;

public final class BarcodeDecoder implements Camera.PreviewCallback, Camera.AutoFocusCallback {

   private Vector<BarcodeDecoderListener> listeners;
   private BarcodeQuestion question;
   private DecoderThread thread;
   /**
    * buffer is the only buffer given to the camera; rotationBuffer is the same size and holds
    * rotated copies while a frame is retried.
    */
   private byte[] buffer, rotationBuffer;
   private int previewWidth, previewHeight;
   private Rect filterArea;
   // Shared by the decoder thread and the camera's callbacks on the main thread.
   private volatile boolean autoFocusUnderway;
   private volatile int decodeFailures;
   
   // try re-focusing camera after certain number of failures
   private static final int FAILURES_BEFORE_REFOCUSING = 3;

   public BarcodeDecoder(BarcodeQuestion question) {
      listeners = new Vector<BarcodeDecoderListener>();
      this.question = question;
      thread = new DecoderThread();
      thread.start();
   }

   public void configure(Camera camera) {
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size camSize = parameters.getPreviewSize();
      previewWidth = camSize.width;
      previewHeight = camSize.height;
      // The filter area is in preview pixel coordinates and sets the crop that every decode
      // attempt uses.
      filterArea = question.imageFilterArea(previewWidth, previewHeight);
      int previewFormat = parameters.getPreviewFormat();
      int bitPerPixels = ImageFormat.getBitsPerPixel(previewFormat);
      // Rounds the bit count up to whole bytes. For example, 640x480 at 12 bits per pixel gives
      // (3,686,400 + 7) / 8 = 460,800 bytes.
      int bufferSize = ((previewWidth * previewHeight * bitPerPixels) + 7) / 8;
      buffer = new byte[bufferSize];
      rotationBuffer = new byte[bufferSize];
      // Registering with a buffer means frames arrive only while a buffer is queued. Because just
      // one is queued, no new frame comes until the current one is handed back.
      camera.setPreviewCallbackWithBuffer(this);
      camera.addCallbackBuffer(buffer);
   }

   public void deconfigure(Camera camera) {
      // Stops frame delivery but leaves the thread running; destroy is what ends it.
      camera.setPreviewCallbackWithBuffer(null);
   }

   public void destroy() {
      if (null != thread) {
         // The quit request is queued behind any frames already posted, so those run first and
         // join waits for them.
         thread.quit();
         try {
            thread.join();
         }
         catch (java.lang.InterruptedException e) {
         }
         // With the thread set to null, onPreviewFrame ignores any later frames.
         thread = null;
         buffer = null;
         rotationBuffer = null;
      }
   }

   public void addListener(BarcodeDecoderListener listener) {
      if (null != listener) {
         listeners.add(listener);
      }
   }

   public boolean removeListener(BarcodeDecoderListener listener) {
      return listeners.remove(listener);
   }

   public void onPreviewFrame(final byte[] data, final Camera camera) {
      if (null != thread) {
         // if we get data from the camera, it will be saved in our buffer, unless we allocated
         // another buffer since the last data frame...
         Utils.assertTrue(data == buffer);
         // While focusing, the frame is skipped. The buffer still has to be handed back, or the
         // camera would stop delivering frames.
         if (autoFocusUnderway) {
            // don't decode if autofocus is underway, just return the buffer.
            camera.addCallbackBuffer(buffer);
         }
         else {
            // decode, and then return the buffer...
            thread.post(new Runnable() {

               public void run() {
                  try {
                     decode(data, camera);
                  }
                  catch (Exception e) {
                     FormsLog.logErrorLocally("BarcodeDecoder", "onPreviewFrame", e.getClass().getName() + " decoding frame data - camera released on main thread?");
                  }
               }
            });
            // re-focus if we've failed the required number of times in the past...
            if (decodeFailures >= FAILURES_BEFORE_REFOCUSING) {
               autoFocusUnderway = true; // turn off decode via camera
               camera.autoFocus(this); // ensure the camera refocuses
            }
         }
      }
   }

   public void onAutoFocus(boolean success, Camera camera) {
      // Both a successful and a failed focus reset the failure count and resume decoding.
      decodeFailures = 0;
      autoFocusUnderway = false;
   }

   private void decode(byte[] data, Camera camera) {
      Result result;
      try {
         // One-dimensional codes are tried at 0 and 180 degrees; other codes are tried at all four
         // quarter turns.
         if (question.isOneDOnly()) {
            result = decodeOneD(data);
         }
         else {
            result = decodeTwoD(data);
         }
         if (null != result) {
            decodeFailures = 0;
            // A copy, as the main thread may add or remove a listener meanwhile.
            for (BarcodeDecoderListener l : new Vector<BarcodeDecoderListener>(listeners)) {
               l.decodeSuccessful(result);
            }
         }
         else {
            // Counts frames with no result; the count is cleared by a success or by an autofocus.
            ++decodeFailures;
         }
      }
      finally {
         // Runs even if decoding throws, so the camera always gets the buffer back.
         camera.addCallbackBuffer(buffer);
      }
   }

   private Result decodeOneD(byte[] data) {
      int l = filterArea.left;
      int t = filterArea.top;
      int w = filterArea.width();
      int h = filterArea.height();
      Result result;
      try {
         result = decode(data, previewWidth, previewHeight, l, t, w, h);
      }
      catch (Exception e) {
         // Failed, try upside down.
         int dataWidth = previewWidth;
         int dataHeight = previewHeight;
         byte[] rotatedData = rotate180(data, dataWidth, dataHeight); // swaps buffers...
         // Mirrors the crop for the turned image. For example, with a width of 640, a left of 100
         // and a crop width of 440, the new left is 640 - 440 - 100 = 100.
         l = previewWidth - w - l;
         t = previewHeight - h - t;
         result = null;
         try {
            result = decode(rotatedData, dataWidth, dataHeight, l, t, w, h);
         }
         catch (Exception e2) {
         }
      }
      return result;
   }

   private Result decodeTwoD(byte[] data) {
      Result result;
      int dataWidth = previewWidth;
      int dataHeight = previewHeight;
      int l = filterArea.left;
      int t = filterArea.top;
      int w = filterArea.width();
      int h = filterArea.height();
      int rotations = 0;
      // Three attempts inside the loop plus the one after it cover four orientations. After each
      // failure the data, the image size and the crop size are turned a quarter, and left and top
      // are exchanged.
      while (rotations < 3) {
         try {
            result = decode(data, dataWidth, dataHeight, l, t, w, h);
            return result; // success!
         }
         catch (Exception e) {
            // Only the width*height luminance bytes are rotated, which is all that the luminance
            // source reads.
            data = rotate90(data, dataWidth, dataHeight); // swaps buffers...
            // Invert the dimensions
            int tmp = dataWidth;
            dataWidth = dataHeight;
            dataHeight = tmp;
            tmp = w;
            w = h;
            h = tmp;
            // Invert the left and top
            tmp = t;
            t = l;
            l = tmp;
            ++rotations;
         }
      }

      // Try the final rotation
      result = null;
      try {
         result = decode(data, dataWidth, dataHeight, l, t, w, h);
      }
      catch (Exception e) {
      }
      return result;
   }

   /**
    * Crops the luminance plane to the given rectangle without mirroring, binarizes it, and runs
    * the question's reader. The reader throws when no code is found, so a return from this method
    * always carries a result.
    */
   private Result decode(byte[] data, int dataWidth, int dataHeight, int l, int t, int w, int h) throws NotFoundException, ChecksumException, FormatException {
      PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, l, t, w, h, false);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(src));
      return question.barcodeReader().decode(bitmap);
   }

   private byte[] rotate90(byte[] data, int width, int height) {
      // returns the rotated data in the other buffer, and swaps the buffers...
      byte[] toRet;
      if (data == buffer) {
         toRet = rotationBuffer;
      }
      else {
         toRet = buffer;
      }
      int p = 0;
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            // Pixel (x, y) goes to row x, column height-1-y of an image that is height bytes wide:
            // a clockwise quarter turn. For example, with width 4 and height 2, (0,0) goes to
            // index 1 and (3,1) goes to index 6.
            int newIndex = ((x + 1) * height) - y - 1;
            toRet[newIndex] = data[p++];
         }
      }
      return toRet;
   }

   private byte[] rotate180(byte[] data, int width, int height) {
      // returns the rotated data in the other buffer, and swaps the buffers...
      byte[] toRet;
      // The output goes into whichever buffer the input is not in, so repeated rotations take
      // turns between the two buffers.
      if (data == buffer) {
         toRet = rotationBuffer;
      }
      else {
         toRet = buffer;
      }
      for (int i = 0; i < width * height; ++i) {
         // Reversing the byte order of the luminance plane turns the image by 180 degrees.
         toRet[i] = data[width * height - i - 1];
      }
      return toRet;
   }

   /**
    * A thread with its own Looper that runs posted decode jobs one at a time, in the order they
    * were posted.
    */
   class DecoderThread extends Thread {

      private Handler handler;

      public void run() {
         Looper.prepare();
         synchronized (this) {
            handler = new Handler();
            // Wakes any caller blocked in handler() once the handler exists.
            notifyAll();
         }
         Looper.loop();
      }

      void post(Runnable r) {
         handler().post(r);
      }

      void quit() {
         handler().post(new Runnable() {

            public void run() {
               // Ends Looper.loop in run, so the thread finishes and join returns.
               Looper.myLooper().quit();
            }
         });
      }

      // The handler is made once this thread runs; a frame or destroy that comes sooner waits for it.
      private synchronized Handler handler() {
         while (handler == null) {
            try {
               wait();
            }
            catch (java.lang.InterruptedException e) {
            }
         }
         return handler;
      }
   }
}
