/*
 * A Dialog that uses the platform's translucent, title-less theme and, on creation, sets window
 * flag -2147483648 and a status bar colour of 0 when the window exists. removeTitle requests
 * window feature 1 and leaves the dialog unchanged if that request is refused.
 */
package is.leap.android.creator.view.home;

import android.app.Dialog;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.Window;

import kotlin.jvm.internal.Intrinsics;

public class TranslucentDialog extends Dialog {
    public TranslucentDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        Intrinsics.checkNotNullParameter(context, "context");
        Window window;
        // getWindow can return null, so each window change runs only when a window is present.
        Window window2 = getWindow();
        if (window2 != null) {
            window2.addFlags(-2147483648);
        }
        if ((window = getWindow()) != null) {
            window.setStatusBarColor(0);
        }
    }

    public final void removeTitle() {
        try {
            // This only takes effect if called before the dialog's content is set; after that the
            // platform throws AndroidRuntimeException.
            requestWindowFeature(1);
        } catch (AndroidRuntimeException ignored) {
            // Window features can no longer be requested; keep the dialog as it is
        }
    }
}
