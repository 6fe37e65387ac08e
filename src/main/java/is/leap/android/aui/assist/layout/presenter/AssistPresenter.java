/*
 * Base for presenters that place an assist view against an anchor on an Activity that is held only
 * weakly. Callers inject listeners, executors, icon settings and a tag through setters.
 * setAssistInfo then pushes the layout info's alignment, style and dismiss action into subclass
 * hooks. updateLayout resolves an alignment and hands it to the subclass's layoutAnchor. Shared
 * helpers convert style dp values to pixels, map an anchor rectangle to screen coordinates, and
 * test whether a rectangle lies within a 70 dp band at the top or bottom.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.assist.layout.callback.WebActionListener;
import is.leap.android.aui.flow.callback.ActionListener;
import is.leap.android.aui.flow.callback.AssistSettings;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AssistPresenter {
    private String tag;
    protected boolean enabled;

    protected AssistInfo assistInfo;

    /**
     * A weak reference, so the presenter does not keep the Activity alive; getContext and
     * getActivity return null once it has been collected.
     */
    WeakReference<Activity> activityRef;
    ActionListener assistActionListener;
    AssistSettings statusListener;
    WebActionListener callback;
    protected AppExecutors appExecutors;
    protected BoundsChangeListener boundsListener;
    IconSetting iconSetting;

    /**
     * Hide task that cancelPendingHide removes from the main-thread queue; it is cancelled only
     * when both it and appExecutors are set, and the field is then cleared.
     */
    Runnable hideRunnable;

    public interface BoundsChangeListener {
        void onAssistShown();

        void onAssistHidden();
    }

    public String getTag() {
        return tag;
    }

    public ExtraProps getExtraProps() {
        return assistInfo == null? null : assistInfo.extraProps;
    }

    AssistPresenter(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public Context getContext() {
        return activityRef.get();
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Hiding is just setHidden(true), so subclasses that override hide must call super to keep
     * that state change.
     */
    public void hide() {
        setHidden(true);
    }

    public abstract void show();

    public abstract boolean isAnchorAttached();

    // manage entry and exit animations
    public void animateIn(AnimatorEndAdapter listener) {}

    public void animateOut(AnimatorEndAdapter listener) {}

    public abstract void applyDismissAction(DismissAction dismissAction);

    public abstract void applyStyle(Style style);

    public void updateLayout(Rect anchorRect, Rect clipRect) {
        updateLayoutAligned(anchorRect, clipRect, null);
    }

    /**
     * A non-null override wins, otherwise the layout info's alignment is used; with neither,
     * layoutAnchor receives null.
     */
    public void updateLayoutAligned(Rect anchorRect, Rect clipRect, String alignmentOverride) {
        String alignment = alignmentOverride;
        if (alignment == null && assistInfo != null && assistInfo.layoutInfo != null) {
            LayoutInfo layoutInfo = assistInfo.layoutInfo;
            alignment = layoutInfo.alignment;
        }
        layoutAnchor(anchorRect, clipRect, alignment);
    }

    void applyLabel(String alignment) {}

    public abstract void sendEvent(String event, Map<String, String> payload);

    public abstract void setHidden(boolean hidden);

    protected abstract void applyBounds(Rect anchorRect);

    public abstract void layoutAnchor(Rect anchorRect, Rect clipRect, String alignment);

    public void onHeightChanged(int height) {}

    public void setBoundsListener(BoundsChangeListener listener) {
        this.boundsListener = listener;
    }

    public void setAssistActionListener(ActionListener listener) {
        assistActionListener = listener;
    }

    public void setStatusListener(AssistSettings listener) {
        statusListener = listener;
    }

    public void setAppExecutors(AppExecutors appExecutors) {
        this.appExecutors = appExecutors;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallback(WebActionListener callback) {
        this.callback = callback;
    }

    /**
     * assistInfo is stored first because getAlignment, getStyle and getExtraProps read it. The
     * label is applied only while the anchor is attached, but style and dismiss action are applied
     * whenever layout info exists. Null info, or info without layout info, is stored without
     * further calls.
     */
    public void setAssistInfo(AssistInfo assistInfo) {
        this.assistInfo = assistInfo;
        if (assistInfo != null && assistInfo.layoutInfo != null) {
            if (isAnchorAttached()) {
                applyLabel(getAlignment());
            }
            applyStyle(getStyle());
            applyDismissAction(assistInfo.layoutInfo.dismissAction);
        }
    }

    public void setIconSetting(IconSetting iconSetting) {
        this.iconSetting = iconSetting;
    }

    private String getAlignment() {
        if (assistInfo != null && assistInfo.layoutInfo != null) {
            return assistInfo.layoutInfo.alignment;
        }

        return null;
    }

    Style getStyle() {
        if (assistInfo != null  && assistInfo.layoutInfo != null) {
            return assistInfo.layoutInfo.style;
        }

        return null;
    }

    /**
     * A null style or a cornerRadius of -1 means unset and falls back to defaultRadius; the dp
     * value is then converted to pixels for the current context.
     */
    public float resolveCornerRadius(Style style, int defaultRadius) {
        float density = (style == null) ? -1 : style.cornerRadius;
        if (density == -1) {
          density = defaultRadius;
        }

        return ViewUtils.dipToPixels(getContext(), density);
    }

    /**
     * Same -1 fallback as for the corner radius, applied to elevation.
     */
    public float resolveElevation(Style style, int defaultElevation) {
        float density = (style == null) ? -1 : style.elevation;
        if (density == -1) {
          density = defaultElevation;
        }
        return ViewUtils.dipToPixels(getContext(), density);
    }

    boolean isHighlighted() {
        return assistInfo != null && assistInfo.highlightAnchor;
    }

    /**
     * Adds the view's on-screen origin, the rect's offset and the view's left and top padding;
     * size is kept from anchorRect. E.g. view at (100,200), rect left 10 top 5, padding 4 and 2
     * gives left 114, top 207.
     */
    protected Rect computeAnchorBounds(Rect anchorRect, View anchorView) {
        Rect windowRect = ViewUtils.getViewRectOnScreen(anchorView, getActivity());
        int width = anchorRect.width();
        int height = anchorRect.height();
        int padding = anchorView.getPaddingLeft();
        int paddingTop = anchorView.getPaddingTop();
        Rect anchorBounds = new Rect();
        anchorBounds.left = windowRect.left + anchorRect.left + padding;
        anchorBounds.top = windowRect.top + anchorRect.top + paddingTop;
        anchorBounds.right = anchorBounds.left + width;
        anchorBounds.bottom = anchorBounds.top + height;
        return anchorBounds;
    }

    /**
     * With T as 70 dp in pixels, the three clauses reduce to: bottom at most T, or top strictly
     * between 0 and T. A rect with top exactly 0 and bottom past T is not near the top.
     */
    protected boolean isNearTop(Rect clipRect) {
        int topThreshold = ViewUtils.dipToPixelsInt(getContext(), 70);
        return (clipRect.top < 0 && clipRect.bottom <= topThreshold)
          || (clipRect.top > 0 && clipRect.top < topThreshold)
          || (clipRect.top >= 0 && clipRect.bottom <= topThreshold);
    }

    /**
     * With B = clip bottom minus 70 dp, the anchor counts when it straddles B or starts between B
     * and the clip bottom. E.g. clip bottom 1000 and T 140 give B 860: anchor 850–900 is true,
     * anchor 700–800 is false.
     */
    protected boolean isNearBottom(Rect anchorRect, Rect clipRect) {
        int anchorHeight = ViewUtils.dipToPixelsInt(getContext(), 70);
        return (anchorRect.top < clipRect.bottom - anchorHeight && anchorRect.bottom >= clipRect.bottom - anchorHeight)
          || (anchorRect.top > clipRect.bottom - anchorHeight && anchorRect.top < clipRect.bottom)
          || (anchorRect.top >= clipRect.bottom - anchorHeight && anchorRect.bottom <= clipRect.bottom);
    }

    /**
     * Reports landscape orientation through ViewUtils.isLandscape; subclasses use it to choose
     * their wide layouts.
     */
    public boolean isTablet() {
        return ViewUtils.isLandscape(getContext());
    }

    public void cancelPendingHide() {
        if (hideRunnable != null && appExecutors != null) {
            appExecutors.mainThread().removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    public abstract void release();

    /**
     * False for any presenter whose anchor is attached and when no info is set; otherwise every
     * type except BEACON and LABEL passes, including a null type.
     */
    public boolean isLayoutSupported() {
        if (isAnchorAttached()) {
            return false;
        }
        if (assistInfo == null) {
            return false;
        }
        String type = assistInfo.type;
        return !"BEACON".equals(type) && !"LABEL".equals(type);
    }

    boolean isIconEnabled2() {
        return iconSetting != null && iconSetting.isEnable();
    }

    boolean isIconLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }
}
