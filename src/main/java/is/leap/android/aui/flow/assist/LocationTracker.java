/*
 * Follows an anchor view's on-screen bounds and reports them to a BoundsListener. startTracking
 * holds the anchor weakly, registers a scroll listener on the decor view and a draw listener on
 * the anchor, and reports the starting bounds. Each draw or scroll event posts a LocationRunnable
 * to the background handler. The runnable recomputes the anchor's rect relative to the host's root
 * view and reports it only when it is non-empty and differs from the last one. stopTracking
 * unregisters the listeners and clears the weak reference.
 */
package is.leap.android.aui.flow.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.Logger;
import is.leap.android.aui.assist.layout.callback.BoundsListener;
import is.leap.android.aui.flow.callback.AssistActivityProvider;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;

import java.lang.ref.WeakReference;

public class LocationTracker {

    private final AppExecutors.ThreadHandler handler;
    /**
     * Held weakly so tracking does not keep a detached anchor alive; getAnchorView returns null
     * once the view is collected or the reference is cleared.
     */
    private WeakReference<View> anchorRef;
    private final BoundsListener anchorListener;
    private final AssistActivityProvider flowHost;

    private View getAnchorView() {
        return ViewUtils.getView(anchorRef);
    }

    /**
     * Last reported bounds; stopTracking replaces it with an empty rect so that the first rect
     * after a restart is always reported.
     */
    private Rect lastRect = new Rect();

    private final Runnable drawRunnable = new LocationRunnable("OnDrawListener");

    private final Runnable scrollRunnable = new LocationRunnable("OnScrollChangedListener");

    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            // The listeners only post work, so computing and reporting bounds happens on the
            // handler thread rather than inside the draw or scroll callback.
            handler.post(drawRunnable);
        }
    };


    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            handler.post(scrollRunnable);
        }
    };


    public void stopTracking() {
        lastRect = new Rect();
        handler.removeCallbacks(drawRunnable);

        View rootView = flowHost.getRootView();
        if (rootView != null) {
            // The observer can die between isAlive and the removal call, so IllegalStateException
            // is swallowed here and in startTracking.
            final ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (observer.isAlive()) {
                try {
                    observer.removeOnScrollChangedListener(scrollListener);
                } catch (IllegalStateException ignored) {
                }
            }
        }

        View anchor = getAnchorView();
        if (anchor != null) {
            final ViewTreeObserver observer2 = anchor.getViewTreeObserver();
            if (observer2.isAlive()) {
                try {
                    observer2.removeOnDrawListener(drawListener);
                } catch (IllegalStateException ignored) {

                }
            }
        }
        if (anchorRef != null) {
            anchorRef.clear();
        }
    }

    /**
     * Reports a single rect relative to actionView and, having stopped tracking first, leaves no
     * listeners registered.
     */
    void updateLocation(View actionView, View anchorView) {
        stopTracking();
        if (anchorView == null) {
            return;
        }

        Rect rect = AssistRects.getRelativeRect(actionView, anchorView);
        anchorListener.onBoundsSettled(rect);
    }

    public void startTracking(View decorView, View anchorView, Rect rect) {
        anchorRef = new WeakReference<>(anchorView);

        // A null rect keeps the previous lastRect for deduplication.
        if (rect != null) {
            lastRect = rect;
        }

        ViewTreeObserver vto = decorView.getViewTreeObserver();
        if (vto.isAlive()) {
            // Removing before adding keeps repeated startTracking calls from registering the same
            // listener twice.
            try {
                vto.removeOnScrollChangedListener(scrollListener);
            } catch (IllegalStateException ignored) {
            }
            try {
                vto.addOnScrollChangedListener(scrollListener);
            } catch (IllegalStateException ignored) {
            }
        }
        if (anchorView != null) {
            final ViewTreeObserver observer = anchorView.getViewTreeObserver();
            if (observer.isAlive()) {
                try {
                    observer.removeOnDrawListener(drawListener);
                } catch (IllegalStateException ignored) {
                }
                try {
                    observer.addOnDrawListener(drawListener);
                } catch (IllegalStateException ignored) {
                }
            }
        }

        // this will set only to the listener
        AssistRects.reportAssistBounds(flowHost.getActivity(), decorView, anchorView, rect, anchorListener);
    }

    public class LocationRunnable implements Runnable {

        private final String source;

        public LocationRunnable(String source) {
            this.source = source;
        }

        @Override
        public void run() {
            View anchor = getAnchorView();
            if (anchor == null) {
                return;
            }
            // Invisible anchors and zero-width or zero-height rects are never reported.
            if (anchor.getVisibility() != View.VISIBLE) {
                return;
            }
            View rootView = flowHost.getRootView();
            if (rootView == null) {
                return;
            }
            Rect rect = AssistRects.getRelativeRect(rootView, anchor);
            if (rect == null) {
                return;
            }
            if (rect.height() == 0 || rect.width() == 0) {
                return;
            }

            // Skips unchanged bounds: after reporting (0,100,200,150), another draw with the same
            // rect is dropped, while a scroll that moves it to (0,80,200,130) is reported and
            // becomes lastRect.
            if (lastRect != null && !lastRect.isEmpty() && lastRect.equals(rect)) {
                return;
            }
            lastRect = rect;

            Logger.d("ExecutedBy: " + source + " Assist Location: " + rect + " PointerView: " + anchor);

            AssistRects.reportAssistBounds(flowHost.getActivity(), rootView, anchor, rect, anchorListener);
        }
    }

    LocationTracker(AppExecutors appExecutors, BoundsListener boundsListener, AssistActivityProvider flowProvider) {
        this.handler = appExecutors.bgThread();
        this.anchorListener = boundsListener;
        this.flowHost = flowProvider;
    }
}
