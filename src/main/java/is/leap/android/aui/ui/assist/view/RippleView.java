/*
 * startRipple starts one endless linear 0-to-1 animator per ring, staggered by ring index, and
 * each one writes its ring's slot in progress and invalidates. onDraw reads those slots to size
 * and fade every ring, then draws the solid dot on top. The animators are owned here and cancelled
 * by stopRipple, which both startRipple and detachment call.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A beacon: a dot with rings that grow from it and fade, one after another.
 */
public class RippleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ValueAnimator> animators = new ArrayList<>();
    /**
     * One colour per ring; rings past colors.size() are not drawn, and with no colours nothing is
     * drawn at all.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private int rippleCount = 1;
    /**
     * When above zero, onDraw uses a quarter of it as the dot radius; otherwise it uses a quarter
     * of the view's shorter side.
     */
    private int width;
    /**
     * Milliseconds for one ring to grow from the dot to the edge.
     */
    private int animationTime = 2500;
    private int delayTime;
    private float[] progress = new float[1];

    public RippleView(Context context) {
        super(context);
    }

    public void setRippleCount(int rippleCount) {
        this.rippleCount = rippleCount;
        // A fresh zeroed array means every ring draws at the dot until its animator first updates.
        progress = new float[rippleCount];
    }

    public void setRippleColors(ArrayList<Integer> colors) {
        this.colors = colors;
        invalidate();
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setAnimationTime(int animationTime) {
        this.animationTime = animationTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void startRipple() {
        // Stopping first keeps a second call from leaving the old animators running beside the new
        // ones.
        stopRipple();
        for (int i = 0; i < rippleCount; i++) {
            final int index = i;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(animationTime);
            // The start delay applies once. With delay 800, rings 0, 1 and 2 start at 0, 800 and
            // 1600 ms and then repeat every animationTime, so they stay offset.
            animator.setStartDelay((long) delayTime * i);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                progress[index] = (float) a.getAnimatedValue();
                invalidate();
            });
            animators.add(animator);
            animator.start();
        }
    }

    public void stopRipple() {
        for (ValueAnimator animator : animators) animator.cancel();
        animators.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The beacon is taken off the screen when its assist ends.
        stopRipple();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float dot = (width > 0 ? width : Math.min(getWidth(), getHeight())) / 4f;
        for (int i = 0; i < rippleCount && i < colors.size(); i++) {
            // setColor also replaces the alpha, so it must come before setAlpha.
            paint.setColor(colors.get(i));
            // Each ring grows from the dot to the view's edge while it fades out.
            paint.setAlpha((int) (255 * (1 - progress[i])));
            // In a 200 by 200 view, cx is 100 and the dot is 50. At progress 0.5 the ring radius
            // is 50 + 50 × 0.5 = 75 and its alpha is 127.
            canvas.drawCircle(cx, cy, dot + (Math.min(cx, cy) - dot) * progress[i], paint);
        }
        // The dot is drawn last so it covers the rings' inner edges, and setColor restores full
        // colour alpha after the last ring's fade.
        if (!colors.isEmpty()) {
            paint.setColor(colors.get(0));
            canvas.drawCircle(cx, cy, dot, paint);
        }
    }
}
