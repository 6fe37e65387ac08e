/*
 * Reads tagged events from a JSON object whose "events" value is an array of arrays of event
 * objects, keeping them as a list of groups, plus an "action" string. fromJson returns null for a
 * null object or a missing or empty events array, and otherwise delegates the nested arrays to
 * parseEvents.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model class for Tagged Events.
 */
public class TaggedEvents {

    public static TaggedEvents fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        JSONArray eventsJa = json.optJSONArray("events");
        if (eventsJa == null || eventsJa.length() == 0) {
            return null;
        }

        List<List<TaggedEvent>> events = parseEvents(eventsJa);
        // optString gives an empty string when "action" is absent.
        String action = json.optString("action");
        return new TaggedEvents(events, action);
    }

    /**
     * Each inner array becomes one group in input order. Entries that are not arrays are skipped,
     * and non-object items inside a group are dropped, so [[{...},5],"x",[]] yields two groups:
     * one with a single event and one empty.
     */
    private static List<List<TaggedEvent>> parseEvents(JSONArray eventsJa) {
        List<List<TaggedEvent>> list = new ArrayList<>();
        for (int i = 0; i < eventsJa.length(); i++) {
            List<TaggedEvent> teList = new ArrayList<>();
            JSONArray jaJa = eventsJa.optJSONArray(i);
            if (jaJa == null) {
                continue;
            }

            for (int j = 0; j < jaJa.length(); j++) {
                JSONObject jo = jaJa.optJSONObject(j);
                if (jo == null) {
                    continue;
                }
                teList.add(TaggedEvent.fromJson(jo));
            }
            list.add(teList);
        }
        return list;
    }

    public TaggedEvents(List<List<TaggedEvent>> events, String action) {
    }


}
