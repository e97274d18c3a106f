/*
 * Shades everything outside a barcode scan area and marks that area with red guides, for display
 * over a camera preview. The drawing is built once, on the first onDraw, into a bitmap the size of
 * the view, and every later onDraw copies that same bitmap. The question supplies the scan
 * rectangle and chooses the guides: a single horizontal line for one-dimensional-only codes, or
 * four short edge marks otherwise. Arrowheads sit just outside the rectangle and point into it.
 */
package za.co.raldevex.android.forms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

import za.co.raldevex.android.forms.data.questions.BarcodeQuestion;

final class BarcodeOverlayView extends View {

  /**
   * ARGB colours, as Canvas and Paint read them; the two indicator colours are the same red at
   * different opacities.
   */
  private static final int BACKGROUND_SHADE_COLOR = 0xafe6f3fa;
  private static final int LIGHT_INDICATOR_COLOR = 0xbfff0000;
  private static final int DARK_INDICATOR_COLOR = 0x7fff0000;
  /**
   * Arrowhead size in pixels; each helper uses ARROW_EDGE/2, which integer division makes 12.
   */
  private static final int ARROW_EDGE = 25;

  private BarcodeQuestion question;
  /**
   * Stays null until the first onDraw, so it is built only once the view has a laid-out size.
   */
  private Bitmap overlayBitmap;
  private Paint overlayPaint;

  /**
   * Initialises a new instance of the {@link BarcodeOverlayView} class.
   *
   * @param question The barcode question for which the view is shown.
   * @param context  A context.
   */
  public BarcodeOverlayView(BarcodeQuestion question, Context context) {
    super(context);
    this.question = question;
  }

  /**
   * Draws the overlay, building it first if it hasn't been built yet.
   *
   * @param canvas The canvas on which the overlay should be drawn.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (overlayBitmap == null) {buildOverlay();}
    canvas.drawBitmap(overlayBitmap,0,0,overlayPaint);
  }

  private void buildOverlay() {
    overlayBitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
    overlayPaint = new Paint();
    Canvas canvas = new Canvas(overlayBitmap);
    drawViewfinder(canvas);
  }

  private void drawViewfinder(Canvas canvas) {
    // Rectangle in view coordinates, computed by the question from the current view size.
    Rect filterArea = question.imageFilterArea(getWidth(),getHeight());
    canvas.save();
    // The DIFFERENCE clip limits drawColor to the area outside the rectangle, which leaves the
    // scan area clear.
    canvas.clipRect(filterArea, Region.Op.DIFFERENCE);
    canvas.drawColor(BACKGROUND_SHADE_COLOR);
    // Restoring drops the clip; without it the edge lines and the arrowheads, which lie outside
    // the rectangle, would be drawn under the same clip.
    canvas.restore();
    if (question.isOneDOnly()) {
      drawOneDIndicatorLine(canvas,filterArea);
    } else {
      drawTwoDIndicatorEdges(canvas,filterArea);
    }
  }

  private void drawOneDIndicatorLine(Canvas canvas, Rect filterArea) {
    int y = filterArea.centerY();
    Paint paint = new Paint(Paint.DITHER_FLAG);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(DARK_INDICATOR_COLOR);
    canvas.drawLine(filterArea.left,y,filterArea.right,y,paint);
    paint.setColor(LIGHT_INDICATOR_COLOR);
    // Each arrowhead's tip sits on the rectangle's edge and points inward, so the line reads as
    // running between two inward arrows.
    canvas.drawPath(rightwardsArrowhead(filterArea.left,y),paint);
    canvas.drawPath(leftwardsArrowhead(filterArea.right,y),paint);
  }

  private void drawTwoDIndicatorEdges(Canvas canvas, Rect filterArea) {
    // Each mark is a third of its side, centred on the side; for a height of 300 centred at y=400
    // the vertical marks run from 350 to 450.
    int edgeTop = filterArea.centerY() - (filterArea.height()/6);
    int edgeBottom = filterArea.centerY() + (filterArea.height()/6);
    int edgeLeft = filterArea.centerX() - (filterArea.width()/6);
    int edgeRight = filterArea.centerX() + (filterArea.width()/6);
    Paint paint = new Paint(Paint.DITHER_FLAG);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(LIGHT_INDICATOR_COLOR);
    canvas.drawLine(filterArea.left,edgeTop,filterArea.left,edgeBottom,paint);
    canvas.drawLine(filterArea.right,edgeTop,filterArea.right,edgeBottom,paint);
    canvas.drawLine(edgeLeft,filterArea.top,edgeRight,filterArea.top,paint);
    canvas.drawLine(edgeLeft,filterArea.bottom,edgeRight,filterArea.bottom,paint);
    paint.setColor(DARK_INDICATOR_COLOR);
    canvas.drawPath(rightwardsArrowhead(filterArea.left,filterArea.centerY()),paint);
    canvas.drawPath(leftwardsArrowhead(filterArea.right,filterArea.centerY()),paint);
    canvas.drawPath(downwardsArrowhead(filterArea.centerX(),filterArea.top),paint);
    canvas.drawPath(upwardsArrowhead(filterArea.centerX(),filterArea.bottom),paint);
  }

  /**
   * Triangle with its tip at (x, y) and its 24-pixel base 12 pixels to the right, so it points
   * left.
   */
  private Path leftwardsArrowhead(int x, int y) {
    Path path = new Path();
    path.moveTo(x,y);
    path.lineTo(x + ARROW_EDGE/2,y - ARROW_EDGE/2);
    path.lineTo(x + ARROW_EDGE/2,y + ARROW_EDGE/2);
    path.close();
    return path;
  }

  /**
   * Tip at (x, y), base 12 pixels to the left; it points right.
   */
  private Path rightwardsArrowhead(int x, int y) {
    Path path = new Path();
    path.moveTo(x,y);
    path.lineTo(x - ARROW_EDGE/2,y - ARROW_EDGE/2);
    path.lineTo(x - ARROW_EDGE/2,y + ARROW_EDGE/2);
    path.close();
    return path;
  }

  /**
   * Tip at (x, y), base 12 pixels above; it points down.
   */
  private Path downwardsArrowhead(int x, int y) {
    Path path = new Path();
    path.moveTo(x,y);
    path.lineTo(x - ARROW_EDGE/2,y - ARROW_EDGE/2);
    path.lineTo(x + ARROW_EDGE/2,y - ARROW_EDGE/2);
    path.close();
    return path;
  }

  /**
   * Tip at (x, y), base 12 pixels below; it points up.
   */
  private Path upwardsArrowhead(int x, int y) {
    Path path = new Path();
    path.moveTo(x,y);
    path.lineTo(x - ARROW_EDGE/2,y + ARROW_EDGE/2);
    path.lineTo(x + ARROW_EDGE/2,y + ARROW_EDGE/2);
    path.close();
    return path;
  }

}
