/*
 * Persists per-user engagement state in one preference store: integer counters keyed by a prefix
 * plus an id, boolean flag collections held as JSON object strings, a string set of disabled
 * projects, and language and timestamp strings. Each setter reads the current value through a
 * getter on the same key and returns when nothing would change. Otherwise it writes the value and
 * calls clearAll, which stamps last_updated_at and copies the whole store into the second
 * PreferenceStorage. removeEntry, commit, reset and putAll write without making that copy.
 */
package is.leap.android.core.data.repository;

import android.util.SparseBooleanArray;

import com.newrelic.agent.android.instrumentation.Instrumented;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.repository.preferences.PreferenceStorage;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class UserStateRepositoryImpl implements ConfigStore {

    /**
     * Receives a full copy of preferences on each clearAll; no method here reads from it.
     */
    private final PreferenceStorage profileDumper;
    /**
     * Backing store that every getter reads and every setter writes.
     */
    private final PreferenceStorage preferences;

    public UserStateRepositoryImpl(PreferenceStorage profileDumper,
                                   PreferenceStorage preferences) {
        this.profileDumper = profileDumper;
        this.preferences = preferences;
    }

    /**
     * Shared by getPriority and setLimit so both address the same key.
     */
    private static String discoveryFrequencyKey(int id) {
        return "discovery_per_app_frequency_" + id;
    }

    /**
     * Returns an empty array when JsonUtils throws a JSONException; what a missing key (a null
     * object) turns into is up to JsonUtils.
     */
    private SparseBooleanArray readSparseBooleans(String key) {
        JSONObject meta = readJsonObject(key);
        try {
            return JsonUtils.toSparseBooleanArray(meta);
        } catch (JSONException e) {
            return new SparseBooleanArray();
        }
    }

    /**
     * Sets one field to true in the JSON object stored under collectionKey, creating the object
     * when it is absent or unparseable. Callers check for an existing true themselves and call
     * clearAll afterwards, because this method does not.
     */
    private void markJsonFlag(String collectionKey, String fieldName) {
        JSONObject meta = readJsonObject(collectionKey);
        if (meta == null) {
            meta = new JSONObject();
        }

        // A field that is already true means no write happens.
        if (meta.optBoolean(fieldName)) {
            return;
        }

        try {
            meta.put(fieldName, true);
        } catch (JSONException ignored) {
        }

        preferences.putString(collectionKey, meta.toString());
    }

    /**
     * Returns null both for an absent key and for text that isn't a JSON object, so callers cannot
     * tell the two apart.
     */
    private JSONObject readJsonObject(String key) {
        String string = preferences.getString(key, null);
        return parseJson(string);
    }

    private JSONObject parseJson(String string) {
        if (string == null) return null;
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int getRank(int featureId) {
        // Defaults to 0 when unset; setOffset writes this key.
        return preferences.getInt("n_session_assist_frequency_" + featureId, 0);
    }

    @Override
    public int getDepth(int featureId) {
        // Defaults to -1 when unset, unlike getRank and getOffset, which default to 0; setRank
        // writes this key.
        String key = "n_dismissed_by_user_" + featureId;
        return preferences.getInt(key, -1);
    }

    @Override
    public int getOffset(int featureId) {
        // Defaults to 0; setDepth writes this key.
        return preferences.getInt("n_dismiss_by_user_assist_frequency_" + featureId, 0);
    }

    @Override
    public int getLimit(int featureId) {
        // -1 means never set; setSelected writes this key.
        String key = "n_session_frequency_" + featureId;
        return preferences.getInt(key, -1);
    }

    @Override
    public int getPriority(int projectId) {
        // -1 means never set; setLimit writes this key.
        return preferences.getInt(discoveryFrequencyKey(projectId), -1);
    }

    @Override
    public Map<String, Boolean> getFlagMap() {
        // Keys are the JSON field names as removeValue stored them; an empty map comes back when
        // conversion throws.
        JSONObject meta = readJsonObject("project_completed");
        try {
            return JsonUtils.toBooleanMap(meta);
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    @Override
    public SparseBooleanArray getSparseFlags() {
        // removeRank writes into this collection.
        return readSparseBooleans("flow_completed");
    }

    @Override
    public SparseBooleanArray getEnabledFlags() {
        return readSparseBooleans("project_muted");
    }

    @Override
    public SparseBooleanArray getSelectedFlags() {
        return readSparseBooleans("discovery_dismiss_by_user");
    }

    @Override
    public SparseBooleanArray getActiveFlags() {
        return readSparseBooleans("flow_discovered");
    }

    @Override
    public boolean hasEntry(String deploymentId) {
        String key = String.format("project_termination_event_%s", deploymentId);
        // Inverted flag: for deploymentId "d1" this is true until removeSelection sets
        // project_termination_event_d1 to true.
        return !preferences.getBoolean(key, false);
    }

    @Override
    public Set<String> getKeys() {
        // Null until something has been disabled; setLabel and removeFlag both handle that case.
        return preferences.getStringSet("perm_disabled_project_list", null);
    }

    @Override
    public String getName() {
        // Holds the timestamp that dumpCurrentProfile writes through removeEntry.
        return preferences.getString("last_updated_at", null);
    }

    @Override
    public String getLabel() {
        return preferences.getString("language_selected", null);
    }

    @Override
    public boolean isEmpty() {
        // True until flush has run once.
        return !preferences.getBoolean("is_language_selected", false);
    }

    @Override
    public void setRank(int featureId, int frequency) {
        // The guard reads the same key it writes: if getDepth(5) is already 3, setRank(5, 3)
        // writes nothing and skips the profile copy, while setRank(5, 4) writes and copies.
        if (getDepth(featureId) == frequency) return;

        String key = "n_dismissed_by_user_" + featureId;
        preferences.putInt(key, frequency);
        clearAll();
    }

    @Override
    public void setDepth(int featureId, int frequency) {
        // getOffset reads the key written below, so an equal value skips the write and the copy.
        if (getOffset(featureId) == frequency) return;

        String key = "n_dismiss_by_user_assist_frequency_" + featureId;
        preferences.putInt(key, frequency);
        clearAll();
    }


    @Override
    public void setLimit(int projectId, int frequency) {
        // getPriority reads the key written below, so an equal value skips the write and the copy.
        if (getPriority(projectId) == frequency) return;

        preferences.putInt(discoveryFrequencyKey(projectId), frequency);
        clearAll();
    }

    @Override
    public void setSelected(int featureId, int frequency) {
        // getLimit reads the key written below; note that its unset default of -1 equals a
        // frequency of -1.
        if (getLimit(featureId) == frequency) return;

        String key = "n_session_frequency_" + featureId;
        preferences.putInt(key, frequency);
        clearAll();
    }

    @Override
    public void setOffset(int featureId, int frequency) {
        // getRank reads the key written below; an unset key reads as 0, so setting 0 writes
        // nothing.
        if (getRank(featureId) == frequency) return;

        String key = "n_session_assist_frequency_" + featureId;
        preferences.putInt(key, frequency);
        clearAll();
    }

    @Override
    public void removeFlag(String feature) {
        Set<String> disabledExperienceProjects = getKeys();
        // With no stored set there is nothing to remove, and no copy is made.
        if (disabledExperienceProjects == null) return;

        // Removing a name that isn't in the set still rewrites the set and triggers clearAll.
        disabledExperienceProjects.remove(feature);

        preferences.putStringSet("perm_disabled_project_list", disabledExperienceProjects);
        LeapLogger.core("clearDisabledExpProject : " + feature);
        clearAll();
    }

    @Override
    public void setEnabled(Integer featureId, boolean enabled) {
        // Unlike markJsonFlag, this stores false as well as true, keyed by the id's string form.
        JSONObject disabledAssistants = readJsonObject("project_muted");
        if (disabledAssistants == null) {
            disabledAssistants = new JSONObject();
        }
        try {
            String key = String.valueOf(featureId);
            // Skips only when the key exists with the same value, so a missing key with enabled
            // false is still written as an explicit false.
            if (disabledAssistants.has(key) && disabledAssistants.optBoolean(key) == enabled) {
                return;
            }
            disabledAssistants.put(key, enabled);
        } catch (JSONException ignored) {
        }

        preferences.putString("project_muted", disabledAssistants.toString());
        clearAll();
    }

    @Override
    public void setLabel(String feature) {
        Set<String> disabledExperienceProjects = getKeys();
        if (disabledExperienceProjects == null)
            disabledExperienceProjects = new HashSet<>();

        // Adding a name that is already present leaves the set as it was but still writes it and
        // makes the copy.
        disabledExperienceProjects.add(feature);
        preferences.putStringSet("perm_disabled_project_list", disabledExperienceProjects);
        LeapLogger.core("setDisabledAssistantExperience : " + disabledExperienceProjects);
        clearAll();
    }

    @Override
    public void removeRankAt(int answerIndex) {
        SparseBooleanArray sessionQuestions = getActiveFlags();
        // Both conditions are needed: a key stored as false is not skipped and is overwritten to
        // true by markJsonFlag.
        if (sessionQuestions.indexOfKey(answerIndex) != -1 && sessionQuestions.get(answerIndex)) {
            return;
        }

        markJsonFlag("flow_discovered", String.valueOf(answerIndex));
        clearAll();
    }

    @Override
    public void removeRank(int rowId) {
        String valueString = String.valueOf(rowId);

        SparseBooleanArray sessionQuestions = getSparseFlags();
        if (sessionQuestions.indexOfKey(rowId) != -1 && sessionQuestions.get(rowId)) {
            return;
        }

        markJsonFlag("flow_completed", valueString);
        clearAll();
    }

    @Override
    public void removeValue(String termination) {
        Map<String, Boolean> answeredQuestions = getFlagMap();
        // The null check guards the unboxing of the map value; only a stored true skips the write.
        if (answeredQuestions.containsKey(termination) && answeredQuestions.get(termination) != null && answeredQuestions.get(termination)) {
            return;
        }
        markJsonFlag("project_completed", termination);
        clearAll();
    }

    @Override
    public void removeOffset(int questionId) {
        SparseBooleanArray sessionQuestions = getSelectedFlags();
        if (sessionQuestions.indexOfKey(questionId) != -1 && sessionQuestions.get(questionId)) {
            return;
        }

        markJsonFlag("discovery_dismiss_by_user", String.valueOf(questionId));
        clearAll();
    }

    @Override
    public void removeSelection(String deploymentId) {
        String key = String.format("project_termination_event_%s", deploymentId);
        // Has no unchanged check, so each call writes and triggers clearAll.
        preferences.putBoolean(key, true);
        clearAll();
    }

    @Override
    public void removeEntry(String languageCode) {
        // Does not call clearAll, because clearAll reaches this method through dumpCurrentProfile
        // and calling it here would recurse without end.
        preferences.putString("last_updated_at", languageCode);
    }

    @Override
    public void removeLabel(String language) {
        String selectedLanguage = getLabel();
        // Equal codes skip; a null stored value always leads to a write, even when the argument is
        // null.
        if (selectedLanguage != null && selectedLanguage.equals(language)) {
            return;
        }
        preferences.putString("language_selected", language);
        clearAll();
    }

    @Override
    public void flush() {
        // Only the first call writes; later calls return here because isEmpty is then false.
        if (!isEmpty()) return;

        preferences.putBoolean("is_language_selected", true);
        clearAll();
    }

    @Override
    public void commit() {
        // Drops the whole project_completed collection without calling clearAll, so the profile
        // copy keeps the old entries until the next copy.
        preferences.remove("project_completed");
    }

    // Stamps the update time and copies every stored preference into the profile store.
    @Override
    public void clearAll() {
        // While this cache flag is set, nothing is stamped or copied, even though the setters
        // still write to preferences.
        if (LeapCoreCache.isAppIdSuffixed) return;

        // Stamping first puts the new last_updated_at into the map that is copied next.
        dumpCurrentProfile();
        Map existingPreferences = preferences.getAll();
        LeapLogger.core("dumpUserProfileData: " + existingPreferences);
        profileDumper.putAll(existingPreferences);
    }

    @Override
    public void reset() {
        // Clears only preferences; profileDumper keeps its last copy.
        preferences.clear();
    }

    @Override
    public void putAll(Map<String, Object> existingPreferences) {
        // Writes without triggering the profile copy.
        preferences.putAll(existingPreferences);
    }

    public void dumpCurrentProfile() {
        // Stores the current ISO timestamp under last_updated_at by way of removeEntry.
        removeEntry(AppUtils.getCurrentIsoTimestamp());
    }
}
