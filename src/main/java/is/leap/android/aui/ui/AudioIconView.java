/*
 * Builds a rounded icon: two LeapWebView layers and a SpinnerView are stacked inside a
 * ContainerLayout, with a colored background frame behind them. The static factories create the
 * view, whose init builds the view tree and touch wiring, and then set a circular corner radius
 * and a square size in dp. load stores the file name and base URL, applies the background color
 * and loads the HTML into the primary web view. loadAudioAnimation fills the secondary web view
 * from a bundled asset. Touches on either web view are consumed and forwarded to the listener set
 * by setTouchListener, reported against a delegate view.
 */
package is.leap.android.aui.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.widget.views.LeapWebView;
import is.leap.android.aui.widget.views.SpinnerView;
import is.leap.android.aui.ui.view.layout.ContainerLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class AudioIconView extends FrameLayout {
    private ContainerLayout container;
    private FrameLayout backgroundLayout;
    private LeapWebView primaryWebView;
    private LeapWebView secondaryWebView;
    private SpinnerView animView;
    private String fileName;
    private String baseUrl;
    /**
     * Width in pixels, not dp, as stored by setIconSize; it stays 0 until setIconSize runs.
     */
    private int iconSize;
    private Context context;
    private View.OnTouchListener touchListener;
    /**
     * View passed to the forwarded listener as the touched view; if it is still null at the first
     * touch, it is set to this icon.
     */
    private View delegateTouchView;

    /**
     * Hides the icon view if it is visible.
     */
    public void hideIcon() {
        // Only a VISIBLE icon changes; it becomes INVISIBLE, so it keeps its layout space, unlike
        // the layers hidden with GONE.
        if (getVisibility() != VISIBLE) return;

        setVisibility(INVISIBLE);
    }

    public static AudioIconView createLargeIcon(Context context) {
        // A 52 dp square with a corner radius of 26 dp, which makes it a circle.
        AudioIconView iconView = createIcon(context, 52);
        return iconView;
    }

    public static AudioIconView createSmallIcon(Context context) {

        // A 36 dp square with a corner radius of 18 dp.
        AudioIconView iconView = createIcon(context, 36);
        return iconView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindTouchListeners() {
        // Returns true for every event, so the web views never handle touches themselves; the
        // listener gets the delegate view instead of the web view that was touched.
        OnTouchListener onTouchRedirector = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Filled lazily, so a delegate set through setDelegateOnTouchListenerView before
                // the first touch is used; one set later still replaces this default.
                if (delegateTouchView == null) {
                    delegateTouchView = AudioIconView.this;
                }
                if (touchListener != null) {
                    touchListener.onTouch(delegateTouchView, event);
                }
                return true;
            }
        };
        primaryWebView.setOnTouchListener(onTouchRedirector);
        secondaryWebView.setOnTouchListener(onTouchRedirector);
    }

    private static AudioIconView createIcon(Context context, int iconSize) {
        AudioIconView iconView = new AudioIconView(context);
        // Runs after the constructor's init, so this radius of half the size, in pixels, replaces
        // the 18 dp set there.
        iconView.setCornerRadius(ViewUtils.dipToPixelsInt(context, iconSize / 2f));
        iconView.setIconSize(iconSize, iconSize);
        return iconView;
    }

    void applyElevation() {
        // 6 dp is converted to whole pixels, then widened to float for setElevation.
        float elevation = ViewUtils.dipToPixelsInt(getContext(), 6);
        container.setElevation(elevation);
    }

    private void init(Context context) {
        this.context = context;
        // Must run before addView and bindTouchListeners, which use the container and the web
        // views it creates.
        initViews(context, false);
        int cornerRadius = ViewUtils.dipToPixelsInt(context, 18);
        addView(container);
        bindTouchListeners();
        container.setCornerRadius(cornerRadius);
    }

    public void setIconSize(int width, int height) {
        // Both dimensions are converted from dp; only the pixel width is kept as iconSize.
        int widthPx = ViewUtils.dipToPixelsInt(context, width);
        int heightPx = ViewUtils.dipToPixelsInt(context, height);
        this.iconSize = widthPx;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // A view not yet attached to a parent can have no layout params, so plain
        // ViewGroup.LayoutParams are created; existing params keep their type and only change
        // size.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(widthPx, heightPx);
        } else {
            layoutParams.width = widthPx;
            layoutParams.height = heightPx;
        }
        setLayoutParams(layoutParams);
    }

    public void initViews(Context context, boolean shouldUseAcceleration) {
        container = new ContainerLayout(context);

        backgroundLayout = new FrameLayout(context);
        container.addView(backgroundLayout);

        primaryWebView = new LeapWebView(context, false);
        secondaryWebView = new LeapWebView(context, false);
        animView = new SpinnerView(context);

        // The spinner starts hidden; showAnimView reveals it.
        animView.setVisibility(GONE);

        // FrameLayout draws children in the order they are added, so the spinner sits over the
        // secondary web view, which sits over the primary.
        backgroundLayout.addView(primaryWebView);
        backgroundLayout.addView(secondaryWebView);
        backgroundLayout.addView(animView);
    }

    public void load(String backgroundColor, String fileName, String baseUrl) {
        this.fileName = fileName;
        this.baseUrl = baseUrl;
        // fileName and baseUrl are stored first because loadHtml reads them from the fields.
        setBgColor(backgroundColor);
        loadHtml();
    }

    public AudioIconView(Context context) {
        super(context);
        init(context);
    }

    private void setBgColor(String backgroundColor) {
        // Both web views are made transparent so the color of backgroundLayout shows through them.
        primaryWebView.setBackgroundColor(Color.TRANSPARENT);
        primaryWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        secondaryWebView.setBackgroundColor(Color.TRANSPARENT);
        secondaryWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A null or empty color leaves the previous background unchanged; a nonempty string that
        // Color.parseColor cannot read throws IllegalArgumentException.
        if (StringUtils.isNotNullAndNotEmpty(backgroundColor)) {
            backgroundLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        }
    }

    void hideSecondaryWebView() {
        if (secondaryWebView.getVisibility() != VISIBLE) {
            return;
        }
        secondaryWebView.setVisibility(GONE);
    }

    void hidePrimaryWebView() {
        if (primaryWebView.getVisibility() != VISIBLE) {
            return;
        }
        primaryWebView.setVisibility(GONE);
    }

    void hideAnimView() {
        if (animView.getVisibility() != VISIBLE) {
            return;
        }
        animView.setVisibility(GONE);
    }

    void loadAudioAnimation() {
        // Loads a page bundled in the app's assets into the secondary layer, separately from the
        // file that load puts in the primary layer.
        secondaryWebView.loadUrl("file:///android_asset/leap_audio_anim.html", null);
    }

    public int getIconSize() {
        return iconSize;
    }

    void loadHtml() {
        // Fallback map that holds only the current file name with a null value; it is used when
        // the cached icon setting is null or its content map is empty.
        Map<String, String> contentFileUrlMap = new HashMap<>();
        contentFileUrlMap.put(fileName, null);
        String htmlUrl = AppUtils.getHtmlUrl(baseUrl, fileName);
        if (null != DiscoveryCache.iconSetting && !DiscoveryCache.iconSetting.contentFileUriMap.isEmpty()) {
            primaryWebView.loadUrl(htmlUrl, DiscoveryCache.iconSetting.contentFileUriMap);
        } else {
            primaryWebView.loadUrl(htmlUrl, contentFileUrlMap);
        }
    }

    public void show() {
        // Visibility is set only when it differs, the same guard that hideIcon and the layer show
        // and hide helpers use.
        if (getVisibility() == VISIBLE) return;
        setVisibility(VISIBLE);
    }

    void showSecondaryWebView() {
        if (secondaryWebView.getVisibility() == VISIBLE) {
            return;
        }
        secondaryWebView.setVisibility(VISIBLE);
    }

    void showPrimaryWebView() {
        if (primaryWebView.getVisibility() == VISIBLE) {
            return;
        }
        primaryWebView.setVisibility(VISIBLE);
    }

    void showAnimView() {
        if (animView.getVisibility() == VISIBLE) {
            return;
        }
        animView.setVisibility(VISIBLE);
    }

    public void setCornerRadius(int cornerRadius) {

        container.setCornerRadius(cornerRadius);
    }

    public void setDelegateOnTouchListenerView(View view) {
        delegateTouchView = view;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }


}
