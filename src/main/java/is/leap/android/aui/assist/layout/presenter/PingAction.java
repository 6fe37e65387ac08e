/*
 * Places web content near the floating icon instead of on an anchor. After the base layout, it
 * sets the container's top so the content ends 12 dp above the icon's top. It sets the left so the
 * content sits 12 dp in from the host edge on the icon's side.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.IconSetting;

/**
 * Web content that calls for attention from beside the Leap icon: at the bottom of the host, on
 * the icon's side, above the icon.
 */
public class PingAction extends AnchoredPopup {

    public PingAction(Activity activity, View anchorView, String accessibilityText) {
        super(activity, anchorView, accessibilityText);
    }

    @Override
    public void layoutAnchor(Rect previousRect, Rect anchorRect, String align) {
        super.layoutAnchor(previousRect, anchorRect, align);
        View host = getTrackedView();
        if (!positioned || host == null) {
            return;
        }
        Activity activity = getActivity();
        int margin = ViewUtils.dipToPixelsInt(activity, 12);
        int iconBottom = iconSetting == null ? IconSetting.DEFAULT_ICON_BOTTOM_MARGIN : iconSetting.iconBottomMargin;
        // The icon is 52 dp tall and sits iconBottom dp above the bottom edge.
        int bottom = host.getHeight() - ViewUtils.dipToPixelsInt(activity, iconBottom + 52) - margin;
        // Example: a host 2000 px tall at density 2, iconBottom 20 dp and a 24 px margin give
        // bottom = 2000 − 144 − 24 = 1832. Content 300 px tall then gets topMargin 1532.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container3.getLayoutParams();
        params.topMargin = bottom - height;
        // With a left-aligned icon the content starts at the margin. Otherwise its right edge sits
        // one margin in from the host's right edge.
        params.leftMargin = isIconLeftAligned() ? margin : host.getWidth() - width - margin;
        container3.setLayoutParams(params);
    }
}
