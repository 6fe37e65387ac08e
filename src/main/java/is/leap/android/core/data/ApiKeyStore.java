/*
 * Chooses the API key to send, reading from shared preferences. The stored key is returned unless
 * dev mode is both allowed and enabled. Dev mode is allowed by a lazy check that is evaluated
 * once. Enabled is read from LeapCoreCache on every call. Even then, a non-empty dev-mode key is
 * needed to replace the stored key.
 */
package is.leap.android.core.data;

import kotlin.Lazy;
import kotlin.LazyKt;

import is.leap.android.LeapSharedPref;

import kotlin.jvm.internal.Intrinsics;

public final class ApiKeyStore {

    // Evaluated once, on first use.
    private final Lazy<Object> devModeCheck;
    private final LeapSharedPref sharedPref;

    public final String getApiKey() {
        // With no shared preferences every path returns null.
        String apiKey = sharedPref == null ? null : sharedPref.getLeapApiKey();

        if (!isDevModeAllowed()) return apiKey;

        if (!LeapCoreCache.isDevModeEnabled()) return apiKey;

        String devApiKey = (sharedPref == null) ? null : sharedPref.getDevModeApiKey();

        // A zero-length dev key counts as unset and falls back to the stored key.
        boolean hasDevApiKey = devApiKey != null && devApiKey.length() != 0;
        return hasDevApiKey ? devApiKey : apiKey;
    }

    public final void setApiKey(String apiKey) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        if (sharedPref != null) sharedPref.setAPIKey(apiKey);
    }

    public ApiKeyStore(LeapSharedPref sharedPref) {
        this.sharedPref = sharedPref;
        this.devModeCheck = LazyKt.lazy(DevModeCheck.instance);
    }

    private boolean isDevModeAllowed() {
        return (Boolean) devModeCheck.getValue();
    }
}
