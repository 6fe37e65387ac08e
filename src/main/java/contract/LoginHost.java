/*
 * Declares what the shop screen offers its controller and dialogs, on top of the inherited
 * listener.LoginHost. That covers loading and error display, and opening files, mail, URLs and the
 * dialler. It also covers the slider, login, PIN and fingerprint setup, the terms, and navigation
 * and toolbar state.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.net.MailTo;

import java.io.File;

import model.Credentials;
import model.SliderResponse;

/**
 * The shop screen, as EtradeController and the dialogs it hosts drive it.
 */
public interface LoginHost extends listener.LoginHost {
    Context getContext();

    void setLoading(boolean loading);

    void showError(int errorCode);

    void openFile(File file);

    void openLogin(Credentials user, String url);

    void startEmail(MailTo mailTo);

    void startUrl(String url);

    void showSlider(SliderResponse sliders);

    void setBannerText(String text);

    void showRegisterPrompt();

    void showPinSetup();

    void showFingerprintSetup();

    void finishFlow();

    void finishLogout();

    void hideContent();

    void hideBanner();

    void resetPin();

    void showLoading();

    void requestReview();

    /**
     * Gives callers the host as an Activity, alongside the plain Context from getContext.
     */
    Activity getHostActivity();

    void showTerms(boolean isRepresentative);

    void setOnMyBusinessPage(boolean pageMyBusiness);

    void setNavigationVisible(boolean visible);

    void goToLogin();

    void loadUrl(String url);

    void selectTab(String type);

    void onToolbarState(boolean showToolbar, String url);

    void dial(String tel);

    boolean hasPendingNotification();
}
