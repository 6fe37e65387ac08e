/*
 * Builds and launches view animations. The scale, fade and translate helpers each wrap an
 * ObjectAnimator on a View property. They apply the given duration, an optional interpolator, a
 * start delay when it is positive and an optional listener, and return the animator unstarted.
 * playAnimatorSet and playAnimators gather such animators into one AnimatorSet and start it at
 * once. Translation on either axis goes through one private builder that differs only in the
 * property it targets.
 */
package is.leap.android.aui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;

public class AnimatorUtils {

    /**
     * Starts the set before returning it, so callers get a running set they can cancel or keep. A
     * duration or delay of zero or less leaves the AnimatorSet defaults in place. When a duration
     * is set, AnimatorSet pushes it onto every child, overriding the durations the child animators
     * were built with. A null array is skipped, and passing both arrays registers both groups on
     * the same set.
     */
    @SuppressWarnings("SameParameterValue")
    public static AnimatorSet playAnimatorSet(int duration, Interpolator interpolator, Animator[] animators, Animator[] animatorSequence, long startDelay, AnimatorEndAdapter animatorEndListener) {
        AnimatorSet animatorSet = new AnimatorSet();

        if (duration > 0) {
            animatorSet.setDuration(duration);
        }

        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }

        if (animators != null) {
            animatorSet.playTogether(animators);
        }

        if (animatorSequence != null) {
            animatorSet.playSequentially(animatorSequence);
        }

        if (animatorEndListener != null) {
            animatorSet.addListener(animatorEndListener);
        }

        if (startDelay > 0) {
            animatorSet.setStartDelay(startDelay);
        }
        // The start delay only takes effect because it is set before start is called, so keep
        // these configuration steps above this line.
        animatorSet.start();

        return animatorSet;
    }

    /**
     * Animates SCALE_X and SCALE_Y in one ObjectAnimator through two PropertyValuesHolders, so
     * both axes share timing; for example, 0.8 to 1 on both axes grows the view evenly. The
     * animator is returned unstarted.
     */
    public static ObjectAnimator scaleAnimator(View view, float sxStart, float sxEnd, float syStart, float syEnd, int duration, Interpolator interpolator, int startDelay, @Nullable Animator.AnimatorListener listener) {
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, sxStart, sxEnd), PropertyValuesHolder.ofFloat(View.SCALE_Y, syStart, syEnd));

        // The duration is applied even when it is zero, unlike the delay, which is only set when
        // positive.
        scaleAnimator.setDuration(duration);

        if(interpolator != null) {
            scaleAnimator.setInterpolator(interpolator);
        }

        if(startDelay > 0) {
            scaleAnimator.setStartDelay(startDelay);
        }

        if(listener != null) {
            scaleAnimator.addListener(listener);
        }

        return scaleAnimator;
    }

    /**
     * Animates ALPHA from start to end, for example 0 to 1 for a fade-in. The animator is returned
     * unstarted, for a caller to start or hand to playAnimatorSet.
     */
    public static ObjectAnimator fadeAnimator(View view, float start, float end, int duration, Interpolator interpolator, int startDelay, @Nullable Animator.AnimatorListener listener) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, start, end);

        fadeAnimator.setDuration(duration);

        if(interpolator != null) {
            fadeAnimator.setInterpolator(interpolator);
        }

        if(startDelay > 0) {
            fadeAnimator.setStartDelay(startDelay);
        }

        if(listener != null) {
            fadeAnimator.addListener(listener);
        }

        return fadeAnimator;
    }

    /**
     * The values are keyframes in pixels relative to the laid-out position: 0, -20, 0 moves the
     * view left by 20 and back. A single value animates from the view's current translation to
     * that value.
     */
    public static ObjectAnimator translateXAnimator(View view, int duration, Interpolator interpolator, int startDelay, @Nullable Animator.AnimatorListener listener, float... xValues) {
        return translateAnimator(view, View.TRANSLATION_X, duration, interpolator, startDelay, listener, xValues);
    }

    public static ObjectAnimator translateYAnimator(View view, int duration, Interpolator interpolator, int startDelay, @Nullable Animator.AnimatorListener listener, float... yValues) {
        return translateAnimator(view, View.TRANSLATION_Y, duration, interpolator, startDelay, listener, yValues);
    }

    /**
     * Shared builder for both axes; the property argument alone decides which translation is
     * animated.
     */
    private static ObjectAnimator translateAnimator(View view, Property<View, Float> property, int duration, Interpolator interpolator, int startDelay, @Nullable Animator.AnimatorListener listener, float... values) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);

        animator.setDuration(duration);

        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }

        if (startDelay > 0) {
            animator.setStartDelay(startDelay);
        }

        if (listener != null) {
            animator.addListener(listener);
        }

        return animator;
    }

    /**
     * Shortcut that fixes a linear interpolator and no start delay; the set starts right away
     * through playAnimatorSet.
     */
    public static void playAnimators(int duration, Animator[] animators, Animator[] animatorSequence, AnimatorEndAdapter animatorEndAdapter) {
        playAnimatorSet(duration, new LinearInterpolator(), animators, animatorSequence, 0, animatorEndAdapter);
    }
}
