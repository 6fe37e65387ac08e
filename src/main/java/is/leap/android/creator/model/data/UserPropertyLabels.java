/*
 * Maps built-in user property keys to readable labels, used for UserProperty's default display
 * name.
 */
package is.leap.android.creator.model.data;

public final class UserPropertyLabels {

    /**
     * Forwards to the switch below; matching is exact and case-sensitive, so "devicelanguage"
     * comes back unchanged, and a null key throws NullPointerException from the string switch.
     */
    public static final String labelFor(String key) {
        return mapLabel(key);
    }

    // Known property keys get a readable label; any other key is returned unchanged.
    private static final String mapLabel(String key) {
        switch (key) {
            case "totalTimeSpentOnAppInSession":
                return "Total usage duration";
            case "deviceLanguage":
                return "Device Language";
            case "sessionCount":
                return "Session count";
            case "timeElapsedSinceLastSession":
                return "Last Session";
            case "deviceLanguageCode":
                return "Device Language Code";
            case "firstInstall":
                return "First Install";
            case "lastUpdate":
                return "Last Update";
            case "timeElapsedSinceFirstSession":
                return "First Session";
            default:
                return key;
        }
    }
}
