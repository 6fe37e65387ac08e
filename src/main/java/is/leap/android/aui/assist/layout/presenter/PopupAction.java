/*
 * Shows web content centred in a dialog. When the content reports its size, the container is
 * resized and an anchor update is posted. applyBounds then places the icon web view so its centre
 * sits on the content's top-left or top-right corner. Entry and exit are 150 ms fades of the whole
 * root.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.AnimatorUtils;

/**
 * A dialog with the web content at its centre, sized to the content; the Leap icon sits over its
 * top corner on the icon's side.
 */
public class PopupAction extends AssistDialogPresenter {

    public PopupAction(Activity activity, String accessibilityText, boolean isIFramePresent) {
        super(activity, accessibilityText, isIFramePresent);
    }

    @Override
    void layoutWebView(int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.width = width;
        params.height = height;
        container.setLayoutParams(params);
        // Resizing moves the content's corners, so the icon has to be placed again afterwards.
        postAnchorUpdate();
    }

    @Override
    protected void applyBounds(Rect bounds) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView2.getLayoutParams();
        int iconSize = webView2.getIconSize();
        params.gravity = Gravity.TOP | Gravity.START;
        // Subtracting half the icon size centres the icon on the corner. For example, bounds top
        // 400 with a 104 px icon gives topMargin 348.
        params.topMargin = bounds.top - iconSize / 2;
        params.leftMargin = isIconLeftAligned() ? bounds.left - iconSize / 2 : bounds.right - iconSize / 2;
        webView2.setLayoutParams(params);
    }

    @Override
    public void animateIn(final AnimatorEndAdapter listener) {
        showRootLayout();
        showInnerViews();
        if (isIconEnabled2()) {
            // The content is made visible here only when isIconEnabled2 holds.
            showContent();
        }
        // Alpha is set to 0 before the fade starts, so the dialog does not appear at full opacity
        // on its first frame.
        rootLayout.setAlpha(0f);
        AnimatorUtils.fadeAnimator(rootLayout, 0f, 1f, 150, null, 0, listener).start();
    }

    @Override
    public void animateOut(final AnimatorEndAdapter listener) {
        AnimatorUtils.fadeAnimator(rootLayout, 1f, 0f, 150, null, 0, listener).start();
    }

}
