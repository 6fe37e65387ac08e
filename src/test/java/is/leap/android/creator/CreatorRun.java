/*
 * Each test builds a CreatorRun before anything else. The constructor resets the creator's static
 * state and starts the backend. It writes the backend's address into the creator's dev-mode
 * preference and creates the provider and a resumed HostActivity, in that order. startAndPair can
 * then be called. The other methods are for checking the results. await and idleFor drive the
 * Robolectric main looper, which does not run on its own. lastBroadcast and windows read what the
 * shadows recorded, and find searches the creator's windows depth-first. finish stops only the
 * backend, and the next constructor clears what the creator left behind.
 */
package is.leap.android.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import is.leap.android.core.LeapCore;
import is.leap.android.core.util.MatchingApiKeySender;
import is.leap.android.creator.data.PrefsStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.creator.CreatorBackendStandIn;

/**
 * Starts the creator the way the app does (its provider at process start, LeapCreator.start with
 * the app's key, the core's key-match broadcast) against the creator backend's stand-in, over a
 * resumed host screen. The creator keeps process-wide singletons, which a new process would not
 * have: they are cleared first.
 */
final class CreatorRun {
    /**
     * Tests compare the key echoed in the AUI broadcast and in the beacons against this value.
     */
    static final String APP_KEY = "YOUR_LEAP_API_KEY";

    final CreatorBackendStandIn backend;
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<HostActivity> screen;
    final HostActivity activity;

    CreatorRun(boolean overlayAllowed) throws Exception {
        // These resets must run before the provider is created, so that the creator starts from
        // the state a new process would have. A renamed field makes getDeclaredField throw
        // NoSuchFieldException, and then every test fails here.
        clearStatic(LeapCreator.class, "sdk", null);
        clearStatic(CreatorSdk.class, "instance", null);
        clearStatic(CreatorSdk.class, "initialized", false);
        PrefsStore.setInstance(null);
        backend = CreatorBackendStandIn.start();
        // The preference is committed synchronously before the provider is created and start is
        // called. This way whatever reads it at start finds this backend's address.
        app.getSharedPreferences("leap_dev_mode_shared_pref", 0).edit()
                .putString("dev_mode_base_url", backend.baseUrl()).commit();
        // With false, pairing shows the overlay permission dialog instead of the icon.
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        ProviderInfo info = new ProviderInfo();
        info.name = LeapCreatorProvider.class.getName();
        // The authority is the package name plus the provider's name, so it follows whatever
        // package the test app has.
        info.authority = app.getPackageName() + ".LeapCreatorProvider";
        Robolectric.buildContentProvider(LeapCreatorProvider.class).create(info);
        // setup() takes the activity through create, start, resume and visible, so the creator
        // starts over a resumed screen.
        screen = Robolectric.buildActivity(HostActivity.class).setup();
        activity = screen.get();
    }

    /** LeapCreator.start, then the core's answer when the key matches its own. */
    void startAndPair(String key) {
        LeapCreator.start(key);
        // The core is initialised before the broadcast, and the broadcast stands for the core's
        // reply that the key matches. idle() then delivers the queued broadcasts and posted work.
        LeapCore.init(app);
        MatchingApiKeySender.sendMatchingApiKeyBroadcast("session-1");
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; the creator's threads work meanwhile. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The loop polls at most 1000 times with a 10 ms sleep, about ten seconds. The sleep gives
        // the creator's own threads time while the main looper is held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks that a background thread posted just before the final
        // check.
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The last broadcast the app sent with the action. */
    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The list is scanned from the end, so the latest matching broadcast wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no " + action);
    }

    /** The windows the creator has open over the app. */
    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** The first view of the type in the creator's windows, or null. */
    <T extends View> T find(Class<T> type) {
        for (View window : windows()) {
            T view = find(window, type);
            if (view != null) return view;
        }
        return null;
    }

    /**
     * The search is depth-first and pre-order. The view itself is tested before its children, and
     * the first match in child order is returned.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    void finish() {
        backend.stop();
    }

    /**
     * This sets a static field by reflection. The null or false passed in gives a field the value
     * it has before the creator first runs.
     */
    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
