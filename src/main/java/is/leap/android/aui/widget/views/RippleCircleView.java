/*
 * A Drawable that paints a fill and then a border over the same rectangle: the bounds minus the
 * fixed insets, pulled in by half the border width. Shape 1 draws an oval, and any other value
 * draws a rounded rectangle with the given corner radius. Setters change a paint or field and call
 * invalidateSelf so the host redraws. setAlpha and setColorFilter apply to both paints.
 */
package is.leap.android.aui.widget.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A background shape: a fill and a border, as a rounded rectangle (shape 0) or an oval (shape 1),
 * inset from the bounds.
 */
public class RippleCircleView extends Drawable {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Final, so the insets are fixed for the drawable's lifetime; only colours, width, radius and
     * shape can change.
     */
    private final int insetLeft, insetTop, insetRight, insetBottom;
    private int radius;
    /**
     * 1 means oval; every other value, including 0, draws a rounded rectangle.
     */
    private int shape;

    public RippleCircleView(int bgColor, int radius, int borderColor, int borderWidth, int shape,
                            int insetLeft, int insetTop, int insetRight, int insetBottom) {
        fill.setColor(bgColor);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(borderColor);
        border.setStrokeWidth(borderWidth);
        this.radius = radius;
        this.shape = shape;
        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;
    }

    public void setBgColor(int color) {
        fill.setColor(color);
        invalidateSelf();
    }

    public void setBorderColor(int color) {
        border.setColor(color);
        invalidateSelf();
    }

    /**
     * Because draw re-reads the stroke width, a new width also moves the rectangle inward by half
     * of it.
     */
    public void setBorderWidth(float width) {
        border.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setShape(int shape) {
        this.shape = shape;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is drawn inside the bounds, half its width in from the edge.
        float half = border.getStrokeWidth() / 2;
        // With bounds 0,0,100,60, every inset 4 and a border of 2, half is 1 and the rectangle is
        // 5,5,95,55.
        rect.set(getBounds().left + insetLeft + half, getBounds().top + insetTop + half,
                getBounds().right - insetRight - half, getBounds().bottom - insetBottom - half);
        // The fill is drawn before the border so the border lies on top of it.
        for (Paint paint : new Paint[]{fill, border}) {
            if (shape == 1) canvas.drawOval(rect, paint);
            else canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // This overrides the alpha in the colours; a later setBgColor or setBorderColor brings
        // back that colour's own alpha.
        fill.setAlpha(alpha);
        border.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        border.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT is reported because the colours may carry alpha and the shape leaves the
        // corners or insets uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
