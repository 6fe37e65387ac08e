package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
    public String type;
    public String delay;
    public Map<String, String> event;

    /**
     * Method for converting  a delayed trigger value into long value.
     * @return delay, or -1 if it is not a number.
     */
    public long getDelayMillis() {

        // A null, empty or non-numeric delay gives -1, so callers must check for it before
        // scheduling.
        long v = -1;
        try {
            v = Long.parseLong(delay);
        } catch (NumberFormatException e) {

        }
        return v;
    }

    /**
     * Method for generating Trigger object.
     *
     * @param triggerJo JSONObject containing trigger params.
     * @return Trigger object, or null if triggerJo is null.
     * @throws JSONException if an event trigger has no event object.
     */
    public static Trigger fromJson(JSONObject triggerJo) throws JSONException {
        if (triggerJo == null) {
            return null;
        }
        String triggerType = triggerJo.optString("type");
        String triggerDelay = null;
        Map<String, String> event = null;
        // An empty delay string is stored as null, and a delay is read only for "delay" triggers.
        if (triggerType.equals("delay")) {
            triggerDelay = triggerJo.optString("delay");
            if (triggerDelay.isEmpty()){
                triggerDelay = null;
            }
        }
        if (triggerType.equals("event")) {
            // getJSONObject throws when "event" is absent, so the null check below never triggers.
            // An empty object gives a null event map.
            JSONObject eventJo = triggerJo.getJSONObject("event");
            if (eventJo == null || eventJo.length() == 0) {
                return new Trigger(triggerType, triggerDelay, null);
            }
            event = JsonUtils.toStringMap(eventJo);
        }
        return new Trigger(triggerType, triggerDelay, event);
    }

    /**
     * Constructor.
     *
     * @param type  Trigger type.
     * @param delay Delay.
     * @param event map of event.
     */
    public Trigger(String type, String delay, Map<String, String> event) {
        this.type = type;
        this.delay = delay;
        this.event = event;
    }

    public boolean isDelay() {
        return "delay".equals(this.type);
    }

    /**
     * Both checks read the "value" entry of the event map and return false when there is no map.
     */
    public boolean isOptIn() {
        if (this.event == null || this.event.isEmpty()) {
            return false;
        }
        return "optIn".equals(this.event.get("value"));
    }


    public boolean isShowAui() {
        if (this.event == null || this.event.isEmpty()) {
            return false;
        }
        return "showAUI".equals(this.event.get("value"));
    }

    /**
     * Only "delay" and "instant" count. Event triggers return false.
     */
    public boolean isDelayOrInstant() {
        return "delay".equals(this.type) || "instant".equals(this.type);
    }
}
