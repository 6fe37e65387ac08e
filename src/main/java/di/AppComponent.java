/*
 * Declares the injection entry points, one per screen fragment: a caller passes the fragment, and
 * the implementation fills its controller and helpers. Most methods are overloads of inject chosen
 * by the argument's static type. The intro and help screens have their own method names, so a
 * caller must use those names for them.
 */
package di;

import com.zennelio.view.fragment.ChatFragment;
import com.zennelio.view.fragment.CreatePinFragment;
import com.zennelio.view.fragment.EtradeFragment;
import com.zennelio.view.fragment.FingerprintFragment;
import com.zennelio.view.fragment.HelpFragment;
import com.zennelio.view.fragment.IntroFragment;
import com.zennelio.view.fragment.IntroSliderFragment;
import com.zennelio.view.fragment.LegalInfoFragment;
import com.zennelio.view.fragment.LoginFragment;
import com.zennelio.view.fragment.LoginPinFragment;
import com.zennelio.view.fragment.SettingsFragment;
import com.zennelio.view.fragment.TACFragment;
import com.zennelio.view.fragment.WebViewFragment;

/**
 * The app's one component: it injects each screen with its presenter and helpers.
 */
public interface AppComponent {
    void injectIntroFragment(IntroFragment fragment);

    void injectHelpFragment(HelpFragment fragment);

    void inject(IntroSliderFragment fragment);

    void inject(LegalInfoFragment fragment);

    void inject(WebViewFragment fragment);

    void inject(CreatePinFragment fragment);

    void inject(LoginPinFragment fragment);

    void inject(TACFragment fragment);

    void inject(EtradeFragment fragment);

    void inject(LoginFragment fragment);

    void inject(FingerprintFragment fragment);

    void inject(ChatFragment fragment);

    void inject(SettingsFragment fragment);
}
