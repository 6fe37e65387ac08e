package is.leap.android.aui;

import is.leap.android.core.LeapCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's entry to the guidance SDK: starts it with the API key and flushes custom properties
 * to the core.
 */
public class Leap {

    public static void start(String apiKey) {
        LeapCore.start(apiKey);
    }

    public static Builder withPropertyBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> properties = new HashMap<>();

        public Builder addProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public void flush() {
            LeapCore.flush(properties);
        }
    }
}
