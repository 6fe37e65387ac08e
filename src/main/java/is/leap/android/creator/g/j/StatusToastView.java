/*
 * Shows a short status message over the host screen. The toast layout is inflated lazily into this
 * view, and the constructor reads it once to find the status TextView. Each show method sets the
 * text, gives the layout to the overlay window and makes it visible. The project-preview message
 * schedules its own hide after two seconds, using a Handler bound to the constructing thread's
 * looper. The capturing-screen message stays until hideToast is called.
 */
package is.leap.android.creator.g.j;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;

import is.leap.android.creator.R;
import is.leap.android.creator.g.OverlayWindow;
import is.leap.android.creator.h.ViewVisibilityKt;

import kotlin.jvm.internal.Intrinsics;

public final class StatusToastView extends FrameLayout {

    private final Lazy toastLayoutLazy;
    private final OverlayWindow creatorWindow;
    private final TextView statusText;

    private final Handler handler;
    private final Runnable hideRunnable;

    public StatusToastView(Context context, OverlayWindow wfxCreatorWindow) {
        super(context);

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(wfxCreatorWindow, "wfxCreatorWindow");

        this.creatorWindow = wfxCreatorWindow;

        // Evaluated on the first getToastLayout call, which the constructor makes below, so
        // inflation always happens during construction.
        this.toastLayoutLazy = LazyKt.lazy(new ToastLayoutLoader(context, this));

        this.handler = new Handler();
        // Kept as one Runnable instance so that every delayed post refers to the same object.
        this.hideRunnable = () -> dismissFromHandler(this);

        // Reading the layout here forces the lazy inflation, so statusText is valid before any
        // show method runs.
        View view = getToastLayout().findViewById(R.id.txt_status);
        Intrinsics.checkNotNullExpressionValue(view, "toastLayout.findViewById(R.id.txt_status)");
        statusText = (TextView) view;
    }

    private static final void dismissFromHandler(StatusToastView statusToast) {
        Intrinsics.checkNotNullParameter(statusToast, "this$0");
        statusToast.hideToast();
    }

    private final void showToast() {
        // The layout is handed to the overlay window first, then forced visible, because hideToast
        // may have left it GONE.
        creatorWindow.open2(getToastLayout(), 49);
        ViewVisibilityKt.setVisible(getToastLayout());
    }

    private final View getToastLayout() {
        Object value = toastLayoutLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-toastLayout>(...)");
        return (View) value;
    }

    public final void showProjectPreview(String projectName) {
        Intrinsics.checkNotNullParameter(projectName, "projectName");
        statusText.setText(Intrinsics.stringPlus(getContext().getString(R.string.wfx_previewing_project), projectName));
        showToast();
        // Runs hideToast on the handler's thread 2000 ms later, whatever message is showing at
        // that moment.
        handler.postDelayed(hideRunnable, 2000L);
    }

    public final void showCapturingScreen() {
        statusText.setText(getContext().getString(R.string.wfx_capturing_screen));
        showToast();
    }

    public final void hideToast() {
        // Returns early when the layout is already INVISIBLE or GONE, so repeated hides do
        // nothing.
        if (ViewVisibilityKt.isNotVisible(getToastLayout())) {
            return;
        }
        ViewVisibilityKt.setGone(getToastLayout());
    }

}
