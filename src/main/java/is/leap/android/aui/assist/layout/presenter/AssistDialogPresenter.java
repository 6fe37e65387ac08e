/*
 * Base for assists shown in their own translucent dialog window, with a centred web-content card
 * and a small icon view on a full-screen root layout. init builds the views, shows the dialog at
 * once with every view invisible, and leaves the entry animation for show. show plays it only
 * after the base marks the content as positioned. The animation is defined by subclasses through
 * animateIn and animateOut. Hiding either runs animateOut and then dismisses the dialog, or
 * dismisses it right away. Entry and exit are reported to assistActionListener, and once entry
 * finishes the dialog's decor root is passed to statusListener.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import is.leap.android.aui.AssistantManager;
import is.leap.android.aui.Logger;
import is.leap.android.aui.R;
import is.leap.android.aui.ui.AudioIconView;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.widget.views.LeapWebView;
import is.leap.android.aui.ui.view.layout.ContainerLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.TranslucentDialog;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

/**
 * <h1><code>AssistDialogPresenter</code></h1>
 * Base implementation for Dialog type presentation. To define custom behavior for presentation with
 * Dialog, extend this class.
 */

public abstract class AssistDialogPresenter extends WebContentAssistView implements View.OnClickListener {

    FrameLayout rootLayout;
    ContainerLayout container;
    protected LeapWebView innerView;

    TranslucentDialog dialog;
    AudioIconView webView2;
    /**
     * Prefix for every log line, built from the runtime subclass name so the logs show which
     * concrete presenter wrote them.
     */
    public final String logTag = this.getClass().getSimpleName() + ": ";

    AssistDialogPresenter(Activity activity, String url, boolean isInputEnabled) {
        super(activity);
        init(activity, url, isInputEnabled);
    }

    /**
     * Uses the style's colour string when Color.parseColor accepts it; any exception, such as an
     * unrecognised format, falls back to the library's extra-light overlay colour.
     */
    private int getBackgroundColor(Style style){
        try {
            return Color.parseColor(style.bgColor);
        } catch (Exception ignored){ }
        return AssistantManager.getInstance().getResources().getColor(R.color.leap_overlay_bg_extra_light);
    }

    /**
     * The order matters: the views must exist before the dialog takes rootLayout as content, and
     * hideViews runs after dialog.show so the window exists while nothing in it is visible until
     * show plays the entry animation.
     */
    public void init(Activity activity, String impressionUrl, final boolean isInputEnabled) {
        initViews(getContext(), isInputEnabled);
        ViewUtils.setAccessibilityDescription(container, impressionUrl);

        clearWebContent();

        dialog = new TranslucentDialog(activity);
        dialog.requestNoTitle();
        dialog.setContentView(rootLayout);

        attachWebView(innerView);
        dialog.show();
        hideViews();
        clearClickListener();
    }

    public void initViews(Context context, final boolean isInputEnabled) {
        rootLayout = new FrameLayout(context);
        rootLayout.setId(R.id.leap_dialog_root);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        container = new ContainerLayout(context);
        innerView = new LeapWebView(context, isInputEnabled);
        container.addView(innerView);

        rootLayout.addView(container);
        // The cast relies on rootLayout.addView having given the container FrameLayout parameters.
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);

        webView2 = AudioIconView.createSmallIcon(context);
        rootLayout.addView(webView2);
    }



    @Override
    public void layoutAnchor(Rect parentRect, Rect anchorRect, String alignmentStr) {
        // no-op
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // Outside-tap dismissal is wired only on request; without this listener, taps on the
        // dimmed root do nothing.
        if (dismissAction == null) return;
        if (dismissAction.outsideClick) {
            rootLayout.setOnClickListener(this);
        }
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        if (iconSetting == null) return;
        webView2.load(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.baseUrl);
    }

    @Override
    public void applyStyle(Style style) {
        if (style == null) {
            return;
        }
        super.applyStyle(style);

        // The values 8 and 14 are passed to the base resolvers alongside the style; their result
        // is applied to the card.
        float elevation = resolveElevation(style,8);
        container.setElevation(elevation);
        float radius = resolveCornerRadius(style, 14);
        container.setCornerRadius(radius);
        rootLayout.setBackgroundColor(getBackgroundColor(style));
        // setBackgroundColor has just created the background drawable, so getBackground is set
        // here; an alpha of 0.5 becomes (int)(127.5)=127 out of 255.
        rootLayout.getBackground().setAlpha((int) (style.alpha * 255));
    }

    @Override
    void applyLabel(String label) {
        // For dialogs, the label only moves the whole window via its gravity; subclasses may
        // override this to move the card inside the root instead.
        int gravity = LayoutInfo.getAlignment(label);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    /**
     * Does nothing but log when the dialog is missing or already dismissed, so repeated hide calls
     * are harmless. The animated path dismisses the dialog only in the animation's end callback.
     */
    @Override
    public void setHidden(boolean animated) {
        Logger.d(logTag + "hide called with anim: " + animated);
        if (dialog != null && dialog.isShowing()) {
            if(animated) {
                Logger.d(logTag + " :Exit animation started.");

                if (assistActionListener != null){
                    assistActionListener.onExitAnimationStart();
                }

                animateOut(new AnimatorEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logger.d(logTag + "Exit animation ended.");
                        dialog.dismiss();

                        if (assistActionListener != null) {
                            assistActionListener.onExitAnimationEnd();
                        }
                    }
                });
            } else {
                dialog.dismiss();
            }
        } else {
            Logger.d(logTag + "Dialog already hidden.");
        }
    }

    private void hideViews() {
        rootLayout.setVisibility(View.INVISIBLE);
        container.setVisibility(View.INVISIBLE);
        innerView.setVisibility(View.INVISIBLE);
    }

    private void clearWebContent() {
        webView2.hideIcon();
    }

    private void clearClickListener() {
        webView2.setOnClickListener(null);
    }

    /**
     * Notifies the listener before animateIn starts, and reports the decor root as ready only
     * after the animation ends, so listeners see a finished layout.
     */
    private void playEntryAnimation() {
        Logger.d(logTag + "Entry animation started.");

        if (assistActionListener != null){
            assistActionListener.onEntryAnimationStart();
        }

        animateIn(new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.d(logTag + "Entry animation ended.");

                if (assistActionListener != null){
                    assistActionListener.onEntryAnimationEnd();
                }

                ViewGroup root = getDecorRootView();
                if (root != null && statusListener != null) {
                    statusListener.onLayoutReady(root);
                }
            }
        });
    }

    /**
     * Returns null when the dialog has no window; callers must check for that.
     */
    public ViewGroup getDecorRootView() {
        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        return  (ViewGroup) window.getDecorView().getRootView();
    }

    void showInnerViews() {
        container.setVisibility(View.VISIBLE);
        innerView.setVisibility(View.VISIBLE);
    }

    void showRootLayout() {
        rootLayout.setVisibility(View.VISIBLE);
    }

    void showContent() {
        webView2.show();
        webView2.bringToFront();
    }

    /**
     * Measures the card's on-screen rectangle in a posted runnable, so the measurement happens
     * after the pending layout pass instead of reading stale bounds. Nothing is done when the icon
     * is disabled.
     */
    void postAnchorUpdate() {
        if (!isIconEnabled2()) return;
        container.post(new Runnable() {
            @Override
            public void run() {
                Rect frame = ViewUtils.getViewRectOnScreen(container, getActivity());
                applyBounds(frame);
            }
        });
    }

    protected void setArrowSize(int width, int height) {
        ViewGroup.LayoutParams params = webView2.getLayoutParams();
        params.width = width;
        params.height = height;
        webView2.setLayoutParams(params);
        // Half the width as radius makes a square icon render as a circle.
        webView2.setCornerRadius(width/2);
    }

    @Override
    public void onClick(View v) {
        // Only the root layout carries this id, so this reacts only to taps on the area around the
        // card.
        if (v.getId() == R.id.leap_dialog_root) {
            super.dismiss();
            if (callback != null){
                callback.onEvent("optOutClick", "outsideClick");
            }
        }
    }

    /**
     * A dialog does not follow an anchor view, so it always reports itself as attached.
     */
    @Override
    public boolean isAnchorAttached() {
        return true;
    }

    /**
     * Releasing dismisses the dialog immediately without the exit animation.
     */
    @Override
    public void release() {
        setHidden(false);
    }

    @Override
    public void show() {
        super.show();
        if (!positioned) {
            Logger.d(logTag + "show called. Waiting for web content to load.");
            return;
        }
        // Checking rootLayout's visibility stops a second show from replaying the entry animation,
        // since hideViews leaves it invisible until animateIn shows it.
        if (dialog == null || rootLayout.getVisibility() == View.VISIBLE) {
            Logger.d(logTag + "show called. Dialog already visible");
            return;
        }

        Logger.d(logTag + "show called. Web content rendered. Showing now");
        dialog.setStatusColor(getBackgroundColor(getStyle()));
        playEntryAnimation();
    }
}
