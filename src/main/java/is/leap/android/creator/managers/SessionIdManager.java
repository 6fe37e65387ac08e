/*
 * Keeps one session identifier across launches: getOrCreateSessionId reuses the ID stored in
 * PrefsStore or makes and stores a random UUID, and either way caches it here and hands it to
 * CreatorSettings as the session label. getSessionId only reads the cache, so it returns null
 * until getOrCreateSessionId has run.
 */
package is.leap.android.creator.managers;

import java.util.UUID;

import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.data.PrefsStore;

import kotlin.jvm.internal.Intrinsics;

public final class SessionIdManager {
    private String sessionId;

    public SessionIdManager() {
    }

    private void saveSessionId(String id) {
        CreatorSettings.INSTANCE.setSessionLabel(id);
        sessionId = id;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getOrCreateSessionId() {
        PrefsStore authPrefs = PrefsStore.Companion.getInstance();
        // Without a PrefsStore instance nothing is read or saved, so every call yields a fresh
        // UUID.
        String uniqueId = authPrefs == null ? null : authPrefs.getLeapUniqueId();
        if (uniqueId != null) {
            saveSessionId(uniqueId);
            return uniqueId;
        }

        String sessionId = Intrinsics.stringPlus(UUID.randomUUID().toString(), "");
        saveSessionId(sessionId);
        PrefsStore prefs = PrefsStore.Companion.getInstance();
        if (prefs != null) {
            prefs.setLeapUniqueId(sessionId);
        }

        return sessionId;
    }
}
