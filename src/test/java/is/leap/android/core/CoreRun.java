/*
 * Sets up what the core tests need. The constructor starts the SDK server in dev mode and mounts
 * the creator backend on it. init() must follow before any LeapCore.start, so that a UI listener
 * exists when the first config arrives. The listener is a dynamic proxy that appends each call's
 * method name to told, which tests read through contains, toldTimes and the static await.
 */
package is.leap.android.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.creator.CreatorBackendStandIn;
import standin.leap.LeapSdkServer;

/**
 * The app as the UI layer will run it: the SDK's stand-in server with the creator's backend on its
 * host (as the start runs them), the core pointed at it through the dev-mode settings, and a UI
 * listener that records what the core tells it.
 */
final class CoreRun {
    /**
     * The API key every test starts with. Tests compare it to the client-id header the server
     * receives.
     */
    static final String KEY = "YOUR_LEAP_API_KEY";

    final LeapSdkServer server;
    final CreatorBackendStandIn backend;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because the core's threads add to it while the test thread reads
     * it.
     */
    final List<String> told = Collections.synchronizedList(new ArrayList<>());
    UIContextContract.UIListener ui;

    CoreRun() throws Exception {
        server = LeapSdkServer.startForDevMode(app);
        backend = CreatorBackendStandIn.mount(server);
    }

    /** LeapCore.init and the UI layer's listener, registered before the first config load. */
    CoreRun init() {
        LeapCore.init(app);
        // The core is given a proxy implementation of ContextListener. getUIListener returns the
        // listener that tests call to act as the UI layer.
        ui = LeapCoreInternal.Injector.getUIListener((UIContextContract.ContextListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UIContextContract.ContextListener.class},
                (proxy, method, args) -> {
                    // Object's own methods, such as toString, hashCode and equals, go to the told
                    // list, so the proxy behaves as an ordinary object and is not recorded.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(told, args);
                    told.add(method.getName());
                    // Methods returning boolean answer true; all others return null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        return this;
    }

    int toldTimes(String call) {
        // told is copied before counting, because iterating a synchronized list unguarded could
        // race with the core's threads.
        return Collections.frequency(new ArrayList<>(told), call);
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Waits for the core's threads and the main looper until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, which is about ten
        // seconds, stopping as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the core holds the discovery with the id. */
    static boolean hasDiscovery(int id) {
        // A linear scan of the discoveries the core holds.
        for (LeapFlowDiscovery discovery : LeapCoreCache.flowDiscoveries) {
            if (discovery.id == id) return true;
        }
        return false;
    }
}
