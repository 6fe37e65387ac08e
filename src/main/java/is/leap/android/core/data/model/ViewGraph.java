/*
 * Indexes captured view nodes by uuid and records parent, child, sibling, label and alias
 * relations as maps from one uuid to a set of uuids. Every map and set is linked, so iteration
 * follows insertion order. The constructor seeds the graph with one node, and callers add more
 * nodes and relations through the put and add methods.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewGraph {
    public final Map<String, ViewNode> viewsById;
    public final Map<String, Set<String>> parents = new LinkedHashMap<>();
    public final Map<String, Set<String>> children = new LinkedHashMap<>();
    public final Map<String, Set<String>> siblings = new LinkedHashMap<>();
    public final Map<String, Set<String>> labels = new LinkedHashMap<>();
    public final Map<String, Set<String>> aliases = new LinkedHashMap<>();

    public ViewNode getNode(String uuid) {
        return viewsById.get(uuid);
    }

    /**
     * Unknown uuids are skipped, so the result follows the input order but may be shorter.
     */
    public List<ViewNode> getNodes(List<String> uuids) {
        List<ViewNode> result = new ArrayList<>();;
        for (String uuid : uuids) {
            ViewNode viewNode = viewsById.get(uuid);
            if (viewNode!=null) {
                result.add(viewNode);
            }
        }
        return result;
    }

    public void putNode(String uuid, ViewNode viewNode) {
        viewsById.put(uuid, viewNode);
    }
    public void addParent(String uuid, String parentUuid) {
        addRelation(parents, uuid, parentUuid);
    }
    public void addChild(String uuid, String childUuid) {
        addRelation(children, uuid, childUuid);
    }
    public void addSibling(String uuid, String siblingUuid) {
        addRelation(siblings, uuid, siblingUuid);
    }

    public void addLabel(String uuid, String labelUuid) {
        addRelation(labels, uuid, labelUuid);
    }

    public void addAlias(String uuid, String aliasUuid) {
        addRelation(aliases, uuid, aliasUuid);
    }

    /**
     * The set for a key is created on its first relation; duplicates are ignored and insertion
     * order is kept. Each relation is stored in one direction only, so addChild(a, b) does not
     * record a as b's parent.
     */
    private void addRelation(Map<String, Set<String>> map, String key, String value) {
        Set<String> values = map.get(key);
        if (values == null) {
            values = new LinkedHashSet<>();
        }
        values.add(value);
        map.put(key, values);
    }

    /**
     * The graph always starts with exactly this one node.
     */
    public ViewGraph(String uuid, ViewNode viewNode) {
        Map<String, ViewNode> values = new LinkedHashMap<>();
        values.put(uuid, viewNode);
        this.viewsById = values;
    }
}
