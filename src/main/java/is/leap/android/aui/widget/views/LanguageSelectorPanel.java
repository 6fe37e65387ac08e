/*
 * Presents a language picker as a bottom-sheet web panel loaded from panelUrl and reports the
 * user's choice through LocaleHandler. Actions from the web content arrive in onAssistAction.
 * Dismissed ones are posted to threadHandler, the sheet animates out, and only then is the chosen
 * locale or a skip reported. The current audio locale is pushed into the page on the main thread
 * whenever the offset is set.
 */
package is.leap.android.aui.widget.views;

import android.animation.Animator;
import android.app.Activity;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.assist.layout.presenter.BottomSheetPresenter;
import is.leap.android.aui.widget.listener.LocaleHandler;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class LanguageSelectorPanel extends BottomSheetPresenter {
    private final List<LeapLanguage> languages;
    private final IconSetting iconSetting2;
    private final LocaleHandler localeHandler;
    private final String sessionId;
    private final AppExecutors.ThreadHandler threadHandler;

    /**
     * Decides the outcome after the exit animation. A selected language with a locale code goes to
     * onLocaleSelected. Otherwise a skip is reported with the session id, unless the action is an
     * opt-in, in which case nothing is reported. A selected language with a null locale code
     * counts as not selected here.
     */
    private void dismissAfterAnimation(final WebContentAction action) {
        animateOut(new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setHidden(false);
                if (action.isLanguageSelected() && action.localeCode != null) {
                    localeHandler.onLocaleSelected(action.localeCode);
                } else {
                    if (!action.isOptIn) {
                        localeHandler.onLanguageSelectionSkipped(sessionId);
                    }
                }
            }
        });
    }

    private void setSelectedLocale(final String localeCode) {
        // The locale is passed as a quoted JS string literal so it cannot break out of the call
        innerView.evaluateJavascript("javascript:setSelectedLocale(" + JSONObject.quote(localeCode) + ");", null);
    }

    @Override
    public void applyDismissAction(DismissAction action) {
    }

    @Override
    public void setOffset(int x, int y) {
        super.setOffset(x, y);
        // Each offset change re-sends the current audio locale, so the page marks it as selected.
        setAudioLocale(LeapCoreCache.getAudioLocale());
    }

    @Override
    public void onAssistAction(final WebContentAction action) {
        // Only dismissed actions are acted on; null and other actions are ignored.
        if (action != null && action.isDismissed) {
           threadHandler.post(()-> dismissAfterAnimation(action));
        }
    }

    public LanguageSelectorPanel(Activity context, List<LeapLanguage> languages,
                                    AppExecutors.ThreadHandler threadHandler, IconSetting iconSetting, LocaleHandler localeHandler,
                                    String panelUrl, String sessionId) {
        super(context, panelUrl, false);
        this.sessionId = sessionId;
        this.languages = languages;
        this.iconSetting2 = iconSetting;
        this.localeHandler = localeHandler;
        this.threadHandler = threadHandler;

        setIconSetting(iconSetting);
        // Arrow width and height are both 52 dp.
        int size = ViewUtils.dipToPixelsInt(context, 52);

        setArrowSize(size, size);
    }

    public void setAudioLocale(final String localeCode) {
        // Null or empty locales are dropped; others are handed to the page through a JavaScript
        // call posted to the main thread.
        if (StringUtils.isNullOrEmpty(localeCode)) {
            return;
        }
        appExecutors.mainThread().post(()-> setSelectedLocale(localeCode));
    }

    @Override
    public String isIconEnabled() {
        // Returns the languages as a JSON array string, or null when no array is produced.
        JSONArray jsonArray = LeapLanguage.getLanguageJSONArray(languages);
        if (jsonArray == null) {
            return null;
        }
        return JSONArrayInstrumentation.toString(jsonArray);
    }

    @Override
    public String onActivityPause() {
        return iconSetting2.bgColor;
    }
}
