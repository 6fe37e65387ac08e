/*
 * Shows a hand that repeatedly swipes across an anchor in one of four directions to hint at a
 * swipe gesture. The direction must be set with setSwipeDirection before positioning and showing;
 * with no direction the hand is positioned but never animated. updatePosition offsets the hand so
 * the swipe path is centred on the anchor. show starts one looping animator set. setHidden,
 * dismiss and release all cancel it through stopAnimation, which clears the shared swipeAnimator
 * field to end the loop.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import interpolator.EaseInterpolator;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.HandView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.util.StringUtils;

public class SwipeHintPresenter extends AnchoredPresenterBase {


    private HandView handView;
    private String swipeDirection;
    /**
     * Holds the one running loop; it is non-null only between a start and the next stopAnimation.
     */
    private AnimatorSet swipeAnimator;

    public SwipeHintPresenter(Activity activity, View anchorView, String impressionUrl) {
        super(activity, anchorView);
        init(activity, impressionUrl, false);
    }

    public void init(final Activity activity, String impressionUrl, final boolean isInputEnabled) {
        handView = new HandView(activity);
        setHidden(false);
        attachView();
        ViewUtils.setAccessibilityDescription(handView, impressionUrl);
    }

    @Override
    public View getContentView() {
        return handView;
    }

    /**
     * Places a 100dp hand centred on the anchor, then moves it back by half the swipe distance
     * against the direction. Example for SWIPE_RIGHT with a distance of 400: the left margin drops
     * by 200 and the hand moves +400, so the swipe runs from 200 left of centre to 200 right of
     * it.
     */
    @Override
    public void updatePosition(Rect parentRect, Rect anchorRect, String alignmentStr) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) handView.getLayoutParams();

        int sizePx = ViewUtils.dipToPixelsInt(getContext(), 100);
        int halfSizePx = sizePx / 2;
        int top = anchorRect.centerY() - halfSizePx;
        int left = anchorRect.centerX() - halfSizePx;

        params.topMargin = top;
        params.leftMargin = left;

        if (StringUtils.isNullOrEmpty(swipeDirection)) return;
        int swipeDistance = getSwipeDistance();
        switch (swipeDirection) {
            case "SWIPE_RIGHT":
                params.leftMargin -= swipeDistance / 2;
                break;
            case "SWIPE_DOWN":
                params.topMargin -= swipeDistance / 2;
                break;
            case "SWIPE_UP":
                params.topMargin += swipeDistance / 2;
                break;
            case "SWIPE_LEFT":
                params.leftMargin += swipeDistance / 2;
                break;
        }

        params.width = sizePx;
        params.height = sizePx;
        params.gravity = Gravity.TOP | Gravity.START;
        handView.setLayoutParams(params);
        updateAnchorRect(anchorRect);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
       //no-op
    }

    @Override
    public void setHidden(boolean isAnimated) {
        super.setHidden(isAnimated);
        stopAnimation();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        stopAnimation();
    }

    @Override
    public void release() {
        super.release();
        stopAnimation();
    }

    @Override
    public void show() {
        super.show();
        handView.show();
        startSwipeAnimation();
    }

    /**
     * Each cycle fades the hand in over 300ms, moves it for 1000ms, and fades it out over 150ms
     * after an 850ms delay. The end listener restarts the set.
     */
    private void startSwipeAnimation() {
        if (swipeDirection == null || swipeDirection.isEmpty()) {
            return;
        }

        // Prevents a second concurrent loop when show is called repeatedly; a set in its start
        // delay is started but not yet running.
        if (swipeAnimator != null && swipeAnimator.isStarted()) {
            return;
        }

        // The hand is hidden until the move actually starts, so it is not seen during any delay
        // before the set begins.
        handView.hide();

        ObjectAnimator moveAnim = createSwipeAnimator();
        // An unrecognised direction yields no move animator, so nothing loops.
        if (moveAnim == null) {
            return;
        }

        moveAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                handView.show();
            }
        });

        ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(handView, "alpha", 0.0f, 1.0f);
        fadeInAnim.setDuration(300);
        fadeInAnim.setInterpolator(new EaseInterpolator());

        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(handView, "alpha", 1.0f, 0.0f);
        fadeOutAnim.setDuration(150);
        fadeOutAnim.setInterpolator(new EaseInterpolator());
        fadeOutAnim.setStartDelay(850);
        // Restarts itself on end until stopAnimation() clears it
        swipeAnimator = AnimatorUtils.playAnimatorSet(ValueAnimator.INFINITE, null,
                new Animator[]{moveAnim, fadeOutAnim},
                new Animator[]{fadeInAnim, moveAnim},
                300,
                new AnimatorEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handView.hide();
                        // stopAnimation nulls swipeAnimator before it cancels, which ends the
                        // restart loop here.
                        if (swipeAnimator == null) return;
                        swipeAnimator.start();
                    }
                });
    }

    /**
     * The move always starts from zero translation, so each cycle begins at the position set by
     * updatePosition; its sign follows the direction.
     */
    private ObjectAnimator createSwipeAnimator() {
        ObjectAnimator swipeAnim = null;
        int swipeDistance = getSwipeDistance();
        switch (swipeDirection) {
            case "SWIPE_RIGHT":
                PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("translationX", 0, swipeDistance);
                swipeAnim = ObjectAnimator.ofPropertyValuesHolder(handView, holderX);
                break;
            case "SWIPE_LEFT":
                PropertyValuesHolder holderX_NEG = PropertyValuesHolder.ofFloat("translationX", 0, -swipeDistance);
                swipeAnim = ObjectAnimator.ofPropertyValuesHolder(handView, holderX_NEG);
                break;
            case "SWIPE_DOWN":
                PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY", 0, swipeDistance);
                swipeAnim = ObjectAnimator.ofPropertyValuesHolder(handView, holderY);
                break;
            case "SWIPE_UP":
                PropertyValuesHolder holderY_NEG = PropertyValuesHolder.ofFloat("translationY", 0, -swipeDistance);
                swipeAnim = ObjectAnimator.ofPropertyValuesHolder(handView, holderY_NEG);
                break;
        }

        if (swipeAnim == null) return null;
        swipeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        swipeAnim.setDuration(1000);
        return swipeAnim;
    }

    /**
     * Tablets use half of 350dp, so at two pixels per dip that is 700/2=350 pixels. Other devices
     * use half of a cached screen dimension, so 1080 gives 540.
     */
    private int getSwipeDistance() {
        int distance;
        if (ViewUtils.isTablet(getContext())) {
            distance = (int) (ViewUtils.dipToPixels(getContext(), 350) / 2);
        } else {
            distance = isTablet() ? DiscoveryCache.initialMaxY : DiscoveryCache.initialMaxX;
            distance /= 2;
        }
        return distance;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /**
     * Cancelling an AnimatorSet also delivers onAnimationEnd, which is why the field must already
     * be null at that point.
     */
    private void stopAnimation() {
        handView.hide();

        if (swipeAnimator != null) {
            AnimatorSet cancelled = swipeAnimator;
            swipeAnimator = null;
            cancelled.cancel();
        }
    }
}
