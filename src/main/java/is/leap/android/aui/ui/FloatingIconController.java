/*
 * Owns at most one floating audio icon at a time. show builds the icon on a FrameLayout host,
 * loads its web content, and attaches a DraggableTouchListener bounded by the cached screen
 * extents. That listener calls back here for the resting position, the drop-zone test and state
 * changes. hide removes the icon. The setting saved by show decides the resting corner, so
 * getDefaultX and getDefaultY depend on show having run.
 */
package is.leap.android.aui.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.IconSetting;

/**
 * The Leap icon that floats over the screen during a flow: it rests in a bottom corner, can be
 * dragged and goes back to its side when let go, plays the sound animation, and tells its listener
 * of a tap or of being dropped on the bottom centre.
 */
public class FloatingIconController implements DraggableTouchListener.DragCallback {

    public interface IconListener {
        void onIconClicked();

        void onIconDropped();
    }

    private final AppExecutors executors;
    private final IconListener listener;
    /**
     * The current icon: null before show and after hide.
     */
    private AudioIconView icon;
    private IconSetting iconSetting;

    public FloatingIconController(AppExecutors executors, IconListener listener) {
        this.executors = executors;
        this.listener = listener;
    }

    /**
     * Shows the icon on the host, which must be a FrameLayout; an icon already there stays.
     */
    public void show(Activity activity, View host, IconSetting setting) {
        if (!(host instanceof FrameLayout) || setting == null) return;
        // Showing again on the same host reuses the icon, keeping its place and drag listener. A
        // different host makes show rebuild it.
        if (icon != null && icon.getParent() == host) {
            icon.show();
            return;
        }
        // hide first removes an icon left on another host, so there is never more than one icon.
        hide();
        iconSetting = setting;
        icon = AudioIconView.createLargeIcon(activity);
        icon.setTag("LeapView");
        icon.applyElevation();
        icon.load(setting.bgColor, setting.htmlUrl, setting.baseUrl);
        ((FrameLayout) host).addView(icon);
        // The drag bounds come from the cached screen extents, the same values the resting
        // position and the drop zone use.
        DraggableTouchListener dragListener = new DraggableTouchListener(this, executors, icon.getIconSize());
        dragListener.setRightBound(DiscoveryCache.initialMaxX);
        dragListener.setBottomBound(DiscoveryCache.initialMaxY);
        dragListener.setSnapToEdge(true);
        dragListener.setNotifiesCallback(true);
        dragListener.setClickView(icon);
        icon.setOnTouchListener(dragListener);
        icon.setTouchListener(dragListener);
        icon.setOnClickListener(v -> listener.onIconClicked());
        // The icon starts at the resting corner, computed from the setting saved just above.
        icon.setX(getDefaultX());
        icon.setY(getDefaultY());
    }

    public void hide() {
        if (icon != null && icon.getParent() instanceof ViewGroup) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        icon = null;
    }

    public void onAudioStarted() {
        if (icon == null) return;
        icon.showSecondaryWebView();
        icon.loadAudioAnimation();
    }

    public void stopAudioAnimation() {
        if (icon == null) return;
        icon.hideSecondaryWebView();
    }

    @Override
    public void onStateChanged(int dragState) {
        // 1: over the drop zone, 3: dragged after a long press, 2: let go, 0: let go on the zone.
        if (dragState == 0) {
            // Only a release on the zone reaches the listener; all other states are ignored here.
            listener.onIconDropped();
        }
    }

    /**
     * The drop zone is the bottom centre of the screen, one icon wide and three icons tall.
     */
    @Override
    public boolean isSnapped() {
        if (icon == null) return false;
        int size = icon.getIconSize();
        float centerX = icon.getX() + size / 2f;
        float centerY = icon.getY() + size / 2f;
        // Example: on a 1080 by 2000 screen with a 150 px icon, the icon's centre must be within
        // 150 px of x 540 (between 390 and 690) and below y 1550.
        return Math.abs(centerX - DiscoveryCache.initialMaxX / 2f) < size
                && centerY > DiscoveryCache.initialMaxY - 3 * size;
    }

    @Override
    public void onDragEnd() {
    }

    @Override
    public float getDefaultX() {
        int margin = ViewUtils.dipToPixelsInt(icon.getContext(), 20);
        // Example: on a 1080 px wide screen at density 3 with a 150 px icon, right alignment gives
        // 1080 − 150 − 60 = 870.
        return iconSetting.leftAlign ? margin : DiscoveryCache.initialMaxX - icon.getIconSize() - margin;
    }

    @Override
    public float getDefaultY() {
        // The icon's bottom sits iconBottomMargin dp above the cached bottom extent. For example,
        // a 20 dp margin at density 3 gives 2000 − 150 − 60 = 1790.
        return DiscoveryCache.initialMaxY - icon.getIconSize()
                - ViewUtils.dipToPixelsInt(icon.getContext(), iconSetting.iconBottomMargin);
    }
}
