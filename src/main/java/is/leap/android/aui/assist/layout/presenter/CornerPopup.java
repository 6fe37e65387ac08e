/*
 * Shows an assist dialog as a web view pinned to a top corner, left or right as isIconLeftAligned
 * decides. It works on the container, innerView, webView2 and rootLayout inherited from
 * AssistDialogPresenter. animateIn fades and scales these in together under one playAnimators
 * call. animateOut fades the root out and then reports a FULLSCREEN assist action before the
 * caller's listener runs. Size changes resize nothing here; they only post an anchor update.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class CornerPopup extends AssistDialogPresenter {


    @Override
    public void applyStyle(Style style) {
    }

    @Override
    protected void applyBounds(Rect bounds) {
        // The given bounds are not used; the web view is placed only by a 12 dp top margin, a 12
        // dp side margin and gravity.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView2.getLayoutParams();
        int margin = ViewUtils.dipToPixelsInt(getContext(), 12);

        params.topMargin = margin;

        int gravity = Gravity.TOP;
        // Gravity.START and END follow layout direction, so on a right-to-left layout the chosen
        // side is mirrored.
        if (isIconLeftAligned()) {
            params.leftMargin = margin;
            gravity |= Gravity.START;
        } else { // Right by default.
            params.rightMargin = margin;
            gravity |= Gravity.END;
        }

        params.gravity = gravity;
        webView2.setLayoutParams(params);
    }

    @Override
    public void animateIn(final AnimatorEndAdapter listener) {
        showRootLayout();
        showInnerViews();

        // Each view is set to its animation's start value first so it never shows fully drawn
        // before its animator begins.
        container.setAlpha(0f);

        ObjectAnimator containerFadeAnim = AnimatorUtils.fadeAnimator(container, 0, 1, 150, null, 0, new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setAlpha(1);
                // Content is shown only after the container has finished fading in, and only when
                // isIconEnabled2 is true.
                if (isIconEnabled2()) {
                    showContent();
                }
            }
        });

        container.setScaleX(0.8f);
        container.setScaleY(0.8f);
        ObjectAnimator containerScaleAnim = AnimatorUtils.scaleAnimator(container, 0.8f, 1, 0.8f, 1f, 100, null, 0, new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setScaleX(1);
                container.setScaleY(1);
            }
        });

        innerView.setAlpha(0f);
        ObjectAnimator innerViewFadeAnim = AnimatorUtils.fadeAnimator(innerView, 0, 1, 100, null, 100, null);

        webView2.setAlpha(0f);

        ObjectAnimator webViewFadeAnim = AnimatorUtils.fadeAnimator(webView2, 0, 1, 50, null, 150, null);

        Animator[] rootAnimators = new Animator[]{containerFadeAnim, containerScaleAnim, innerViewFadeAnim};
        Animator[] layoutAnimators = new Animator[]{containerFadeAnim, webViewFadeAnim};
        AnimatorUtils.playAnimators(200, rootAnimators, layoutAnimators, new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The final alphas are forced to 1 in case an animator stopped short of its
                // target, and only then is the caller told.
                innerView.setAlpha(1);
                webView2.setAlpha(1);

                if (listener != null) {
                    listener.onAnimationEnd(animator);
                }
            }
        });
    }

    @Override
    public void animateOut(final AnimatorEndAdapter listener) {
        // The FULLSCREEN action is sent before the caller's listener, so the assist action
        // listener always hears of it first.
        AnimatorUtils.fadeAnimator(rootLayout, 1, 0, 0, null, 0, new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (assistActionListener != null) {
                    assistActionListener.onAssistAction("FULLSCREEN");
                }

                if (listener != null) {
                    listener.onAnimationEnd(animator);
                }
            }
        }).start();
    }

    @Override
    void layoutWebView(int width, int height) {
        // Width and height are ignored; only an anchor update is posted.
        postAnchorUpdate();
    }

    public CornerPopup(Activity hostActivity, String htmlData, boolean isSecure) {
        super(hostActivity, htmlData, isSecure);
        // Resizing of innerView is turned off in both directions and the container's corners are
        // made square.
        innerView.setResizeWidth(false);
        innerView.setResizeHeight(false);
        container.setCornerRadius(0);
    }
}
