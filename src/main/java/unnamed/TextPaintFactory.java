/*
 * Builds Paint objects for drawing. createPaint makes a white, anti-aliased paint with round
 * stroke caps in the given style, and createTextPaint turns that into a filled text paint with its
 * size scaled by textScale.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Creates white, anti-aliased paints; text sizes are multiplied by
 *  {@code textScale}. */
public final class TextPaintFactory {
    public final float textScale;

    public TextPaintFactory(WeatherForecast forecast, int width, int height, float textScale, String[] start) {
        this.textScale = textScale;
    }

    public static Paint createPaint(Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(style);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    public Paint createTextPaint(int textSize, boolean bold) {
        Paint paint = createPaint(Paint.Style.FILL);
        // The size is multiplied by the scale; for example, 12 at 1.5 gives 18.
        paint.setTextSize(textSize * textScale);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }
}
