/*
 * Clips its children to a rounded rectangle that is rebuilt on every draw. Enabled corners use
 * cornerRadius and disabled corners use 0. When a stroke width is set, the same path is stroked
 * over the children. The radius, corner flags and stroke are only stored by the setters and are
 * read at draw time.
 */
package is.leap.android.aui.ui.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * A frame that clips its children to rounded corners, each corner switchable, and draws an
 * optional stroke along its edge.
 */
public class ContainerLayout extends FrameLayout {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The order is top-left, top-right, bottom-right, bottom-left, the clockwise order
     * Path.addRoundRect expects for its radii pairs.
     */
    private final boolean[] corners = {true, true, true, true};
    private float cornerRadius;

    public ContainerLayout(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setStroke(int strokeWidth, int color) {
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
        invalidate();
    }

    /**
     * The corner setters only store the flag and do not invalidate, so a change shows on the next
     * draw.
     */
    public void setEnableTopLeftCorner(boolean enable) {
        corners[0] = enable;
    }

    public void setEnableTopRightCorner(boolean enable) {
        corners[1] = enable;
    }

    public void setEnableBottomRightCorner(boolean enable) {
        corners[2] = enable;
    }

    public void setEnableBottomLeftCorner(boolean enable) {
        corners[3] = enable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            // Each corner takes an x and y pair. With radius 12 and only the top-left off, radii
            // is {0,0,12,12,12,12,12,12}.
            radii[2 * i] = radii[2 * i + 1] = corners[i] ? cornerRadius : 0;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
        // Saving and restoring confines the clip to the children, so the stroke below is not
        // clipped by the path.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
        // The stroke width starts at 0, which Paint would draw as a hairline, so no stroke is
        // drawn until setStroke gives a width above zero.
        if (strokePaint.getStrokeWidth() > 0) {
            canvas.drawPath(clipPath, strokePaint);
        }
    }
}
