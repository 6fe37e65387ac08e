/*
 * Static wrapper around BlendModeColorFilter, which exists only on Android API 29 and later.
 */
package is.leap.android.creator.ui.debug.home.activity;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class ColorFilterFactory {
   public static BlendModeColorFilter createColorFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
