/*
 * An immutable record of one log entry: every field is set in the constructor and only read
 * through getters. LogUtils stores every field except the session id as one line in the session's
 * file, leaving out null strings, and rebuilds entries with the session id taken from the session
 * list.
 */
package is.leap.android.logging.model;

/**
 * One recorded log line of a log session, as the creator's live log viewer shows it.
 */
public class WfxLogEntry {
    private final String sessionId;
    private final String type;
    private final String subType;
    private final String sdk;
    private final String title;
    private final String subTitle;
    private final String message;
    private final String extras;
    /**
     * Every stored line must have it: a line without it ends the reading of its session's file.
     */
    private final long timestamp;

    public WfxLogEntry(String sessionId, String type, String subType, String sdk, String title, String subTitle,
                       String message, String extras, long timestamp) {
        this.sessionId = sessionId;
        this.type = type;
        this.subType = subType;
        this.sdk = sdk;
        this.title = title;
        this.subTitle = subTitle;
        this.message = message;
        this.extras = extras;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getSdk() {
        return sdk;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getExtras() {
        return extras;
    }

    /** Milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }
}
