package contract;

import android.content.Context;
import android.net.MailTo;

import java.io.File;

import model.Credentials;
import model.SliderResponse;

/**
 * The shop screen, as EtradeController drives it.
 */
public interface LoginHost {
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

    void showPinScreen(String pin);

    void openMainScreen();

    void finishFlow();

    void finishLogout();

    void hideContent();

    void hideBanner();

    void resetPin();
}
