/*
 * Reports a user's first interaction with each tracked view to a ViewClickListener, mainly by
 * wrapping the view's accessibility delegate in a forwarder that reacts to click events and to
 * focus events on an EditText. attachClickTracking reads the current delegate by reflection, skips
 * views already wrapped, installs the forwarder and records the prior delegate and the view under
 * the LeapContext id. Views that are neither clickable nor an ImageView also get a one-shot click
 * listener posted to the main thread. restoreDelegates puts the recorded delegates back and
 * empties the bookkeeping, so a later attach starts from the restored state.
 */
package is.leap.android.core.util;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ImageView;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewReference;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessibilityClickTracker {
    private final ViewClickListener clickListener;
    /**
     * Delegate that was on the view before wrapping, keyed by LeapContext id; the value may be
     * null when the view had none or it could not be read.
     */
    private final Map<Integer, View.AccessibilityDelegate> accessibilityDelegates = new HashMap<>();
    /**
     * Weak references so tracking does not keep detached views alive; filled alongside
     * accessibilityDelegates under the same ids.
     */
    private final Map<Integer, WeakReference<View>> viewsById = new HashMap<>();
    private final List<WeakReference<View>> trackedViews = new ArrayList<>();

    public AccessibilityClickTracker(ViewClickListener clickListener) { this.clickListener = clickListener; }

    /**
     * One-shot click listener: the ViewClickListener is dropped after the first click, so later
     * clicks reach nothing.
     */
    private static class ClickForwardListener implements View.OnClickListener {
        private ViewClickListener listener;
        private final LeapContext leapContext;
        private final boolean isEditable;

        public ClickForwardListener(ViewClickListener listener, LeapContext leapContext, boolean isEditable){
            this.listener = listener;
            this.leapContext = leapContext;
            this.isEditable = isEditable;
        }

        @Override
        public void onClick(View v){
            if(listener == null) return;
            listener.onViewClicked(leapContext, isEditable);
            this.listener = null;
        }
    }

    /**
     * Wraps the view's prior delegate. The Leap listener fires only on the first click, or on
     * focus of an EditText; the wrapped delegate, when present, is forwarded every event in place
     * of the default handling.
     */
    private static class AccessibilityEventForwarder extends View.AccessibilityDelegate {
        private View.AccessibilityDelegate originalDelegate;
        private ViewClickListener clickListener;
        private final LeapContext leapContext;
        private final boolean isEditable;

        private AccessibilityEventForwarder(View.AccessibilityDelegate delegate, ViewClickListener clickListener, LeapContext leapContext, boolean isEditable) {
            this.originalDelegate = delegate;
            this.clickListener = clickListener;
            this.leapContext = leapContext;
            this.isEditable = isEditable;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // With no wrapped delegate, the default dispatch runs first and the listener is
            // notified afterwards.
            if(originalDelegate == null) super.sendAccessibilityEvent(host, eventType);
            final boolean isEditTextFocusEvent = AccessibilityEvent.TYPE_VIEW_FOCUSED == eventType
                    && host instanceof EditText;
            final boolean useClickEvent = AccessibilityEvent.TYPE_VIEW_CLICKED == eventType;
            if(isEditTextFocusEvent || useClickEvent) {
                LeapLogger.leapContext("Pointer: clicked: view: " + host);
                if(clickListener != null) {
                    clickListener.onViewClicked(leapContext, isEditable);
                    // Cleared so each forwarder reports at most once, even if both a click and a
                    // focus event arrive.
                    this.clickListener = null;
                }
            }
            if(originalDelegate == null) return;
            originalDelegate.sendAccessibilityEvent(host, eventType);
        }
    }

    /**
     * Looks up the public getAccessibilityDelegate by reflection; any lookup or invocation failure
     * is logged and yields null, which the caller treats as no prior delegate.
     */
    private View.AccessibilityDelegate readExistingDelegate(View v) {
        View.AccessibilityDelegate delegate = null;
        try {
            Class<?> klass = v.getClass();
            Method getDelegate = klass.getMethod("getAccessibilityDelegate");
            getDelegate.setAccessible(true);
            delegate = (View.AccessibilityDelegate)getDelegate.invoke(v);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            LeapLogger.coreError("getAccessibilityDelegate threw an exception when called.", ex);
        }
        return delegate;
    }

    /**
     * Restores views to previous set of accessibility delegates
     */
    public void restoreDelegates() {
        if (trackedViews.size() > 0) {
            trackedViews.clear();
        }
        if (accessibilityDelegates.isEmpty())
            return;

        for (Integer id : accessibilityDelegates.keySet()) {
            View.AccessibilityDelegate delegate = accessibilityDelegates.get(id);
            // Both maps receive a new id in the same call, so the weak reference is present; its
            // referent is null once the view has been collected, and that view is skipped.
            View view = viewsById.get(id).get();
            if (view == null) continue;
            // A null recorded delegate puts the view back on the default accessibility handling.
            view.setAccessibilityDelegate(delegate);
        }

        accessibilityDelegates.clear();
        viewsById.clear();
    }

    /**
     * Attach accessibility observers to the view for reporting interactions with them to Leap.
     *
     * @param leapContext the context the view belongs to
     * @param v the view to observe
     */
    public void attachClickTracking(final LeapContext leapContext, final ViewReference v) {
        final View view = v.getView();
        if (view == null) return;

        //Add an onclick listener only if the view is neither clickable nor an ImageView.
        if (!view.isClickable() && !(view instanceof ImageView)) {
            // setOnClickListener also marks the view clickable, so a later attach for the same
            // view skips this branch and adds no second listener.
            LeapCoreInternal.getAppExecutors().mainThread().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setOnClickListener(new ClickForwardListener(clickListener, leapContext, v.enabled));
                    trackedViews.add(new WeakReference<>(view));
                }
            });

        }

        View.AccessibilityDelegate existingDelegate = readExistingDelegate(view);

        // An already wrapped view is left alone; wrapping again would record the forwarder itself
        // as the delegate to restore.
        if (existingDelegate instanceof AccessibilityEventForwarder) return;

        AccessibilityEventForwarder delegate = new AccessibilityEventForwarder(existingDelegate, clickListener, leapContext, v.enabled);
        view.setAccessibilityDelegate(delegate);

        int id = leapContext.id;
        // Only the first registration for an id is kept, so repeated attaches do not overwrite the
        // originally recorded view or delegate.
        if (!viewsById.containsKey(id)) viewsById.put(id, new WeakReference<>(view));
        if (!accessibilityDelegates.containsKey(id)) accessibilityDelegates.put(id, existingDelegate);
    }
}
