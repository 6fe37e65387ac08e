/*
 * Opens and dismisses a LanguageSelectorPanel for choosing an app language. Each show builds a new
 * panel from the cached icon setting, the language list and the LanguageOption's page data. It
 * then sends the panel the page URL and content map and displays it. hide dismisses the panel
 * built most recently.
 */
package is.leap.android.aui.ui;

import android.app.Activity;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.widget.listener.LocaleHandler;
import is.leap.android.aui.widget.views.LanguageSelectorPanel;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.util.AppUtils;

import java.util.List;

public class LanguageOptionLauncher {

    private final LocaleHandler bridge;
    private LanguageSelectorPanel page;
    private final AppExecutors executors;


    public void hide() {
        // There is nothing to dismiss before the first show.
        if (page == null) {
            return;
        }
        page.dismiss(false);
    }


    public void show(Activity activity, boolean isLargeIcon, LanguageOption languageOption,
                     List<LeapLanguage> languages, String currentLanguage) {
        // setEnable is applied to the object returned by createCopy rather than to
        // DiscoveryCache.iconSetting, and the null check covers a null result; isLargeIcon is
        // passed as the enable flag.
        IconSetting iconSetting = IconSetting.createCopy(DiscoveryCache.iconSetting);
        if (iconSetting != null) {
            iconSetting.setEnable(isLargeIcon);
        }
        page = new LanguageSelectorPanel(activity, languages, executors.mainThread(), iconSetting, bridge, languageOption.accessibilityText, currentLanguage);
        page.setAppExecutors(executors);
        AssistInfo assistInfo = AssistInfo.getLanguageOptionAssistInfo(languageOption.htmlUrl,
                languageOption.accessibilityText, languageOption.baseUrl);
        page.setAssistInfo(assistInfo);

        String htmlUrl = AppUtils.getHtmlUrl(assistInfo.baseUrl, assistInfo.htmlUrl);
        page.sendEvent(htmlUrl, languageOption.contentFileUriMap);
        page.show();
    }

    public LanguageOptionLauncher(LocaleHandler bridge, AppExecutors executors) {
        this.bridge = bridge;
        this.executors = executors;
    }
}
