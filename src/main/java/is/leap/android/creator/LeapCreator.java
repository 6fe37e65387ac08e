/*
 * Static entry point that owns at most one CreatorSdk. init creates it on the first call and
 * forwards to initialize, and disable, start and updateWebViewScale return without effect until
 * then.
 */
package is.leap.android.creator;

import android.app.Application;
import android.util.Log;

public final class LeapCreator {

    private static CreatorSdk sdk;

    private static boolean isSDKNotInitialised() {
        return sdk == null;
    }

    public static void disable() {

        if (isSDKNotInitialised()) return;
        sdk.disableSdk();
    }

    private static boolean isInValidInit() {
        return false;
    }

    public static void init(Application application) {
        if (isInValidInit()) return;
        if (isSDKNotInitialised()) {
            // Created only once. Later init calls reuse the same instance and only repeat
            // initialize.
            sdk = new CreatorSdk(application);
        }
        sdk.initialize(application);

    }

    public static void start(String publishableKey) {
        if (isSDKNotInitialised()) return;
        if (isInvalidAPIKey(publishableKey)) return;
        sdk.startWithApiKey(publishableKey);
    }

    private static boolean isInvalidAPIKey(String publishableKey) {
        // A null or empty key is logged, shown as a toast when the SDK exists, and stops start
        // before startWithApiKey is called.
        if (publishableKey == null || publishableKey.isEmpty()) {
            Log.d("Leap:Creator:", "INVALID API Key. API Key cannot be empty or null");
            if (null != sdk) {
                sdk.showToastOnMainThread("Invalid API Key integrated. Please check!");
            }
            return true;
        }
        return false;
    }

    public static void updateWebViewScale(float scale) {
        if (isSDKNotInitialised()) return;
        sdk.updateWebViewScale2(scale);
    }
}
