/*
 * Draws a 60-degree arc that rotates one full turn per second, driven by an infinite linear
 * ValueAnimator that updates angle and invalidates the view. The animation starts in the
 * constructor, is cancelled on detach and restarted on attach. onMeasure sizes square arc bounds
 * from the measured width and sets the stroke width to a tenth of it.
 */
package is.leap.android.aui.widget.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SpinnerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float angle = 0f;
    private RectF arcBounds = new RectF();
    private ValueAnimator animator;
    private void initPaint() {
        paint.setColor(0xF2FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        startAnimation();
    }

    public SpinnerView(Context context) {
        super(context);
        initPaint();
    }

    private void startAnimation() {
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a cancel, isStarted is false, so reattaching restarts the rotation from 0 degrees.
        if (animator != null && !animator.isStarted()) animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator == null) return;
        animator.cancel();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float sweepAngle = 60f;
        canvas.drawArc(arcBounds, angle, sweepAngle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Only the width is used, so the arc stays circular; for example, a width of 100 gives
        // bounds from 0 to 100 and a stroke width of 10.
        arcBounds = new RectF(0, 0, width, width);
        paint.setStrokeWidth((float) (width * 0.1));
    }
}
