/*
 * Builds a WfxLogEntry from a fixed session id, type and sdk, plus an optional subtype, title and
 * message; subTitle and extras are always null. Each build call makes a new entry stamped with the
 * current time, so one builder can produce several entries.
 */
package is.leap.android.logging.model;

public class WfxLogEntryBuilder {
    private final String sessionId;
    private final String type;
    private final String sdk;
    private String subType;
    private String title;
    private String message;

    public WfxLogEntryBuilder(String sessionId, String type, String sdk) {
        this.sessionId = sessionId;
        this.type = type;
        this.sdk = sdk;
    }

    public WfxLogEntryBuilder setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public WfxLogEntryBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public WfxLogEntryBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /** Stamps the entry with the current time. */
    public WfxLogEntry build() {
        return new WfxLogEntry(sessionId, type, subType, sdk, title, null, message, null, System.currentTimeMillis());
    }
}
