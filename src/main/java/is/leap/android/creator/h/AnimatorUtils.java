/*
 * Factories for property animators on a View's translation and alpha, plus a helper that groups
 * animators into an AnimatorSet and starts it. The single-property builders only configure an
 * ObjectAnimator and return it unstarted, so the caller starts it or passes it into
 * playAnimatorSet. Optional settings follow the same rule everywhere: a null interpolator or
 * listener, or a delay that is not positive, leaves the animator's default.
 */
package is.leap.android.creator.h;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import is.leap.android.creator.g.e.AnimatorEndListener;

public class AnimatorUtils {

    /**
     * Values are translation offsets in pixels from the view's layout position. One value animates
     * from the current translation to it.
     */
    public static ObjectAnimator animateTranslationX(View view,
                                                     int duration,
                                                     Interpolator interpolator,
                                                     int delay,
                                                     Animator.AnimatorListener listener,
                                                     float... values) {

        return animateProperty(view, View.TRANSLATION_X, duration, interpolator, delay, listener, values);
    }

    public static ObjectAnimator animateTranslationY(View view,
                                                     int duration,
                                                     Interpolator interpolator,
                                                     int delay,
                                                     Animator.AnimatorListener listener,
                                                     float... values) {

        return animateProperty(view, View.TRANSLATION_Y, duration, interpolator, delay, listener, values);
    }

    /**
     * Shared builder for both translation axes. The duration is always applied, even when it is 0.
     * The start delay is applied only when positive, and the interpolator and listener only when
     * non-null.
     */
    private static ObjectAnimator animateProperty(View view,
                                                  Property<View, Float> property,
                                                  int duration,
                                                  Interpolator interpolator,
                                                  int delay,
                                                  Animator.AnimatorListener listener,
                                                  float... values) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }

    /**
     * Animates View.ALPHA explicitly from fromAlpha to toAlpha, so the view jumps to fromAlpha
     * when the animation starts. The result is returned unstarted.
     */
    public static ObjectAnimator fadeAlpha(View view,
                                           float fromAlpha,
                                           float toAlpha,
                                           int duration,
                                           Interpolator interpolator,
                                           int delay,
                                           Animator.AnimatorListener listener) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }

    /**
     * Linear timing with no start delay. The set starts immediately and is not returned, so
     * callers cannot cancel it through this method.
     */
    public static void playAnimators(int duration,
                                     Animator[] animatorsTogether,
                                     Animator[] animatorsSequential,
                                     AnimatorEndListener listener) {

        playAnimatorSet(duration, new LinearInterpolator(), animatorsTogether, animatorsSequential, 0L, listener);
    }

    /**
     * Builds, configures and starts the set, then returns it so the caller can cancel it or add
     * listeners.
     */
    public static AnimatorSet playAnimatorSet(int duration,
                                              Interpolator interpolator,
                                              Animator[] animatorsTogether,
                                              Animator[] animatorsSequential,
                                              long delay,
                                              AnimatorEndListener listener) {

        AnimatorSet animatorSet = new AnimatorSet();
        // A positive duration on an AnimatorSet replaces each child's own duration. Passing 0 or
        // less keeps the durations set on the children.
        if (duration > 0) {
            animatorSet.setDuration(duration);
        }
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }
        // Either array may be null to skip that grouping. A null array for both leaves the set
        // with no children.
        if (animatorsTogether != null) {
            animatorSet.playTogether(animatorsTogether);
        }
        if (animatorsSequential != null) {
            animatorSet.playSequentially(animatorsSequential);
        }
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        if (delay > 0) {
            animatorSet.setStartDelay(delay);
        }
        // Started before returning, so listeners added by the caller afterwards miss the start
        // callback.
        animatorSet.start();
        return animatorSet;
    }

}
