/*
 * Captures an activity's whole window as an ARGB_8888 bitmap from any thread, for screen capture;
 * the class cannot be instantiated.
 */
package is.leap.android.creator.h;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.FutureTask;

/**
 * Screenshot helper for the screen capture.
 */
final class RippleCircleView {

    private RippleCircleView() {
    }

    /**
     * Draws the activity's window into a new bitmap. The drawing runs on the main thread, where the
     * views are laid out and drawn, and a capture thread waits for it. Throws when the window has
     * not been laid out yet (zero size).
     */
    static Bitmap captureBitmap(Activity activity) throws Exception {
        View decorView = activity.getWindow().getDecorView();
        FutureTask<Bitmap> drawing = new FutureTask<>(() -> {
            Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            decorView.draw(new Canvas(bitmap));
            return bitmap;
        });
        // On the main thread the task runs at once, because posting it and then blocking on get()
        // there would wait forever for a turn the blocked thread never gives.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            drawing.run();
        } else {
            new Handler(Looper.getMainLooper()).post(drawing);
        }
        // get() waits for the drawing; an exception thrown inside it, such as the zero-size case,
        // comes out wrapped in an ExecutionException.
        return drawing.get();
    }
}
