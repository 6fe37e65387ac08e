/*
 * Manages the current assist presenter. initAssist builds it through AssistActionFactory and wires
 * its listeners; after that, the bounds callbacks either show the presenter at its anchor or pause
 * it and show an ArrowView pointing toward the off-screen target. onBoundsSettled, onBoundsChanged
 * and onLayoutSized each repost their work to the main thread before touching state. Native
 * anchors are tracked by LocationTracker and web anchors by WebAssistHandler; both are built in
 * the constructor with this controller as their listener. clearState tears down the trackers, the
 * arrow, the presenter and the delayed reposition task.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import is.leap.android.aui.Logger;
import is.leap.android.aui.assist.layout.callback.BoundsListener;
import is.leap.android.aui.assist.layout.callback.Refreshable;
import is.leap.android.aui.assist.layout.callback.WebActionListener;
import is.leap.android.aui.assist.layout.presenter.AssistDialogPresenter;
import is.leap.android.aui.assist.layout.presenter.AssistPresenter;
import is.leap.android.aui.assist.layout.presenter.CornerPopup;
import is.leap.android.aui.flow.callback.ActionListener;
import is.leap.android.aui.flow.callback.AssistActivityProvider;
import is.leap.android.aui.flow.callback.AssistSettings;
import is.leap.android.aui.ui.assist.view.ArrowView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

// Positioning mode passed to AssistPositioner: -2 while the keyboard is visible, -1 otherwise
public class AssistController implements BoundsListener, AssistPositioner.PositionerListener, ArrowView.OnArrowClickListener, AssistPresenter.BoundsChangeListener {

    /**
     * Refreshed after a CLICK assist performs its click, and also handed to WebAssistHandler.
     */
    private final Refreshable eventTracker;
    private final AppExecutors executors;
    private final LocationTracker nativeHandler;
    private final ActionListener dataStore;
    private final WebActionListener analytics;
    private final AssistSettings settings;
    private final AssistActivityProvider activityProvider;
    private final WebAssistHandler webHandler;
    private final ViewProvider viewProvider;

    private IconSetting iconSetting;
    private AssistInfo assistInfo;
    private AssistPresenter action;
    /**
     * Weak, so an anchor that has left the hierarchy can be collected; getAnchorView may therefore
     * return null.
     */
    private WeakReference<View> anchorRef;
    /**
     * Toggled by onAssistShown and onAssistHidden, and passed to the arrow when it is shown.
     */
    private boolean visible = false;
    private ArrowView arrowView;
    /**
     * Last applied rect. A repeat of the same rect skips relayout, and it becomes the retry target
     * when the arrow is clicked; clearState nulls it so the next bounds always apply.
     */
    private Rect lastBounds;
    /**
     * Set after the first positioning attempt, so later bounds no longer invoke AssistPositioner
     * until resetSuppression. A customized request in onPositionRequested still bypasses it.
     */
    private boolean suppressed;
    /**
     * Kept so clearState can cancel the delayed native re-tracking.
     */
    private Runnable repositionTask;
    /**
     * -1 means no current slide.
     */
    private int slideIndex = -1;

    /**
     * A null activity returns 40 unconverted, while every other path converts dips (40 or
     * iconBottomMargin) to pixels, so the two paths differ in units.
     */
    private int getIconBottomMargin(Activity activity) {
        if(activity == null) {
            return 40;
        }
        float bottomDip = iconSetting == null ? 40 : iconSetting.iconBottomMargin;
        return ViewUtils.dipToPixelsInt(activity, bottomDip);
    }

    private View getAnchorView() {
        return ViewUtils.getView(anchorRef);
    }

    @Override
    public void onAssistHidden() {
        visible = false;
    }

    public int getSlideIndex() {
        return slideIndex;
    }

    /**
     * Non-null only while the presenter is an AssistDialogPresenter.
     */
    public ViewGroup getWebContainer() {
        if(isWebAction()) {
            return ((AssistDialogPresenter)action).getDecorRootView();
        }
        return null;
    }

    /**
     * Final stage of tracking. Web anchors only get a position update. Native anchors start
     * location tracking and, 1200 ms later, repositionArrow measures the anchor again and restarts
     * tracking so the rect catches up after layout settles.
     */
    private void onBoundsCalculated(Rect location) {
        View anchorView = getAnchorView();
        String log = "onBoundsCalculated with location: "+location;
        View hostView = activityProvider.getHostView();
        if(assistInfo != null && assistInfo.isWeb) {
            Logger.d(log+" : Web element ");
            webHandler.updateWebPosition(hostView, anchorView, location);
        }else {
            Logger.d(log+" for Native element: "+anchorView);
            nativeHandler.startTracking(hostView, anchorView, location);
            repositionTask = this::repositionArrow;
            executors.mainThread().postDelayed(repositionTask, 1200);
        }
    }

    /**
     * In-bounds path. The arrow is destroyed before the equality check, so identical bounds still
     * remove a stale arrow without re-laying out the presenter.
     */
    private void applyBounds(Rect bounds) {
        if (bounds == null) return;
        destroyArrow(); // Hide Arrow while showing bounds
        if (bounds.equals(lastBounds)) return;

        AssistPresenter act = this.action;
        if (act == null) return;

        // lastBounds is read before it is overwritten, so the presenter receives the previous and
        // the new rect; on the first call the previous one is null.
        act.updateLayout(lastBounds, bounds);
        act.show();
        lastBounds = bounds;
        final Activity activity = activityProvider.getActivity();
        final boolean keyboardVisible = ViewUtils.isKeyboardVisible(activity);
        // With the keyboard up, the first bounds also run AssistPositioner in keyboard mode once,
        // then suppression blocks repeats.
        if (keyboardVisible && isActionReady() && !suppressed) {
            checkBounds(activity, bounds, -2);
            suppressAutoPosition();
        }
    }

    @Override
    public void onAssistShown() {
        visible = true;
    }

    /**
     * Forwards the new height, then posts an arrow relayout, because the arrow's box depends on
     * the host layout.
     */
    public void updateHeight(int heightPx) {
        AssistPresenter action = this.action;
        if(action != null) {
            action.onHeightChanged(heightPx);
        }
        schedulePositionUpdate();
    }

    /**
     * Runs only when assistInfo.autoFocus is set. Web targets are focused through JavaScript,
     * native ones through the first EditText found under the target.
     */
    private void autoFocusView(View targetView) {
        if(assistInfo == null) return;
        if(assistInfo.isWeb) {
            if (assistInfo.autoFocus) {
                focusWebElement();
            }
        }else {
            if (assistInfo.autoFocus) {
                AssistBoundsHelper.focusFirstEditText(targetView);
            }
        }
    }

    @Override
    public void onArrowClick(int scrollAmount) {
        handleAssistPosition(scrollAmount, lastBounds);
    }

    @Override
    public void onBoundsSettled(Rect location) {
        executors.mainThread().post(() -> onBoundsCalculated(location));
    }

    public void updateAnchorView(View targetView) {
        anchorRef = new WeakReference<>(targetView);
        View hostView = activityProvider.getHostView();
        nativeHandler.updateLocation(hostView, targetView);
    }

    /**
     * For CLICK assists this clicks the view and refreshes the tracker, and returning true makes
     * setAnchorView skip location tracking.
     */
    private boolean performClickIfNeeded(View view) {
        if(assistInfo == null) {
            return false;
        }
        if("CLICK".equals(assistInfo.type)) {
            view.performClick();
            eventTracker.refresh();
            return true;
        }
        return false;
    }

    @Override
    public void onLayoutSized(int arrowY, int scrollAmount, Rect anchorPosition) {
        executors.mainThread().post(() -> showArrow(scrollAmount, anchorPosition, arrowY));
    }

    private void handleAssistPosition(int scrollAmount, Rect anchorPosition) {
        final Activity activity = activityProvider.getActivity();
        boolean checkYAxis = ViewUtils.isKeyboardVisible(activity);
        int mode = checkYAxis ? -2 : -1;

        boolean handled = AssistPositioner.tryPosition(activity, anchorPosition, viewProvider.getPrimaryView(), viewProvider.getSecondaryView(), this, mode);
        if(handled) {
            autoFocusView(getAnchorView()); // Auto focus on the anchor view
        }else {
            // If positioning could not bring the target into view and the keyboard is involved,
            // hiding the keyboard frees the space instead.
            if(scrollAmount == 1 || ViewUtils.isKeyboardVisible(activity)) {
                ViewUtils.hideKeyboard(activity);
            }
        }
    }

    /**
     * On the first unsuppressed attempt, AssistPositioner may resolve the position itself, and
     * then no arrow appears. Otherwise the presenter is hidden, the rect is kept for onArrowClick,
     * and the arrow is created lazily and shown only when a primary or secondary view exists.
     */
    private void showArrow(int scrollAmount, Rect anchorPosition, int arrowY) {
        final Activity activity = activityProvider.getActivity();
        boolean handled = false;
        if(isActionReady() && !suppressed) {
            // A reason of 1 (keyboard) selects keyboard mode.
            int mode = 1 == scrollAmount ? -2 : -1;
            handled = checkBounds(activity, anchorPosition, mode);
            suppressAutoPosition();
            autoFocusView(getAnchorView()); // Auto focus
        }
        if(handled) {
            return;
        }
        pauseAction(); // Now Pause this Action
        lastBounds = anchorPosition;
        View hostView = activityProvider.getHostView();
        if(arrowView == null) {
            arrowView = new ArrowView(hostView, isLeftAligned(), this);
        }
        if(hasAnchor()) {
            Rect arrowBounds = arrowView.computeArrowRect(activity, hostView, getIconBottomMargin(activity));
            arrowView.showAt(arrowBounds, arrowY, scrollAmount, visible);
        }
    }

    @Override
    public void onBoundsChanged(Rect location) {
        executors.mainThread().post(() -> applyBounds(location));
    }

    @Override
    public void onPositionRequested(Rect location, int mode, boolean isCustomize) {
        if(isActionReady() && (!suppressed || isCustomize)) {
            final Activity act = activityProvider.getActivity();
            final boolean keyboardVisible = ViewUtils.isKeyboardVisible(act);

            mode = keyboardVisible ? -2 : mode;

            checkBounds(act, location, mode);

            suppressAutoPosition();
        }
        autoFocusView(getAnchorView());
    }

    /**
     * Unlike updateAnchorView, this may perform a CLICK assist, and in that case it starts no
     * location tracking.
     */
    void setAnchorView(View targetView) {
        anchorRef = new WeakReference<>(targetView);
        boolean clicked = performClickIfNeeded(targetView);
        if (!clicked) {
            View hostView = activityProvider.getHostView();
            nativeHandler.updateLocation(hostView, targetView);
        }
    }

    /**
     * A null or empty script is skipped, so types without a script attach nothing.
     */
    private void applyWebFocus(WebView hostView) {
        if(assistInfo == null) return;
        if(hostView != null) {
            String script = WebAssistHandler.buildScript(assistInfo.identifier, assistInfo.type);
            if (script != null && !script.isEmpty()) {
                String tag = WebAssistHandler.getScriptType(assistInfo.type);
                webHandler.attachScript(hostView, script, tag);
            }
        }
    }

    /**
     * The presenter's listeners, executors, tag and info must be set here before any bounds
     * callbacks reach it. A null presenter returns early, but assistInfo and iconSetting are
     * already replaced by then.
     */
    void initAssist(AssistInfo assistInfo, Map<String,String> zoneParams, IconSetting iconSetting, String tag, Set<String> completedProjects, boolean enabledPresenter) {
        this.iconSetting = iconSetting;
        final View hostView = activityProvider.getHostView();
        this.assistInfo = assistInfo;
        this.action = AssistActionFactory.createAssistAction(activityProvider.getActivity(), assistInfo.type, assistInfo.accessibilityText, assistInfo.isIFramePresent, hostView);
        if(action == null) return;
        // Must come after iconSetting is assigned, because isLeftAligned reads it.
        arrowView = new ArrowView(hostView, isLeftAligned(), this);
        if(iconSetting != null) {
            this.action.setIconSetting(iconSetting);
        }
        this.action.setAppExecutors(executors);
        this.action.setEnabled(enabledPresenter);
        this.action.setAssistInfo(assistInfo); // Set Assist Info
        this.action.setTag(tag);
        final String baseUrl = assistInfo.baseUrl;
        String resolvedHtmlUrl = AppUtils.getHtmlUrl(baseUrl, assistInfo.htmlUrl);
        this.action.sendEvent(resolvedHtmlUrl, zoneParams);
        // Listeners
        this.action.setAssistActionListener(dataStore);
        this.action.setCallback(analytics);
        this.action.setStatusListener(settings);
        // Only presenters that support layout receive bounds callbacks from this controller.
        if(isActionReady()) {
            action.setBoundsListener(this);
        }
        if(isWebAction() && completedProjects != null) {
            ((AssistDialogPresenter)action).setCompletedProjects(completedProjects);
        }
    }

    public void onWebContentAction(WebContentAction action) {
        // Non-slide presenters, a missing action and dismissal all reset the index to -1.
        if (!isSlideAction() || action == null || action.isDismissed) {
            resetSlideIndex();
        }else {
            this.slideIndex = action == null ? -1 : action.slideIndex;
        }
    }

    private boolean checkBounds(Activity act, Rect location, int mode) {
        return AssistPositioner.tryPosition(act, location, viewProvider.getPrimaryView(), viewProvider.getSecondaryView(), this, mode);
    }

    /**
     * Both trackers are built here with this controller as their callback, so they share its
     * executors and activity provider.
     */
    AssistController(AppExecutors executors, Refreshable eventTracker, ActionListener dataStore, WebActionListener analytics, AssistSettings settings, AssistActivityProvider activityProvider, ViewProvider viewProvider) {
        this.eventTracker = eventTracker;
        this.executors = executors;
        this.nativeHandler = new LocationTracker(executors, this, activityProvider);
        this.dataStore = dataStore;
        this.analytics = analytics;
        this.settings = settings;
        this.activityProvider = activityProvider;
        this.webHandler = new WebAssistHandler(executors, eventTracker, this, activityProvider);
        this.viewProvider = viewProvider;
    }

    private void schedulePositionUpdate() {
        executors.mainThread().post(this::updateArrowBounds);
    }

    private void pauseAction() {
        AssistPresenter action = this.action;
        if(action == null) return;
        action.hide();
    }

    private void hideArrow() {
        if(arrowView != null) {
            arrowView.hide();
        }
    }

    private void focusWebElement() {
        WebView hostView = activityProvider.getWebView();
        if(assistInfo == null || hostView == null) return;
        String script = JSMaker.getScript(assistInfo.identifier, "javascript:focus");
        webHandler.runScript(hostView, script, "javascript:focus");
    }

    private boolean isLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }

    /**
     * Measures the anchor relative to the host again and restarts tracking; it draws nothing
     * itself.
     */
    private void repositionArrow() {
        View anchorView = getAnchorView();
        View hostView = activityProvider.getHostView();
        if(hostView == null) return;
        Rect location = AssistRects.getRelativeRect(hostView, anchorView);
        nativeHandler.startTracking(hostView, anchorView, location);
    }

    private void updateArrowBounds() {
        if (arrowView == null) {
            return;
        }
        Rect boxRect = arrowView.computeArrowRect(activityProvider.getActivity(), activityProvider.getHostView(), getIconBottomMargin(activityProvider.getActivity()));
        if (boxRect != null && arrowView != null) {
            arrowView.layoutArrow(boxRect);
        }
    }

    /**
     * The hidden flag is cleared before release, and the presenter is nulled so isActionReady,
     * isWebAction and isSlideAction all turn false.
     */
    private void releaseAction() {
        AssistPresenter action = this.action;
        if(action == null) return;
        action.setHidden(false);
        action.release();
        this.action = null;
    }

    private void resetArrowAndAction() {
        destroyArrow();
        releaseAction();
    }

    private void suppressAutoPosition() {
        suppressed = true;
    }

    private boolean isActionReady() {
        return action != null && action.isLayoutSupported();
    }

    /**
     * Either provider view counts as an anchor, which is what gates showing the arrow.
     */
    public boolean hasAnchor() {
        return viewProvider.getSecondaryView() != null || viewProvider.getPrimaryView() != null;
    }

    void resetHandlers() {
        webHandler.reset();
        nativeHandler.stopTracking();
    }

    void attachWebView() {
        applyWebFocus(activityProvider.getWebView());
    }

    void releaseViews() {
        pauseAction();
        hideArrow();
    }

    public boolean isWebAction() {
        return action != null && action instanceof AssistDialogPresenter;
    }

    public boolean isSlideAction() {
        return action != null && action instanceof CornerPopup;
    }

    boolean isActionVisible() {
        return action != null && action.isAnchorAttached();
    }

    /**
     * Cancels any pending hide and clears the hidden flag, but does not call show.
     */
    public void stopAction() {
        AssistPresenter action = this.action;
        if(action == null) return;
        action.cancelPendingHide();
        action.setHidden(false);
    }

    /**
     * Detaching and nulling means showArrow must build a fresh ArrowView next time.
     */
    void destroyArrow() {
        if(arrowView == null) return;
        Logger.d(" Arrow removed ");
        arrowView.hide();
        arrowView.detach();
        arrowView = null;
    }

    /**
     * Besides re-enabling auto positioning, this performs the full clearState teardown.
     */
    public void resetSuppression() {
        suppressed = false;
        clearState();
    }

    void clearState() {
        lastBounds = null;
        resetHandlers();
        resetArrowAndAction();
        // Cancels the delayed repositionArrow, so it cannot restart tracking after teardown.
        executors.stopMainRunnable(repositionTask);
    }

    void resetSlideIndex() {
        this.slideIndex = -1;
    }

    void onWebSlideChanged(int slideIndex) {
        this.slideIndex = slideIndex;
    }

    public void refreshAction() {
        AssistPresenter action = this.action;
        if(action == null) return;
        action.show();
    }

    /**
     * Supplies the two views handed to AssistPositioner; either one being non-null counts as
     * having an anchor.
     */
    interface ViewProvider {
        View getPrimaryView();
        View getSecondaryView();
    }

}
