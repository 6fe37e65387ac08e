/*
 * Connects the SDK's two layers. init runs from the provider at process start and sets up the UI
 * holder and the core. start then registers the UI controller and starts the core with the key.
 * Property builders hand user properties straight to the core. start depends on init having run
 * first, and it detects this by whether the UI holder is set.
 */
package is.leap.android.aui;

import android.app.Application;
import android.util.Log;

import is.leap.android.core.LeapCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's entry to the guidance SDK: start it with the API key, and push the user's properties.
 */
public class Leap {

    /**
     * Called by LeapAUIProvider at process start.
     */
    static void init(Application application) {
        // The UI holder is set up first, because start checks it to tell whether init ran.
        AssistantManager.init(application);
        LeapCore.init(application);
    }

    /**
     * Registers the UI layer before the first config load, and starts the core (which the provider
     * has initialised) with the key.
     */
    public static void start(String apiKey) {
        // A null holder means the provider never ran, so nothing starts and only a debug line is
        // written.
        if (AssistantManager.getInstance() == null) {
            Log.d("Leap:AUI:", "start(): LeapAUIProvider is not declared in the app's manifest");
            return;
        }
        // The holder stores the application context, so this cast holds whenever init was given an
        // Application.
        Application application = (Application) AssistantManager.getInstance().getContext();
        AUIController.register(application);
        LeapCore.start(apiKey);
    }

    public static PropertyBuilder withPropertyBuilder() {
        return new PropertyBuilder();
    }

    /**
     * Collects the user's properties; flush hands them to the core, which fetches the config again
     * when they changed.
     */
    public static class PropertyBuilder {
        /**
         * Adding a key again replaces its earlier value. The builder keeps its map after flush, so
         * a later flush sends the earlier properties again along with any new ones.
         */
        private final Map<String, Object> properties = new HashMap<>();

        public PropertyBuilder addProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public void flush() {
            LeapCore.flush(properties);
        }
    }
}
