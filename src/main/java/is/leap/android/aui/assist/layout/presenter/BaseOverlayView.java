package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import is.leap.android.aui.Logger;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.ViewUtils;

public abstract class BaseOverlayView extends WebContentAssistView {

    public final String logTag = getClass().getSimpleName() + ": ";

    private final WeakReference<View> viewRef;

    private FrameLayout container;

    // To layout the anchored view
    private Rect anchorBounds;

    protected Rect contentBounds;

    private String position;

    protected int offset;


    public abstract View getContentView();

    @Override
    public boolean isAnchorAttached() {
        return false;
    }

    @Override
    protected void applyBounds(Rect bounds) {
        // Not necessary
    }

    /**
     * Stores the anchor bounds, the content bounds and the position used when the view is shown.
     */
    @Override
    public void layoutAnchor(Rect anchor, Rect widgetBounds, String position) {
        this.anchorBounds = anchor;
        this.contentBounds = widgetBounds;
        this.position = position;
    }

    /**
     * Returns the maximum elevation of the container and all of its children.
     *
     * @return the maximum elevation of the container and its children.
     */
    protected float getMaxChildElevation() {
        if (container == null) {
            return 0;
        }

        // Starting from the container's own elevation keeps the result at least that high, even
        // with no children.
        float maxElevation = container.getElevation();

        final int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = container.getChildAt(i);
            maxElevation = Math.max(child.getElevation(), maxElevation);
        }

        return maxElevation;
    }

    /**
     * Attach the content view to the {@link #container} root, above its existing children.
     */

    protected void attachView() {
        View contentView = getContentView();

        // Resolve the host container and remove the view from its current parent, if any.
        updateHostLayout();

        // The content view is detached even when no host container is found, so it never remains
        // under a stale parent.
        detachFromParent(contentView);
        if (container != null) {
            // Add the view.
            container.addView(contentView);
            // Raising the content view to the highest elevation among the container and its
            // children (the content view itself included) draws it above siblings that use
            // elevation, not just by child order.
            contentView.setElevation(getMaxChildElevation());
        }
    }

    /**
     * @param view to be removed from the parent
     */
    private void detachFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * @return any view that is being tracked
     */
    View getTrackedView() {
        return ViewUtils.getView(viewRef);
    }

    /**
     * This updates the host container, which is the tracked view if it is a {@link FrameLayout}.
     */
    void updateHostLayout() {
        container = getHostFrame();
    }

    private FrameLayout getHostFrame() {
        Activity activity = activityRef.get();
        // Without a live activity there is no host, even if the tracked view is still referenced.
        if (activity == null) {
            return null;
        }

        View content = getTrackedView();
        // Only a tracked view that is a FrameLayout can host the content; otherwise the container
        // is null and attachView adds nothing.
        return (content instanceof FrameLayout) ? (FrameLayout) content : null;
    }

    private void resetRects() {
        anchorBounds = null;
        contentBounds = null;
    }

    /**
     * Entry animation.
     */
    private void startEntryAnimation(final View contentView) {
        // The view is made visible before the listener and animation start, so the entry animation
        // runs on a shown view.
        contentView.setVisibility(View.VISIBLE);
        if (boundsListener != null) {
            boundsListener.onAssistShown();
        }

        if (assistActionListener != null) {
            assistActionListener.onEntryAnimationStart();
        }

        Logger.d(logTag + "Entry animation started.");
        animateIn(new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.d(logTag + "Entry animation ended.");
                if (assistActionListener != null) {
                    assistActionListener.onEntryAnimationEnd();
                }
            }
        });
    }

    /**
     * Adjusts the bottom padding of the {@link #getContentView()} relative to the anchored view,
     * taking the soft keyboard visibility into account.
     */
    void positionView(View anchorView) {
        Activity activity = getActivity();
        // The host frame is looked up fresh here rather than read from container, and may be null.
        FrameLayout contentContainer = getHostFrame();

        View view = getContentView();
        boolean keyboardVisible = ViewUtils.isKeyboardVisible(activity);
        ViewUtils.adjustBottomPadding(activity, keyboardVisible, contentContainer, view, anchorView);
    }

    protected void clearViewAnimation() {
        View contentView = getContentView();
        if (contentView == null) {
            return;
        }

        contentView.clearAnimation();
    }

    protected boolean isBlockedVertically(Rect anchorViewBounds, Rect rootViewBounds, Rect contentViewBounds, int parentHeightOffset) {
        int margin = ViewUtils.dipToPixelsInt(getContext(), 10.0F);

        // Check if there is no room above the anchored view
        boolean blockedTop = ((contentViewBounds.height() + margin + parentHeightOffset) > (anchorViewBounds.top));

        // Then check if there is no room below
        boolean blockedBottom = ((anchorViewBounds.bottom + contentViewBounds.height() + margin + parentHeightOffset) > (rootViewBounds.bottom));

        return (blockedTop && blockedBottom);
    }

    /**
     * @param animate [true] to make it hidden with animation or [false] to make it hidden without
     *                animation
     */
    @Override
    public void setHidden(final boolean animate) {
        super.setHidden(animate);
        Logger.d(logTag + "hide called with anim: " + animate);

        final View contentView = getContentView();

        int visibility = contentView.getVisibility();

        // Any visibility other than VISIBLE (INVISIBLE or GONE) counts as hidden, so no exit
        // animation or listener callbacks run.
        if (visibility != View.VISIBLE) {
            Logger.d(logTag + "Already hidden.");
            return;
        }

        // Clearing any running animation first keeps an earlier animation from interfering with
        // the exit.
        clearViewAnimation();
        if (boundsListener != null) {
            boundsListener.onAssistHidden();
        }

        if (animate) {
            Logger.d(logTag + "Exit animation started.");
            if (assistActionListener != null) {
                assistActionListener.onExitAnimationStart();
            }
            animateOut(new AnimatorEndAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.d(logTag + "Exit animation ended.");
                    // In the animated path the view becomes INVISIBLE only when the exit animation
                    // ends, so it stays visible while animating out.
                    contentView.setVisibility(View.INVISIBLE);
                    if (assistActionListener != null) {
                        assistActionListener.onExitAnimationEnd();
                    }
                }
            });
        } else {
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * {@inheritDoc} Makes the content view visible once the web content has been rendered.
     */
    @Override
    public void show() {
        super.show();

        Logger.d(logTag + "show called. Waiting for web content to load.");

        // Until positioned is set, show() stops here after super.show(); the view stays hidden
        // until show() runs again once positioned.
        if (!positioned) {
            return;
        }

        final View contentView = getContentView();

        // Returning early when already visible avoids restarting the entry animation and firing
        // the entry listener callbacks twice.
        if (contentView.getVisibility() == View.VISIBLE) {
            Logger.d(logTag + "show called. Already visible");
            return;
        }

        Logger.d(logTag + "show called. Web content rendered. Showing now");
        clearViewAnimation();

        // Content is laid out only after layoutAnchor has stored bounds; anchorBounds may still be
        // null here, since only contentBounds is checked.
        if (contentBounds != null) {
            layoutAnchor(anchorBounds, contentBounds, position);
        }

        startEntryAnimation(contentView);
    }

    BaseOverlayView(Activity activity, View anchorView) {
        super(activity);
        // Holding the anchor view weakly lets it be collected while this overlay is still
        // referenced; getTrackedView may then return null.
        viewRef = new WeakReference<>(anchorView);
        resetRects();
    }

    @Override
    public void release() {
        // Release detaches the content view and clears the stored bounds, so a later show() lays
        // nothing out until layoutAnchor runs again.
        detachFromParent(getContentView());
        resetRects();
    }
}
