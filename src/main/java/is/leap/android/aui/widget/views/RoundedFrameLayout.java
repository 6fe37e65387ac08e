/*
 * Gives a FrameLayout a fixed dp size and a RippleCircleView background that carries its fill,
 * border and corner radius. Both constructors size the view through setSize and build the shape
 * through setupShape. The setters change the shape and then set it as the background again.
 */
package is.leap.android.aui.widget.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;

public class RoundedFrameLayout extends FrameLayout {
    private static final int OVERLAY_COLOR = Color.parseColor("#4DFFFFFF");

    RippleCircleView shape;

    /**
     * This form uses OVERLAY_COLOR as the border colour and a radius of 0.
     */
    public RoundedFrameLayout(Context context, int width, int height, int borderWidth, int bgColor) {
        super(context);
        setSize(width, height);
        setupShape(borderWidth, bgColor, OVERLAY_COLOR, 0);
    }

    /**
     * Width and height are converted from dp by ViewUtils before use, and the new params replace
     * any earlier layout params, margins included.
     */
    public void setSize(int width, int height) {
        int widthPx = ViewUtils.dipToPixelsInt(getContext(), width);
        int heightPx = ViewUtils.dipToPixelsInt(getContext(), height);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthPx, heightPx);
        setLayoutParams(layoutParams);
    }

    public RoundedFrameLayout(Context context, int width, int height, int borderWidth, int bgColor, int borderColor, int radius) {
        super(context);

        setSize(width, height);
        setupShape(borderWidth, bgColor, borderColor, radius);
    }

    private void setupShape(int borderWidth, int bgColor, int borderColor, int radius) {
        shape = new RippleCircleView(bgColor, radius, borderColor, borderWidth, 0, 0, 0, 0, 0);
        setViewElevation(0);
        // Clears the will-not-draw flag so that onDraw runs and can set the shape again.
        setWillNotDraw(false);
        setClipToOutline(true);
        setBackground(shape);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shape is painted as the background only; it is set again on every draw pass.
        setBackground(shape);
    }

    public void setBgColor(int color) {
        shape.setBgColor(color);
        setBackground(shape);
    }

    public void setBorderColor(int borderColor) {
        shape.setBorderColor(borderColor);
        setBackground(shape);
    }

    public void setBorderWidth(float borderWidth) {
        shape.setBorderWidth(borderWidth);
        setBackground(shape);
    }

    public void setRadius(int radius) {
        shape.setRadius(radius);
        setBackground(shape);
    }

    public void setShape(int shapeType) {
        // Does nothing when no shape exists, and unlike the other setters it does not set the
        // background again.
        if (shape == null) {
            return;
        }
        shape.setShape(shapeType);
    }

    @SuppressLint("NewApi")
    public void setViewElevation(int elevation) {
        // Negative elevations are clamped to 0.
        setElevation(elevation < 0 ? 0 : elevation);
    }
}
