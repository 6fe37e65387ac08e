/*
 * Replaces any background given to the frame with a single GradientDrawable of the same solid
 * colour, then sets its four corner radii from flags that all start true, so every corner is
 * rounded until a setter squares it.
 */
package is.leap.android.creator.ui.shapes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame whose background is drawn with rounded corners; each corner can be squared on its own, so
 * a panel can sit flush against a screen edge. The background colour is the one the view was
 * given, white otherwise.
 */
public class WfxRoundedCornerView extends FrameLayout {
    private final GradientDrawable shape = new GradientDrawable();
    private final float radius;
    private boolean topLeft = true;
    private boolean topRight = true;
    private boolean bottomRight = true;
    private boolean bottomLeft = true;

    public WfxRoundedCornerView(Context context) {
        this(context, null);
    }

    public WfxRoundedCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp in pixels: on a density-3 screen the radius is 36 px.
        radius = 12 * context.getResources().getDisplayMetrics().density;
        Drawable background = getBackground();
        // Only a plain colour background carries over; any other drawable is replaced by white.
        shape.setColor(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.WHITE);
        setBackground(shape);
        applyCorners();
    }

    public void setEnableTopLeftCorner(boolean enable) {
        topLeft = enable;
        applyCorners();
    }

    public void setEnableTopRightCorner(boolean enable) {
        topRight = enable;
        applyCorners();
    }

    public void setEnableBottomRightCorner(boolean enable) {
        bottomRight = enable;
        applyCorners();
    }

    public void setEnableBottomLeftCorner(boolean enable) {
        bottomLeft = enable;
        applyCorners();
    }

    private void applyCorners() {
        float tl = topLeft ? radius : 0;
        float tr = topRight ? radius : 0;
        float br = bottomRight ? radius : 0;
        float bl = bottomLeft ? radius : 0;
        // Radii are given as x,y pairs clockwise from the top-left, and a squared corner gets 0
        // for both; with only topLeft off this is {0,0,r,r,r,r,r,r}.
        shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
    }
}
