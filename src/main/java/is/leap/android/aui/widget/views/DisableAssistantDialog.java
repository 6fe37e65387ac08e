/*
 * Shows a full-screen translucent dialog asking whether to turn the assistant off, with yes and no
 * buttons, an optional icon and a panel that can be swiped away. show reports visibility through
 * the SettingsCallback, and onCreate builds and animates the content. A button click, a swipe and
 * dismiss all run the slide-down animation before the real dismiss, then report the dialog as
 * hidden. Button clicks first record the answer under a separate key. dismissNow closes at once,
 * with no animation and no callback.
 */
package is.leap.android.aui.widget.views;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.aui.AssistantManager;
import is.leap.android.aui.Logger;
import is.leap.android.aui.R;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.AudioIconView;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapLanguage;

public class DisableAssistantDialog extends Dialog implements DraggableLayout.SwipeActionListener, View.OnClickListener {

    private View fadeView;
    private LinearLayout frame;
    /**
     * Receives every saved setting and must be non-null, since show, onClick and the dismiss
     * animation call it without a check.
     */
    private final SettingsCallback callback;
    private FrameLayout contentLayout;

    public interface SettingsCallback {
        void saveSetting(String key, boolean value);
    }

    /**
     * Builds the two buttons into yes_no_layout of contentLayout, which is not yet attached, so
     * the lookups go through contentLayout rather than the dialog. Resource text is the fallback.
     * When a language matches the audio locale, its title and button texts replace it; otherwise
     * the method returns with the resource text in place.
     */
    private void populateButtons(Context context, boolean isSpeechEnabled) {
        LinearLayout yesNoLayout = contentLayout.findViewById(R.id.yes_no_layout);
        TextView draggableTitle = contentLayout.findViewById(R.id.txt_disable_panel_title);

        Context assistantContext = AssistantManager.getInstance().getContext();
        Resources r = AssistantManager.getInstance().getResources();

        int transparent = r.getColor(android.R.color.transparent);
        int borderColor = r.getColor(R.color.leap_disable_assistant_btn_border);
        // leap button frame corner radius
        int radius = ViewUtils.dipToPixelsInt(context, 2);

        // Both buttons are 100 by 40 dp frames with border width 1 on a transparent fill.
        RoundedFrameLayout customNoButtonFrame = new RoundedFrameLayout(assistantContext, 100, 40, 1, transparent,
                borderColor, radius);
                TextView txtNoWrapper = createOptionText(context, r, R.id.leap_txt_no_wrapper, R.string.wfx_no);
        customNoButtonFrame.addView(txtNoWrapper);
        yesNoLayout.addView(customNoButtonFrame);

        RoundedFrameLayout customYesButtonFrame = new RoundedFrameLayout(assistantContext, 100, 40, 1, transparent,
                borderColor, radius);
        TextView txtYesWrapper = createOptionText(context, r, R.id.leap_txt_yes_wrapper, R.string.wfx_yes);

        customYesButtonFrame.addView(txtYesWrapper);

        yesNoLayout.addView(customYesButtonFrame);

        // The cast holds only after addView, because LinearLayout replaces the plain
        // ViewGroup.LayoutParams set by RoundedFrameLayout.setSize with its own type. The 20 dp
        // start margin separates yes from no.
        LinearLayout.LayoutParams yesButtonLayoutParams = (LinearLayout.LayoutParams) customYesButtonFrame.getLayoutParams();
        yesButtonLayoutParams.setMarginStart(ViewUtils.dipToPixelsInt(context, 20));
        customYesButtonFrame.setLayoutParams(yesButtonLayoutParams);

        String audioLocale = LeapCoreCache.getAudioLocale();
        LeapLanguage defaultLanguage = DiscoveryCache.getLanguageByLocale(audioLocale);

        if (defaultLanguage == null) {
            return;
        }
        draggableTitle.setText(defaultLanguage.disablePanelTitle);
        txtYesWrapper.setText(defaultLanguage.yesText);
        txtNoWrapper.setText(defaultLanguage.noText);
    }

    private TextView createOptionText(Context context, Resources r, int viewId, int textResId) {
        TextView textView = new TextView(context);
        textView.setId(viewId);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameLayoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(frameLayoutParams);
        textView.setText(r.getText(textResId));
        textView.setTextColor(r.getColor(R.color.leap_393939));
        textView.setTextSize(16f);
        return textView;
    }

    public DisableAssistantDialog(Context context, SettingsCallback callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.callback = callback;
    }

    private void disableOutsideCancel() {
        setCanceledOnTouchOutside(false);
    }

    /**
     * Animates the dim layer to 75% opacity over 400 ms, and skips the animation when the layer is
     * already at that value.
     */
    private void fadeBackground() {
        if (fadeView.getAlpha() != 0.75f) {
            fadeView.animate().alpha(0.75f)
                    .setDuration(400)
                    .start();
        }

    }

    private void setupWindow() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void startSlideUpAnimation() {
        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.leap_slide_up);
        frame.startAnimation(slideUp);
    }

    /**
     * Skips both the exit animation and the disableAssistantVisible callback, so no hidden state
     * is saved.
     */
    public void dismissNow() {
        super.dismiss();
    }

    /**
     * Needs onCreate to have run, since fadeView and frame are assigned there. Fades the dim layer
     * out and slides the panel down by its own height while fading it, both over 200 ms. Only when
     * the panel animation ends is the dialog really dismissed and disableAssistantVisible saved as
     * false.
     */
    @Override
    public void dismiss() {
        fadeView.animate()
                .alpha(0.0f)
                .setDuration(200)
                .start();
        frame.animate().translationY(frame.getHeight())
                .setDuration(200)
                .alpha(0.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        DisableAssistantDialog.super.dismiss();
                        Logger.d("Dismissing Permanently Leap disable dialog");
                        callback.saveSetting("disableAssistantVisible", false);

                    }
                })
                .start();
    }

    @Override
    public void onSwipeAction(int swipeType) {
        if (swipeType == 1) {
            dismiss();
        }
    }

    /**
     * Either answer is saved under disableAssistantClickEvent before dismiss: true for yes and
     * false for no. Any other view skips the save but still dismisses.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leap_txt_yes_wrapper) {
            Logger.d("Permanently Leap disable dialog: Clicked: Yes");
            callback.saveSetting("disableAssistantClickEvent", true);
        } else if (v.getId() == R.id.leap_txt_no_wrapper) {
            Logger.d("Permanently Leap disable dialog: Clicked: No");
            callback.saveSetting("disableAssistantClickEvent", false);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(1);

        contentLayout = (FrameLayout) AssistantManager.getInstance().inflate(R.layout.leap_disable_dialog);
        Context context = contentLayout.getContext();
        // Must run before setContentView and before the yes/no findViewById calls below, because
        // it creates the two views those calls look up.
        populateButtons(context, false);
        setContentView(contentLayout);

        // These lookups need setContentView first; dismiss and the animations use both views.
        fadeView = findViewById(R.id.fade_view);
        frame = findViewById(R.id.frame);

        IconSetting iconSetting = DiscoveryCache.iconSetting;
        // Without an icon setting, only the icon is skipped; the rest of the dialog is still set up.
        if (iconSetting != null) {
            AudioIconView icon = AudioIconView.createLargeIcon(context);
            frame.addView(icon, 0);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = ViewUtils.dipToPixelsInt(context, 28);
            icon.setLayoutParams(params);

            icon.load(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.baseUrl);
        }

        findViewById(R.id.leap_txt_yes_wrapper).setOnClickListener(this);
        findViewById(R.id.leap_txt_no_wrapper).setOnClickListener(this);

        DraggableLayout draggableLayout = findViewById(R.id.draggableLayout);
        DraggableLayout.DraggableParams draggableParams = new DraggableLayout.DraggableParams();
        // onSwipeAction reacts only to swipe type 1, the same value set here.
        draggableParams.swipeGesture = 1;
        draggableLayout.setParams(draggableParams);
        draggableLayout.setSwipeActionListener(this);

        // On a tablet the panel is centred at the bottom with the cached panel width.
        if (ViewUtils.isTablet(getContext())) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) draggableLayout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
            layoutParams.width = DiscoveryCache.panelWidth;
            draggableLayout.setLayoutParams(layoutParams);
        }
        // Checked after the tablet case, so a tablet in landscape ends with a 450 dp width rather
        // than panelWidth.
        if (ViewUtils.isLandscape(getContext())) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) draggableLayout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
            layoutParams.width = ViewUtils.dipToPixelsInt(getContext(), 450);
            draggableLayout.setLayoutParams(layoutParams);
        }

        // Window sizing, outside-touch handling and the entry animations run last, once the
        // content exists.
        setupWindow();
        disableOutsideCancel();
        fadeBackground();
        startSlideUpAnimation();
    }

    @Override
    public void show() {
        // super.show runs onCreate the first time, so the content is built before
        // disableAssistantVisible is saved as true.
        super.show();
        Logger.d("Showing Permanently Leap disable dialog");
        callback.saveSetting("disableAssistantVisible", true);
    }
}
