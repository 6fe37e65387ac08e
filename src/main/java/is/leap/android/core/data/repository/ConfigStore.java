/*
 * Declares the store of config state: string-keyed flags and entries, SparseBooleanArray flag
 * sets, and per-function int values such as limit, rank, offset and depth, with flush, commit,
 * reset and clearAll. ConfigRepository uses putAll and removeEntry to apply a 200 user profile and
 * reset to handle a 404, and it sends getName as the updatedAt value in the request body.
 */
package is.leap.android.core.data.repository;

import android.util.SparseBooleanArray;

import java.util.Map;
import java.util.Set;

public interface ConfigStore {
    Map<String, Boolean> getFlagMap();

    SparseBooleanArray getSparseFlags();

    SparseBooleanArray getEnabledFlags();

    SparseBooleanArray getActiveFlags();

    SparseBooleanArray getSelectedFlags();

    Set<String> getKeys();

    void removeEntry(String leapConfig);

    void clearAll();

    void removeSelection(String flowsNode);

    void removeRankAt(int i);

    void setLimit(int functionId, int flowCount);

    void setRank(int functionId, int rank);

    void setOffset(int functionId, int totalFlowCount);

    void setEnabled(Integer functionId, boolean val);

    void setSelected(int functionId, int selectedFlowCount);

    int getLimit(int functionId);

    int getPriority(int functionId);

    int getRank(int functionId);

    int getOffset(int functionId);

    String getName();

    void removeLabel(String label);

    void removeOffset(int functionId);

    String getLabel();

    void removeRank(int functionId);

    void putAll(Map<String, Object> props);

    void setLabel(String configName);

    void reset();

    void setDepth(int functionId, int uiDepth);

    void flush();

    void commit();

    int getDepth(int functionId);

    boolean hasEntry(String leapId);

    void removeFlag(String eventName);

    void removeValue(String projectId);

    boolean isEmpty();
}
