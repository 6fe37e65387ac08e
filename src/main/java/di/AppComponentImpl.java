/*
 * Builds each screen's collaborators from a few shared provider fields and gives them to the
 * fragment through that fragment's static injector. The context provider always returns the
 * application context passed to the constructor. The other fields are factory providers, and the
 * factories are handed these providers rather than finished objects. Every inject method calls
 * get() when it runs, so injecting a fragment again gives it new controllers, not the ones it had
 * before.
 */
package di;

import android.content.Context;

import com.zennelio.view.fragment.ChatFragment;
import com.zennelio.view.fragment.ChatFragmentInjector;
import com.zennelio.view.fragment.CreatePinFragment;
import com.zennelio.view.fragment.CreatePinFragmentInjector;
import com.zennelio.view.fragment.EtradeFragment;
import com.zennelio.view.fragment.EtradeFragmentInjector;
import com.zennelio.view.fragment.FingerprintFragment;
import com.zennelio.view.fragment.FingerprintFragmentInjector;
import com.zennelio.view.fragment.HelpFragment;
import com.zennelio.view.fragment.HelpFragmentInjector;
import com.zennelio.view.fragment.IntroFragment;
import com.zennelio.view.fragment.IntroFragmentInjector;
import com.zennelio.view.fragment.IntroSliderFragment;
import com.zennelio.view.fragment.IntroSliderFragmentInjector;
import com.zennelio.view.fragment.LegalInfoFragment;
import com.zennelio.view.fragment.LegalInfoFragmentInjector;
import com.zennelio.view.fragment.LoginFragment;
import com.zennelio.view.fragment.LoginFragmentInjector;
import com.zennelio.view.fragment.LoginPinFragment;
import com.zennelio.view.fragment.LoginPinFragmentInjector;
import com.zennelio.view.fragment.SettingsFragment;
import com.zennelio.view.fragment.SettingsFragmentInjector;
import com.zennelio.view.fragment.TACFragment;
import com.zennelio.view.fragment.TACFragmentInjector;
import com.zennelio.view.fragment.WebViewFragment;
import com.zennelio.view.fragment.WebViewFragmentInjector;

import javax.inject.Provider;

import app.core.ChannelHelperFactory;
import app.core.Crypto;
import app.core.CryptoHelperFactory;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.KeyStoreManagerFactory;
import app.core.LoggerProvider;
import app.core.UserPrefsFactory;
import app.core.UserSession;
import app.login.AlternateLoginPresenterFactory;
import app.login.AuthTokenLoader;
import app.login.AuthenticatorFactory;
import app.login.BiometricLoginPresenterFactory;
import app.login.BlackCheck;
import app.login.CallSupportFactory;
import app.login.PresenterFactory;
import app.login.SessionHelperFactory;
import app.login.ShopHelperFactory;
import app.login.SignInPresenterFactory;
import app.login.SliderUploader;
import app.login.StatusCheckerFactory;
import app.login.WebViewDownloaderFactory;
import data.PrefsBuilder;
import fingerprint.FingerprintHelper;
import model.AnalyticsTracker;

/**
 * The AppComponent, written by hand over the Dagger-shaped factories and injectors: each get()
 * builds a new instance, as the factories do.
 */
public final class AppComponentImpl implements AppComponent {
    private final Provider<Context> context;
    /**
     * Declared above encryptedPrefs because field initializers run in textual order, and the prefs
     * factory is built around this provider.
     */
    private final Provider<ErrorHandler> errorHandler = LoggerProvider.getInstance();
    private final Provider<UserSession> session;
    /**
     * Receives the error-handler provider itself, so a handler is obtained whenever the prefs
     * factory asks for one.
     */
    private final Provider<EncryptedPrefs> encryptedPrefs = CryptoHelperFactory.create(errorHandler);
    private final Provider<Crypto> crypto;

    public AppComponentImpl(Context applicationContext) {
        // Assigned first: crypto's factory below takes this provider, and a final field cannot be
        // read before it is assigned.
        context = () -> applicationContext;
        // The supplier makes a new PrefsBuilder on each call. All of them open the same private
        // file, so every session the factory builds sees the same stored values.
        session = UserPrefsFactory.create(() -> new PrefsBuilder(applicationContext));
        crypto = KeyStoreManagerFactory.create(context, errorHandler);
    }

    @Override
    public void injectIntroFragment(IntroFragment fragment) {
        // The controller is built now from the shared providers and is used only by this fragment
        // instance.
        IntroFragmentInjector.setController(fragment,
                StatusCheckerFactory.create(session, context, errorHandler).get());
    }

    @Override
    public void injectHelpFragment(HelpFragment fragment) {
        HelpFragmentInjector.setErrorTracker(fragment, errorHandler.get());
        HelpFragmentInjector.setController(fragment, CallSupportFactory.create(session, context).get());
    }

    @Override
    public void inject(IntroSliderFragment fragment) {
        // Gets the current session and prefs objects, not providers, so the uploader keeps the
        // instances it was given here.
        IntroSliderFragmentInjector.setController(fragment, new SliderUploader(session.get(), encryptedPrefs.get()));
    }

    @Override
    public void inject(LegalInfoFragment fragment) {
        LegalInfoFragmentInjector.setErrorTracker(fragment, errorHandler.get());
        // The channel helper factory is wrapped by the presenter factory, and get() here yields
        // the finished presenter.
        LegalInfoFragmentInjector.setController(fragment,
                PresenterFactory.of(ChannelHelperFactory.create(errorHandler)).get());
    }

    @Override
    public void inject(WebViewFragment fragment) {
        // The downloader works for the activity that shows the dialog.
        WebViewFragmentInjector.setController(fragment,
                WebViewDownloaderFactory.create(fragment::requireActivity, context, errorHandler).get());
        // Set after the controller, but both are set before this method returns.
        WebViewFragmentInjector.setErrorTracker(fragment, errorHandler.get());
    }

    @Override
    public void inject(CreatePinFragment fragment) {
        // Both PIN screens get presenters built from the same session, crypto, prefs and error
        // providers, so keys and stored values are reached through the same factories.
        CreatePinFragmentInjector.setController(fragment,
                BiometricLoginPresenterFactory.create(session, context, crypto, encryptedPrefs, errorHandler).get());
    }

    @Override
    public void inject(LoginPinFragment fragment) {
        // A new tracker over the application context on every injection.
        LoginPinFragmentInjector.setAnalytics(fragment, new AnalyticsTracker(context.get()));
        LoginPinFragmentInjector.setController(fragment,
                AlternateLoginPresenterFactory.create(session, context, crypto, encryptedPrefs, errorHandler).get());
    }

    @Override
    public void inject(TACFragment fragment) {
        // Like the slider, the loader receives concrete session and prefs objects taken at
        // injection time.
        TACFragmentInjector.setLoader(fragment, new AuthTokenLoader(session.get(), encryptedPrefs.get()));
    }

    @Override
    public void inject(EtradeFragment fragment) {
        EtradeFragmentInjector.setErrorTracker(fragment, errorHandler.get());
        EtradeFragmentInjector.setController(fragment,
                SessionHelperFactory.create(session, context, encryptedPrefs, errorHandler).get());
    }

    @Override
    public void inject(LoginFragment fragment) {
        LoginFragmentInjector.setController(fragment, SignInPresenterFactory.create(session, encryptedPrefs).get());
    }

    @Override
    public void inject(FingerprintFragment fragment) {
        // The supplier builds a FingerprintHelper over the application context each time the
        // authenticator factory calls it.
        FingerprintFragmentInjector.setController(fragment,
                AuthenticatorFactory.create(session, () -> new FingerprintHelper(context.get())).get());
    }

    @Override
    public void inject(ChatFragment fragment) {
        // Takes the same session and prefs pair as the slider and terms screens.
        ChatFragmentInjector.setNavigator(fragment, new BlackCheck(session.get(), encryptedPrefs.get()));
    }

    @Override
    public void inject(SettingsFragment fragment) {
        // The tracker is supplied lazily, so one is created only when the factory asks for it.
        SettingsFragmentInjector.setPresenter(fragment,
                ShopHelperFactory.create(session, context, encryptedPrefs, () -> new AnalyticsTracker(context.get())).get());
    }
}
