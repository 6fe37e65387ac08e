/*
 * Holds process-wide static state for the discovery UI: which discoveries are muted, discovered,
 * pending or disabled, plus the language list, string table, icon setting and cached screen
 * measurements. Much of it is filled from or written through to LeapCoreCache: init and refresh
 * replace the muted and discovered maps with LeapCoreCache's, while setMuted and markDiscovered
 * update both the local maps and LeapCoreCache. Bar heights are measured lazily through ViewUtils
 * and kept until resetAll sets them to -1.
 */
package is.leap.android.aui.cache;

import android.content.Context;
import android.util.SparseBooleanArray;

import is.leap.android.aui.Logger;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoveryCache {

    /**
     * Set only by init, so getString returns null until init has run.
     */
    private static Map<String, String> strings;
    /**
     * Filled only by initMimeTypes through refresh, so it stays null until refresh is called; keys
     * are file extensions without the dot.
     */
    public static Map<String, String> mimeTypes;

    /**
     * SparseBooleanArray.get returns false for absent ids, so unknown ids read as not muted,
     * discovered, pending or disabled. loadFromCache swaps mutedMap and flowDiscoveredMap for new
     * objects, so references held before init or refresh go stale.
     */
    public static SparseBooleanArray mutedMap = new SparseBooleanArray();
    public static SparseBooleanArray flowDiscoveredMap = new SparseBooleanArray();
    public static SparseBooleanArray pendingDiscoveries = new SparseBooleanArray();
    public static SparseBooleanArray disabledFlowMap = new SparseBooleanArray();

    public static List<LeapLanguage> languages = new ArrayList<>();

    public static boolean inDiscovery = true;

    public static IconSetting iconSetting;

    /**
     * A value of zero or less means not measured yet, so the getters query ViewUtils again.
     */
    public static int statusBarHeight, navigationBarHeight;
    public static int initialMaxX, initialMaxY;
    // The disable panel's width on tablets.
    public static int panelWidth;

    /**
     * Re-queries whenever the cached value is zero or less, for example after resetAll sets it to
     * -1; if ViewUtils reports 0, every call queries again.
     */
    public static int getNavigationBarHeight(Context context) {
        if (navigationBarHeight <= 0) {
            navigationBarHeight = ViewUtils.getNavigationBarHeight(context);
        }
        return navigationBarHeight;
    }

    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight <= 0) {
            statusBarHeight = ViewUtils.getStatusBarHeight(context);
        }
        return statusBarHeight;
    }

    /**
     * The result holds one entry; the value is null when flowName has no sounds, because the put
     * runs anyway. Returns null for a null or empty name or no sounds at all.
     */
    public static Map<String, List<SoundInfo>> getSoundsByName(String flowName) {
        if (flowName == null || flowName.isEmpty()) return null;
        Map<String, List<SoundInfo>> soundsMap = LeapCoreCache.soundsMap;
        if (soundsMap == null || soundsMap.isEmpty()) return null;

        List<SoundInfo> soundInfoList = soundsMap.get(flowName);
        Map<String, List<SoundInfo>> resultSoundMap = new HashMap<>();
        resultSoundMap.put(flowName, soundInfoList);
        return resultSoundMap;
    }

    public static Map<String, Long> getCustomLongProperties() {
        return LeapCoreCache.customUsrLongProperties;
    }

    /**
     * iconSettingMap is keyed by the decimal string of the id, so 42 looks up "42"; the static
     * iconSetting field is not read or set here.
     */
    public static IconSetting getIconSetting(int projectId) {
        return LeapCoreCache.iconSettingMap.get(String.valueOf(projectId));
    }

    /**
     * Returns the first language whose locale matches exactly, case included.
     */
    public static LeapLanguage getLanguageByLocale(String locale) {
        if (locale == null) return null;

        List<LeapLanguage> list = languages;
        if (list == null || list.isEmpty()) return null;
        for (LeapLanguage language : languages) {
            if (locale.equals(language.locale)) return language;
        }
        return null;
    }

    private static void initMimeTypes() {
        mimeTypes = new HashMap<>();
        mimeTypes.put("html", "text/html");
        mimeTypes.put("gz", "text/html");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("js", "text/javascript");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("ico", "image/x-icon");
        mimeTypes.put("svg", "image/svg+xml");
        mimeTypes.put("webp", "image/webp");
        mimeTypes.put("woff", "application/x-font-opentype");
        mimeTypes.put("ttf", "application/x-font-opentype");
        mimeTypes.put("eot", "application/x-font-opentype");
    }

    /**
     * No method in this class removes entries from disabledFlowMap; clearAll and removeFromMaps
     * leave it untouched.
     */
    public static void setFlowDisabled(int projectId) {
        // Stores true, so isFlowDisabled returns true for this project after the call.
        disabledFlowMap.put(projectId, true);
    }

    public static String getString(String key) {
        if (strings == null || strings.isEmpty()) return null;
        return strings.get(key);
    }

    /**
     * Clears the muted, discovered and pending discovery maps.
     */
    public static void clearAll() {
        mutedMap.clear();
        flowDiscoveredMap.clear();
        pendingDiscoveries.clear();
    }

    public static void removeFromMaps(int projectId) {
        // -1 is treated as no project and ignored.
        if (projectId == -1) return;
        mutedMap.delete(projectId);
        flowDiscoveredMap.delete(projectId);
        pendingDiscoveries.delete(projectId);
    }

    /**
     * Output follows the order of locales and repeats a language if its locale is listed twice:
     * ["hi","en"] yields hi then en. A null locales returns the shared list itself, not a copy.
     */
    public static List<LeapLanguage> getLanguagesByLocales(List<String> locales) {
        if (languages == null) return null;
        if (locales == null) return languages;
        List<LeapLanguage> result = new ArrayList<>();
        for (String s : locales){
            for (LeapLanguage language : languages) {
                if (s.equals(language.locale)) result.add(language);
            }
        }
        return result;
    }

    public static void setMutedLocally(Integer discoveryId, boolean muted) {
        mutedMap.put(discoveryId, muted);
    }

    /**
     * Returns whether the given discovery is muted.
     *
     * @return {@code true} if it is marked as muted, {@code false} otherwise.
     */
    public static boolean isMuted(Integer discoveryId) {
        return mutedMap.get(discoveryId);
    }

    public static void reset() {
        // Clears in place, and init stores the caller's list by reference, so that list is emptied
        // too.
        if (languages != null) languages.clear();
        iconSetting = null;
        enterDiscovery();
    }

    public static boolean isFlowDisabled(int projectId) {
        return disabledFlowMap.get(projectId);
    }

    public static void markDiscovered(LeapFlowDiscovery discovery) {
        String dId = discovery.projectParam.deploymentId;
        // Embedded deployments are skipped entirely; otherwise the id is marked pending and
        // discovered locally and persisted in LeapCoreCache.
        if (LeapCoreCache.isProjectEmbedded(dId)) return;
        pendingDiscoveries.put(discovery.id, true);
        flowDiscoveredMap.put(discovery.id, true);
        LeapCoreCache.setFlowDiscovered(discovery.id);
    }

    public static boolean shouldShowLanguageButton(IconSetting iconOptions) {
        return LeapCoreCache.shouldShowLanguageButton() && iconOptions != null && iconOptions.isShowLanguageOption();
    }

    public static void setMuted(Integer discoveryId, boolean muted) {
        // Local map first, then LeapCoreCache, so isMuted reflects the change right away.
        setMutedLocally(discoveryId, muted);
        LeapCoreCache.setMuted(discoveryId, muted);
    }

    public static boolean isPendingDiscovery(Integer flowId) {
        return pendingDiscoveries.get(flowId);
    }

    public static void init(List<LeapLanguage> langs, Map<String, String> strings) {
        DiscoveryCache.strings = strings;
        languages = langs;
        // Runs after the assignments and replaces the muted and discovered maps with
        // LeapCoreCache's current ones.
        loadFromCache();
    }

    public static void setInDiscovery(boolean inDiscovery) {
        DiscoveryCache.inDiscovery = inDiscovery;
    }

    public static boolean shouldShowStopButton(IconSetting iconSetting) {
        // The stop button shows unless icon options disable it, and even then shows when the
        // language button would.
        return !LeapCoreCache.isStopDisabledFromIconOptions() || shouldShowLanguageButton(iconSetting);
    }

    /**
     * Returns whether a flow has been marked as discovered.
     *
     * @param debugId The id of the flow to check.
     * @return {@code true} if it has been discovered, {@code false} otherwise.
     */
    public static boolean isFlowDiscovered(Integer debugId) {
        return flowDiscoveredMap.get(debugId);
    }

    public static boolean isFlowMenuCompleted(Set<String> dIds) {
        return LeapCoreCache.isFlowMenuCompleted(dIds);
    }

    public static Map<String, String> getCustomStringProperties() {
        // Outside dev mode, LeapCoreCache's own map is returned. In dev mode the dev properties
        // are laid over a new copy, so on a shared key the dev value wins.
        if (!LeapCoreCache.isDevModeEnabled()) return LeapCoreCache.customUsrStrProperties;
        Map<String, String> customProp = LeapCoreCache.getDevModeCustomProp();
        if (customProp == null || customProp.isEmpty()) return LeapCoreCache.customUsrStrProperties;

        Map<String, String> pMap = new HashMap<>(LeapCoreCache.customUsrStrProperties);
        pMap.putAll(customProp);
        return pMap;
    }

    public static void refresh() {
        // Reloads the maps before rebuilding the MIME table.
        loadFromCache();
        initMimeTypes();
    }

    private static void loadFromCache() {
        mutedMap = LeapCoreCache.getMutedMap();
        flowDiscoveredMap = LeapCoreCache.getFlowDiscoveredMap();
    }

    /**
     * Resets the cache and the stored bar heights and drag bounds.
     */
    public static void resetAll() {
        reset();
        // reset runs first, then the -1 values force the bar-height getters to measure again.
        statusBarHeight = -1;
        navigationBarHeight = -1;
        initialMaxX = -1;
        initialMaxY = -1;
    }

    public static void enterDiscovery() {
        Logger.d("Setting isInDiscovery as true");
        inDiscovery = true;
    }
}
