package is.leap.android.creator.g.j;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import aa.h_2;
import aa.i_2;

import is.leap.android.creator.R;
import is.leap.android.creator.g.OverlayWindow;
import is.leap.android.creator.h.ViewVisibilityKt;

import oa.m_2;

public final class StatusToastView extends FrameLayout {

    private final h_2 toastLayoutLazy;
    private final OverlayWindow creatorWindow;
    private final TextView statusText;

    private final Handler handler;
    private final Runnable hideRunnable;

    public StatusToastView(Context context, OverlayWindow wfxCreatorWindow) {
        super(context);

        m_2.f(context, "context");
        m_2.f(wfxCreatorWindow, "wfxCreatorWindow");

        this.creatorWindow = wfxCreatorWindow;

        this.toastLayoutLazy = i_2.b(new ToastLayoutLoader(context, this));

        this.handler = new Handler();
        this.hideRunnable = () -> dismissFromHandler(this);

        View view = getToastLayout().findViewById(R.id.txt_status);
        m_2.e(view, "toastLayout.findViewById(R.id.txt_status)");
        statusText = (TextView) view;
    }

    private static final void dismissFromHandler(StatusToastView statusToast) {
        m_2.f(statusToast, "this$0");
        statusToast.hideToast();
    }

    private final void showToast() {
        OverlayWindow.showView(creatorWindow, getToastLayout(), false, 49, 2, null);
        ViewVisibilityKt.setVisible(getToastLayout());
    }

    private final View getToastLayout() {
        Object value = toastLayoutLazy.getValue();
        m_2.e(value, "<get-toastLayout>(...)");
        return (View) value;
    }

    public final void showProjectPreview(String projectName) {
        m_2.f(projectName, "projectName");
        statusText.setText(m_2.n(getContext().getString(R.string.wfx_previewing_project), projectName));
        showToast();
        handler.postDelayed(hideRunnable, 2000L);
    }

    public final void showCapturingScreen() {
        statusText.setText(getContext().getString(R.string.wfx_capturing_screen));
        showToast();
    }

    public final void hideToast() {
        if (ViewVisibilityKt.isNotVisible(getToastLayout())) {
            return;
        }
        ViewVisibilityKt.setGone(getToastLayout());
    }

}
