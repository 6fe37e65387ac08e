/*
 * Holds shared static start-up flags and a completion hook. initialize calls the given callback's
 * onInitComplete on the calling thread and does nothing when the callback is null.
 */
package is.leap.android.creator;

import android.content.Context;
import android.os.Handler;

public class SdkInitializer {

    public static boolean enabled;
    public static boolean initialized;
    public static String apiKeyValue;
    public static boolean started;
    public static String pendingApiKey;
    public static String alfredBaseUrl;

    public static void initialize(Context context, Handler handler, InitCallback callback) {
        if (callback != null) {
            callback.onInitComplete();
        }
    }

    /**
     * Implemented by CreatorSdk, whose onInitComplete starts the creator manager.
     */
    public interface InitCallback {
        void onInitComplete();
    }
}
