/*
 * Records freehand strokes from touch input into an offscreen bitmap and shows that bitmap on
 * screen. The bitmap, the touchCanvas drawing into it and touchPaint are created together by
 * createTouchCanvas on the first touch, tool change or background. clear and a size change drop
 * the bitmap and canvas together, so the next use creates them again at the current size. A
 * background image can be drawn into the bitmap; if it arrives before layout it is held and
 * applied on the next onDraw. isBlank reports whether any touch or background has been applied
 * since creation or the last clear.
 */
package za.co.raldevex.android.forms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import za.co.raldevex.android.forms.Utils;

public class DrawingCaptureView extends View {

  public static final int BACKGROUND_COLOR = Color.WHITE;
  public static final int INITIAL_LINE_COLOR = Color.BLACK;
  public static final float PEN_WIDTH = 2.2f;
  public static final float FINGER_WIDTH = 7.2f;
  public static final float ERASER_WIDTH = 40f;

  /**
   * Read only when the paint is created, so a change takes effect after the next clear or resize.
   */
  private float initialTouchWidth;
  private boolean isBlank;
  private float lastX;
  private float lastY;
  private Bitmap bitmap;
  private Canvas touchCanvas;
  /**
   * Background waiting for layout, with its EXIF orientation; null when nothing is pending.
   */
  private Bitmap newBackground;
  private int newBackgroundExifOrientation;

  private Paint touchPaint;

  public DrawingCaptureView(Context context) {
    super(context);
    initialTouchWidth = PEN_WIDTH;
    isBlank = true;
  }

  public DrawingCaptureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialTouchWidth = PEN_WIDTH;
    isBlank = true;
  }

  public DrawingCaptureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialTouchWidth = PEN_WIDTH;
    isBlank = true;
  }

  public void clear() {
    bitmap = null;
    touchCanvas = null;
    isBlank = true;
    invalidate();
  }

  public boolean isBlank() {
    return isBlank;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * Creating the canvas first guarantees touchPaint exists; the pen width replaces the initial
   * touch width.
   */
  public void setDrawing(int color) {
    if (touchCanvas == null) {createTouchCanvas();}
    touchPaint.setColor(color);
    touchPaint.setStrokeWidth(PEN_WIDTH);
  }

  /**
   * The eraser paints the background colour 40 pixels wide, so it also covers any background
   * image.
   */
  public void setErasing() {
    if (touchCanvas == null) {createTouchCanvas();}
    touchPaint.setColor(BACKGROUND_COLOR);
    touchPaint.setStrokeWidth(ERASER_WIDTH);
  }

  public void setInitialTouchWidth(float width) {
    this.initialTouchWidth = width;
  }

  public void setBackground(Bitmap background, int exifOrientation) {
    if (background != null) {
      // A size of 1 or less means the view has not been laid out, so there is no bitmap size to
      // scale to.
      if (getWidth() <= 1 || getHeight() <= 1) {
        // Queue the operation until the next call to onDraw.
        newBackground = background;
        newBackgroundExifOrientation = exifOrientation;
      } else {
        if (touchCanvas == null) {createTouchCanvas();}
        // Figure out what scale and rotation transformations, if any, should be performed.
        Matrix matrix = ImageCapture.reorientationMatrix(exifOrientation,background.getWidth(),background.getHeight(),bitmap.getWidth(),bitmap.getHeight());
        touchCanvas.drawBitmap(background,matrix,null);
        isBlank = false;
        // Clearing the pending image stops onDraw from drawing it again on every frame.
        newBackground = null;
        newBackgroundExifOrientation = 0;
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // By the time onDraw runs the view has a size, so the deferred background can be applied now.
    if (newBackground != null) {setBackground(newBackground,newBackgroundExifOrientation);}
    if (bitmap == null) {
      canvas.drawColor(BACKGROUND_COLOR);
    } else {
      canvas.drawBitmap(bitmap,0,0,null);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A size change discards the whole drawing, which leaves the view blank. The next touch or
    // tool change recreates the bitmap at the new size.
    if (touchCanvas != null) {
      touchCanvas = null;
      bitmap = null;
      isBlank = true;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (touchCanvas == null) {createTouchCanvas();}
    // ACTION_UP, ACTION_CANCEL and any other action all end the current stroke.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        startDrawing(event.getX(),event.getY());
        break;
      case MotionEvent.ACTION_MOVE:
        continueDrawing(event.getX(),event.getY());
        break;
      case MotionEvent.ACTION_UP:
      default:
        stopDrawing(event.getX(),event.getY());
        break;
    }
    // Any touch, even a lone up, marks the drawing as not blank.
    isBlank = false;
    invalidate();
    return true;
  }

  private void createTouchCanvas() {
    Utils.assertTrue(bitmap == null && touchCanvas == null);
    bitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
    touchCanvas = new Canvas(bitmap);
    touchCanvas.drawColor(BACKGROUND_COLOR);
    touchPaint = new Paint();
    touchPaint.setColor(INITIAL_LINE_COLOR);
    touchPaint.setStrokeWidth(initialTouchWidth);
    touchPaint.setStrokeCap(Paint.Cap.ROUND);
    touchPaint.setStrokeJoin(Paint.Join.ROUND);
    touchPaint.setAntiAlias(true);
    // Negative coordinates mean no stroke is in progress; continueDrawing tests for this.
    lastX = -1;
    lastY = -1;
  }

  private void startDrawing(float x, float y) {
    // With the round cap, a single down draws a dot as wide as the stroke.
    touchCanvas.drawPoint(x,y,touchPaint);
    lastX = x;
    lastY = y;
  }

  private void continueDrawing(float x, float y) {
    // A move without a preceding down, or one that left the view at a negative coordinate, starts
    // a new stroke with a dot. For example, after moves to x=-3 and then x=5, only a dot is drawn
    // at 5.
    if (lastX < 0 || lastY < 0) {
      startDrawing(x,y);
    } else {
      touchCanvas.drawLine(lastX,lastY,x,y,touchPaint);
      lastX = x;
      lastY = y;
    }
  }

  private void stopDrawing(float x, float y) {
    // Ends the stroke, so that the next move starts a new one.
    lastX = -1;
    lastY = -1;
  }

}
