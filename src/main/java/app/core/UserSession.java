/*
 * Typed getters and setters over a Prefs store for session state: login and PIN flags, preferred
 * auth mode, credential, tokens, expiry, config URLs and feature flags. Each setter writes one key
 * through edit() and apply(). Each getter reads its key back with its own default, so a key that
 * was never written yields that default. Several instances built on the same store see the same
 * values, because all state lives in the store and none in fields.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import config.SessionKeys;
import data.PrefsBuilder;
import com.google.gson.JsonArray;
import storage.Prefs;

public class UserSession {
    Prefs prefs;

    public void setForgotPasswordUrl(String url) {
        // The four URL setters store the value appended to one fixed site prefix, so callers pass
        // only the path part and the getters return the full joined string.
        prefs.edit().putString("forgot_password_url", "https://www.shop.example/" + url).apply();
    }
    public void setPrivacyUrl(String url) {
        prefs.edit().putString("privacy_url", "https://www.shop.example/" + url).apply();
    }
    public void setTermsConditionsUrl(String url) {
        prefs.edit().putString("terms_conditions_url", "https://www.shop.example/" + url).apply();
    }
    public void setWelcomeUrl(String url) {
        prefs.edit().putString("welcome_url", "https://www.shop.example/" + url).apply();
    }
    public void setDeviceToken(String token) {
        prefs.edit().putString("key_device_token", token).apply();
    }
    public void setUser(String email) {
        prefs.edit().putString("key_user", email).apply();
    }
    public void setCredential(String s) {
        prefs.edit().putString(SessionKeys.CREDENTIAL, s).apply();
    }
    public void setVersionCodeNew(int v) {
        prefs.edit().putInt("version_code_new", v).apply();
    }
    public void setExpireTime(Integer time) {
        // The argument is added directly to the current epoch milliseconds and stored as a decimal
        // string. For example, at clock 1,000,000 with time 3,600,000 the stored value is
        // "4600000", and hasValidToken stays true until the clock passes it. A null argument
        // throws on unboxing.
        long realTime = (System.currentTimeMillis() + (time)  );
        prefs.edit().putString("key_expire_time", String.valueOf(realTime)).apply();
        Log.v("expire_in", "Time : " + realTime);
    }

    public boolean isPinEnabled() {
        return prefs.getBoolean("user_haspin", false);
    }
    public boolean isLoggedIn() {
        return prefs.getBoolean("user_loggedin", false);
    }
    public void clearSession() {
        // Removes only the credential, the login flag, the PIN flag and the preferred auth. User,
        // tokens, expiry, URLs and feature flags survive this call, and getPreferredAuth falls
        // back to 1 afterwards.
        prefs.edit()
                .remove(SessionKeys.CREDENTIAL)
                .remove("user_loggedin")
                .remove("user_haspin")
                .remove("user_prefered_auth")
                .apply();
    }

    public String getAuthToken() {
        return prefs.getString("auth_token", null);
    }
    public boolean isChatBotEnabled() {
        return prefs.getBoolean("chat_bot", false);
    }
    public String getDeviceToken() {
        // Defaults to an empty string instead of null, unlike most getters here.
        String token = prefs.getString("key_device_token","");
        return token;
    }
    public String getExpireTime() {
        return prefs.getString("key_expire_time", null);
    }
    public String getForgotPasswordUrl() {
        return prefs.getString("forgot_password_url", null);
    }
    public boolean isNewLoginFlow() {
        return prefs.getBoolean("new_login_flow", false);
    }
    public Boolean isNotificationEnabled() {
        // Defaults to true, so notifications count as enabled until they are turned off. Its key
        // differs by one letter from the key of the settings string read below.
        return prefs.getBoolean("pref_notification_enabled", true);
    }
    public String getNotificationSetting() {
        return prefs.getString("pref_notification_enable", null);
    }
    public String getPrivacyUrl() {
        return prefs.getString("privacy_url", null);
    }
    public String getTermsConditionsUrl() {
        return prefs.getString("terms_conditions_url", null);
    }
    public String getUser() {
        return prefs.getString("key_user",null);
    }
    public int getPreferredAuth() {
        // Defaults to 1 when no mode is stored, including after clearSession.
        return prefs.getInt("user_prefered_auth", 1);
    }
    public String getCredential() {
        return prefs.getString(SessionKeys.CREDENTIAL, null);
    }
    public Integer getVersionCodeNew() {
        // Reads 0 when no version code has been stored.
        return prefs.getInt("version_code_new", 0);
    }
    public String getWelcomeUrl() {
        return prefs.getString("welcome_url", null);
    }
    public boolean isAlreadyInstalled() {
        return prefs.getBoolean("user_isAlreadyInstalled", Boolean.FALSE);
    }
    public void setNotificationEnabled(Boolean enabled) {
        prefs.edit().putBoolean("pref_notification_enabled", enabled).apply();
    }
    /**
     * Stored via toString(), so getNotificationSetting returns that string, not a JsonArray.
     */
    public void setNotificationSetting(JsonArray setting) {
        prefs.edit().putString("pref_notification_enable", setting.toString()).apply();
    }

    public void setAuthToken(String authToken) {
        prefs.edit().putString("auth_token", authToken).apply();
    }

    public void setRefreshToken(String refreshToken) {
        prefs.edit().putString("refresh_token", refreshToken).apply();
    }

    /**
     * True until the stored expiry (epoch milliseconds, see setExpireTime) has passed; none stored
     * counts as expired.
     */
    public boolean hasValidToken() {
        String expireTime = getExpireTime();
        // Long.parseLong throws NumberFormatException if the stored string is not a decimal
        // number; the value written by setExpireTime always parses.
        return expireTime != null && Long.parseLong(expireTime) >= System.currentTimeMillis();
    }

    public boolean isMigrated() {
        return prefs.getBoolean("user_migrated", false);
    }

    public void setMigrated(boolean migrated) {
        prefs.edit().putBoolean("user_migrated", migrated).apply();
    }

    /**
     * True once the config URLs have been stored.
     */
    public boolean hasSettings() {
        return getWelcomeUrl() != null;
    }

    /**
     * True while a PIN is stored (the credential that clearSession removes).
     */
    public boolean hasCredentials() {
        return getCredential() != null;
    }

    public void setNewLoginFlow(Boolean enabled) {
        prefs.edit().putBoolean("new_login_flow", enabled).apply();
    }

    public void setChatBotEnabled(Boolean enabled) {
        prefs.edit().putBoolean("chat_bot", enabled).apply();
    }

    public void setPinEnabled(boolean b) {
        prefs.edit().putBoolean("user_haspin", b).apply();
    }

    public void setAlreadyInstalled(boolean b) {
        prefs.edit().putBoolean("user_isAlreadyInstalled", b).apply();
    }
    public void setLoggedIn(boolean b) {
        prefs.edit().putBoolean("user_loggedin", b).apply();
    }
    public void setPreferredAuth(int mode) {
        prefs.edit().putInt("user_prefered_auth", mode).apply();
    }

    public UserSession(PrefsBuilder b) {
        // Both constructors load the store once. The Context constructor builds its own
        // PrefsBuilder instead of taking an injected one.
        prefs = b.build();
    }

    public UserSession(Context c) {
        prefs = new PrefsBuilder(c).build();
    }
}
