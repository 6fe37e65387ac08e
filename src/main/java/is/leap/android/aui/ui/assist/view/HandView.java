/*
 * Draws a fingertip marker as two circles of the same radius at the view's centre, the fill first
 * and the outline over it. Shows and hides itself only through visibility, and INVISIBLE keeps its
 * place in the layout.
 */
package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The hand of a swipe hint, drawn as a fingertip: a filled circle with an outline.
 */
public class HandView extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HandView(Context context) {
        super(context);
        fill.setColor(0xFFF5C29A);
        outline.setColor(0xFF393939);
        outline.setStyle(Paint.Style.STROKE);
        // Multiplying by density makes the outline two density-independent pixels wide on every
        // screen.
        outline.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A quarter of the shorter side, so an 80 by 120 view gets radius 20 and the circle spans
        // half the width.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, outline);
    }
}
