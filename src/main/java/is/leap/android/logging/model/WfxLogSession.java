/*
 * An immutable session record that LogUtils.insertLogSessionInfo turns into one sessions.json
 * object; pausedAt and endedAt are boxed so that null can mean unset, and null values are left out
 * of the stored object.
 */
package is.leap.android.logging.model;

/**
 * One recording session: when it started, when it was last paused and ended (null until known),
 * and the SDK and app versions that recorded it.
 */
public class WfxLogSession {
    public final String sessionId;
    public final long startedAt;
    public final Long pausedAt;
    public final Long endedAt;
    public final String sdkVersion;
    public final String appVersion;

    public WfxLogSession(String sessionId, long startedAt, Long pausedAt, Long endedAt, String sdkVersion, String appVersion) {
        this.sessionId = sessionId;
        this.startedAt = startedAt;
        this.pausedAt = pausedAt;
        this.endedAt = endedAt;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
    }
}
