package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Firebase data snapshot: the data of one place or query as it was when taken.
 */
public class DataSnapshot {
    private final String key;
    /** The node or leaf; null when there is no data. */
    final Object node;
    /** Gives the order of the children. */
    private final Query query;

    DataSnapshot(String key, Object node, Query query) {
        this.key = key;
        this.node = node;
        this.query = query;
    }

    public String getKey() {
        return key;
    }

    /**
     * The data: a Long, Double, String or Boolean for a leaf, a new Map of its children (nested
     * Maps for nested nodes) for a node, or null when there is none.
     */
    public Object getValue() {
        return copy(node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.segments(path);
        return new DataSnapshot(segments[segments.length - 1], FirebaseDatabase.get(node, segments), Query.BY_KEY);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** The children in the order of the query that took the snapshot (by key for a place). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : query.sortedKeys(node)) {
            children.add(child(key));
        }
        return children;
    }
}
