/*
 * Reads and writes the API key through a PrefsStore. With dev mode on, a non-empty dev-mode key
 * wins over the stored key; a null store makes reads return null and writes do nothing.
 */
package is.leap.android.creator.managers;

import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.data.PrefsStore;

public final class ApiKeyManager {
    private final PrefsStore apiKeyStore;

    public ApiKeyManager(PrefsStore apiKeyStore) {
        this.apiKeyStore = apiKeyStore;
    }

    public final void setApiKey(String apiKey) {
        PrefsStore store = this.apiKeyStore;
        if (store != null) {
            store.setApiKey(apiKey);
        }

    }

    public final String getApiKey() {
        PrefsStore store = this.apiKeyStore;
        String apiKey = store == null ? null : store.getApiKey();
        if (!CreatorSettings.INSTANCE.isDevModeEnabled()) {
            return apiKey;
        }
        store = this.apiKeyStore;
        String devApiKey = store == null ? null : store.getDevModeApiKey();
        // An empty dev key counts as absent, so the regular key is returned.
        if (devApiKey != null && devApiKey.length() != 0) {
            return devApiKey;
        }

        return apiKey;
    }
}
