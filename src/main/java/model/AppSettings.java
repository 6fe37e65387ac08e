package model;

import com.google.gson.JsonArray;

/**
 * The app config: four storefront paths (each starts with "/"; the welcome path holds a query)
 * and the notification settings.
 */
public class AppSettings {
    private String welcomeUrl;
    private String forgotPasswordUrl;
    private String termsConditionsUrl;
    private String privacyUrl;
    private Boolean notificationEnabled;
    private JsonArray notificationSetting;

    public String getWelcomeUrl() {
        return welcomeUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getTermsConditionsUrl() {
        return termsConditionsUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public Boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public JsonArray getNotificationSetting() {
        return notificationSetting;
    }
}
