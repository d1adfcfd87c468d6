/*
 * Sets up a pair of text paints with the same size and antialiasing. The interior paint fills
 * white, and the exterior paint fills and strokes black so that it reaches past the glyph edges.
 */
package env;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

/** Text paints for white lettering with a black border, readable on any camera image. */
public class BorderedText {
  private final Paint interiorPaint;
  private final Paint exteriorPaint;

  public BorderedText(final float textSize) {
    interiorPaint = new Paint();
    interiorPaint.setTextSize(textSize);
    interiorPaint.setColor(Color.WHITE);
    interiorPaint.setStyle(Style.FILL);
    interiorPaint.setAntiAlias(true);

    exteriorPaint = new Paint();
    exteriorPaint.setTextSize(textSize);
    exteriorPaint.setColor(Color.BLACK);
    exteriorPaint.setStyle(Style.FILL_AND_STROKE);
    // The stroke is one eighth of the text size, so a size of 32 gives a 4-pixel stroke.
    exteriorPaint.setStrokeWidth(textSize / 8);
    exteriorPaint.setAntiAlias(true);
  }

  /**
   * Setting both paints keeps the outline's glyph shapes matched to the fill.
   */
  public void setTypeface(Typeface typeface) {
    interiorPaint.setTypeface(typeface);
    exteriorPaint.setTypeface(typeface);
  }
}
