/*
 * Draws one translucent circle at the view's centre with a radius that callers set. hide zeroes
 * the radius, and show resets alpha to 1, undoing any fade applied through setAlpha.
 */
package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle around the centre of the view; its radius is animated as "radius".
 */
public class RippleCircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;

    public RippleCircleView(Context context) {
        super(context);
        paint.setColor(0x66FFFFFF);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Without invalidate the new radius would appear only on some later, unrelated redraw.
        invalidate();
    }

    public void show() {
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
        // Zeroing the radius makes the next show start from nothing rather than from the last
        // radius.
        setRadius(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
