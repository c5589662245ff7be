package com.elvivex.veganizeit.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Purpose: This class draws a count badge: a green circle in the top right corner
 * containing the number of specified items in white.
 */
public class CountBadgeDrawable extends Drawable{

  //variables
  private String text;
  private boolean visible;
  private float textSize;

  //class
  private Paint circlePaint;
  private Paint textPaint;
  private Rect textBounds;

  public CountBadgeDrawable(Context context) {
    textBounds=new Rect();
    text = "";
    visible = false;
    // Paint text size is in pixels. It is set once here and is not changed by setCount.
    textSize = 16.0f;
    circlePaint = new Paint();
    circlePaint.setColor(Color.rgb(136, 196, 64));
    circlePaint.setAntiAlias(true);
    circlePaint.setStyle(Paint.Style.FILL);
    textPaint = new Paint();
    textPaint.setColor(Color.WHITE);
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint.setTextSize(textSize);
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  /**
   *
   * Purpose: sets the number of the particular object being counted
   * @param count
   */
  public void setCount(int count) {
    text = Integer.toString(count);
    //If count <= 0, we won't draw the badge
    visible = count > 0;
    // This requests a redraw so the new count or the hidden state shows.
    invalidateSelf();
  }

  /**
   *Purpose: draw the circular drawable
   * @param canvas
   */
  @Override
  public void draw(Canvas canvas) {
    // A count of zero or less draws nothing at all, not even the circle.
    if (!visible) return;
    Rect bounds = getBounds();
    float width = bounds.right - bounds.left;
    float height = bounds.bottom - bounds.top;
    // For 48x48 bounds: min is 48, half is 24, minus 1 is 23, and divided by 1.5 gives a radius of
    // about 15.33. The center is then at (31.67, 16.33), which leaves a 1 px margin at the top and
    // right edges.
    float radius = (float) (((Math.min(width, height) / 2 ) - 1) / 1.5 );
    float centerX = width - radius - 1;
    float centerY = radius + 1 ;
    canvas.drawCircle(centerX, centerY, radius, circlePaint);
    textPaint.getTextBounds(text, 0, text.length(), textBounds);
    float textHeight = (float) (textBounds.bottom - textBounds.top);
    // The text is centered horizontally by Align.CENTER. The baseline drops by half the text
    // height to center it vertically in the circle.
    float textY = centerY + (textHeight / 2f);
    canvas.drawText(text, centerX, textY, textPaint);
  }

  @Override
  public void setAlpha(int alpha) {

  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {

  }

  @Override
  public int getOpacity() {
    return 0;
  }
}
