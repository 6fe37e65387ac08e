/*
 * Evaluates a cubic Bézier from (0,0) to (1,1). It searches for the parameter t whose x equals the
 * input, then returns y at that t.
 */
package interpolator;

import android.view.animation.Interpolator;

/**
 * The CSS "ease" timing curve, cubic-bezier(0.25, 0.1, 0.25, 1): a quick start that slows into
 * the end.
 */
public class EaseInterpolator implements Interpolator {

    private static final float X1 = 0.25f, Y1 = 0.1f, X2 = 0.25f, Y2 = 1f;

    private static float bezier(float t, float p1, float p2) {
        float u = 1 - t;
        // Endpoints are fixed at 0 and 1. For example, p1 = 0.25, p2 = 0.25 and t = 0.5 give
        // 0.09375 + 0.09375 + 0.125 = 0.3125.
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        // The curve's x grows with t, so t is found by halving the interval.
        float low = 0, high = 1, t = input;
        // Twenty halvings leave t within 2^-20 of the exact root.
        for (int i = 0; i < 20; i++) {
            t = (low + high) / 2;
            if (bezier(t, X1, X2) < input) low = t; else high = t;
        }
        return bezier(t, Y1, Y2);
    }
}
