package is.leap.android.core.data;

import aa.h_2;
import aa.i_2;

import is.leap.android.LeapSharedPref;

import oa.m_2;

/**
 * Resolves the API key to use; a dev-mode key overrides the stored key only when dev mode is
 * allowed and enabled.
 */
public final class ApiKeyStore {

    // Evaluated once, on first use.
    private final h_2 devModeCheck;
    private final LeapSharedPref sharedPref;

    public final String getApiKey() {
        // A null sharedPref yields a null key rather than an exception.
        String apiKey = sharedPref == null ? null : sharedPref.getLeapApiKey();

        if (!isDevModeAllowed()) return apiKey;

        if (!LeapCoreCache.isDevModeEnabled()) return apiKey;

        String devApiKey = (sharedPref == null) ? null : sharedPref.getDevModeApiKey();

        // An empty dev key counts as absent, so it falls back to the stored key.
        boolean hasDevApiKey = devApiKey != null && devApiKey.length() != 0;
        return hasDevApiKey ? devApiKey : apiKey;
    }

    public final void setApiKey(String apiKey) {
        // Checks apiKey before anything is stored.
        m_2.f(apiKey, "apiKey");
        if (sharedPref != null) sharedPref.setAPIKey(apiKey);
    }

    public ApiKeyStore(LeapSharedPref sharedPref) {
        this.sharedPref = sharedPref;
        this.devModeCheck = i_2.b(DevModeCheck.instance);
    }

    private boolean isDevModeAllowed() {
        return (Boolean) devModeCheck.getValue();
    }
}
