package model;

/**
 * The service status: blocked while under maintenance, the minimum version code, and the
 * switches for analytics and the two app flags.
 */
public class BlackStatus {
    private Boolean blocked;
    private String title;
    private String message;
    private String version;
    private boolean analyticsEnabled;
    private Boolean cookies;
    private Boolean dataLayer;

    public Boolean isBlocked() {
        return blocked;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public Boolean getCookies() {
        return cookies;
    }

    public Boolean getDataLayer() {
        return dataLayer;
    }
}
