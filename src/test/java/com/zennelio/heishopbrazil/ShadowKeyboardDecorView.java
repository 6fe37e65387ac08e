/*
 * Shrinks a window's visible frame while Robolectric's input method manager reports the soft
 * keyboard as shown. Layouts that find the keyboard by comparing the visible frame with the
 * display then see one.
 */
package com.zennelio.heishopbrazil;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's soft keyboard in the windows of the activities and dialogs, for the start command
 * and the job tests (host code, not the app's): while the input method shows it, the keyboard
 * takes the lower part of the display, two fifths of its height, out of the window's visible
 * frame.
 */
@Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
public class ShadowKeyboardDecorView extends ShadowViewGroup {

    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
        // The default frame is computed first, so only its bottom edge is adjusted.
        super.getWindowVisibleDisplayFrame(outRect);
        InputMethodManager input = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class);
        if (shadowOf(input).isSoftInputVisible()) {
            int display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
            // The bottom is cut to three fifths of the display height, but never moved below its
            // own bottom or above the top. For a 1000 px display, 1000 - 1000 * 2 / 5 = 600, so a
            // frame from 0 to 1000 becomes 0 to 600.
            outRect.bottom = Math.max(outRect.top, Math.min(outRect.bottom, display - display * 2 / 5));
        }
    }
}
