package is.leap.android.creator.h;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Screenshot helper for the screen capture.
 */
final class RippleCircleView {

    private RippleCircleView() {
    }

    /**
     * Draws the activity's window into a new bitmap; throws when the window has not been laid out
     * yet (zero size).
     */
    static Bitmap captureBitmap(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
