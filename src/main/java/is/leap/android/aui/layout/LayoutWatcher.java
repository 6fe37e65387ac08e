package is.leap.android.aui.layout;

import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.ui.host.ViewHost;
import is.leap.android.aui.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * {@code LayoutWatcher} observes keyboard visibility changes on global
 * layout of the currently tracked view and notifies a listener through
 * a callback.
 *
 * <p><b>Implementation detail:</b><br>
 * This class relies on {@link ViewTreeObserver.OnGlobalLayoutListener}
 * and only notifies when the visibility differs from the last known value.</p>
 */
public class LayoutWatcher {

    /**
     * Receives only changes, never the same visibility twice in a row.
     */
    public interface LayoutListener {
        void onVisibilityChanged(boolean visible);
    }

    private final LayoutListener listener;
    private final ViewHost viewSource;
    private boolean lastVisible;
    private WeakReference<View> trackedView;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Visibility is read from the keyboard target while layout is watched on the host
            // view; the two may differ.
            boolean visible = ViewUtils.isKeyboardVisible(viewSource.getKeyboardTarget());
            // The first comparison is against the state captured in the constructor, so no event
            // fires until it actually changes.
            if (lastVisible != visible) {
                lastVisible = visible;
                listener.onVisibilityChanged(visible);
            }
        }
    };

    private View getTrackedView() {
        return ViewUtils.getView(trackedView);
    }

    /**
     * Begins observing global layout changes for the current target view.
     *
     * <p>This method resolves the view using {@link ViewHost} and registers
     * a layout listener if the view is valid and alive.</p>
     *
     * <p><b>Important:</b><br>
     * If a listener is already attached to the same view, this method
     * will return immediately to avoid duplicate registrations.</p>
     *
     * <p><b>View switching behavior:</b><br>
     * If a different view has been registered since the last call,
     * this method will detach the previous listener before
     * attaching a new one.</p>
     *
     * <p>If the resolved view is {@code null}, nothing is attached.</p>
     */
    public void attach() {
        View current = getTrackedView();
        View newView = viewSource.getHostView();

        if (current != null) {
            // Identity check: the same host view keeps its existing registration instead of adding
            // a second one.
            if (current == newView) {
                return; // already attached to the same view
            }
            detach();
        }

        if (newView == null) {
            return; // no valid view to attach
        }

        trackedView = new WeakReference<>(newView);
        ViewTreeObserver observer = newView.getViewTreeObserver();
        // A dead observer cannot take listeners; the view is still recorded so a later detach or
        // attach sees it.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Stops observing layout changes and removes the listener
     * from the currently tracked view.
     *
     * <p><b>Behavior:</b><br>
     * This method is safe to call multiple times. If no view is
     * currently tracked, it will simply return without performing
     * any action.</p>
     *
     * <p><b>Cleanup:</b><br>
     * The reference to the tracked view is cleared after detaching.</p>
     */
    public void detach() {
        View v = getTrackedView();
        if (v == null) {
            return; // nothing to detach
        }

        ViewTreeObserver observer = v.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }

        // Clears the referent but keeps the reference object, so getTrackedView then yields no
        // view.
        trackedView.clear();
    }

    public LayoutWatcher(LayoutListener listener, ViewHost viewSource) {
        this.listener = listener;
        this.viewSource = viewSource;
        // Seeds the last state so the first layout pass does not report an unchanged keyboard.
        this.lastVisible = ViewUtils.isKeyboardVisible(viewSource.getKeyboardTarget());
    }

}
