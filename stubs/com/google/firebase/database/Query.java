package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Firebase query: the children of one place in the in-memory database, in an order
 * (by key unless orderByChild or orderByValue says otherwise), optionally kept to those equal to
 * a value and to the last few. Orders as Firebase does: null, false, true, numbers, strings, then
 * nodes, ties by key; keys that are 32-bit integers come first, numerically, then the others.
 */
public class Query {
    /** Orders a snapshot's children by key. */
    static final Query BY_KEY = new Query(null, "", null, null, 0);

    final FirebaseDatabase db;
    final String path;
    /** Path within each child of the value it is ordered by ({} orders by the value); null orders by key. */
    private final String[] orderBy;
    /** The value children must have to be kept, or null to keep all. */
    private final Object equalTo;
    /** How many of the last children to keep, or 0 for all. */
    private final int limit;

    Query(FirebaseDatabase db, String path, String[] orderBy, Object equalTo, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(db, path, FirebaseDatabase.segments(childPath), equalTo, limit);
    }

    public Query orderByKey() {
        return new Query(db, path, null, equalTo, limit);
    }

    public Query orderByValue() {
        return new Query(db, path, new String[0], equalTo, limit);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query equalTo(boolean value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, equalTo, limit);
    }

    /** Reports the current data at once, then again after each change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    /** Reports the data as it is now, once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot();
        db.handler.post(() -> listener.onDataChange(snapshot));
    }

    /** Reports each current child as added, then each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    /** Detaches the listener from this place and from every query made on it. */
    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, listener);
    }

    /** The last segment of the path, or null at the root. */
    String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The query's current data. */
    DataSnapshot snapshot() {
        return new DataSnapshot(getKey(), view(db.root), this);
    }

    /** The query's data in the database root: the node at its place, or only the children kept. */
    @SuppressWarnings("unchecked")
    Object view(Object root) {
        Object node = FirebaseDatabase.get(root, FirebaseDatabase.segments(path));
        if (equalTo == null && limit == 0) return node;
        Map<String, Object> kept = new HashMap<>();
        for (String key : sortedKeys(node)) {
            kept.put(key, ((Map<String, Object>) node).get(key));
        }
        return kept.isEmpty() ? null : kept;
    }

    /** The keys of the node's children that the query keeps, in its order. */
    List<String> sortedKeys(Object node) {
        List<String> keys = new ArrayList<>();
        if (!(node instanceof Map)) return keys;
        Map<?, ?> children = (Map<?, ?>) node;
        for (Object key : children.keySet()) {
            if (equalTo == null || compareValues(index((String) key, children), equalTo) == 0) keys.add((String) key);
        }
        Collections.sort(keys, (a, b) -> {
            int c = orderBy == null ? 0 : compareValues(index(a, children), index(b, children));
            return c != 0 ? c : compareKeys(a, b);
        });
        return limit > 0 && keys.size() > limit ? keys.subList(keys.size() - limit, keys.size()) : keys;
    }

    /** What the child is ordered and matched by: its key, its value or one of its children. */
    private Object index(String key, Map<?, ?> children) {
        return orderBy == null ? key : FirebaseDatabase.get(children.get(key), orderBy);
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Firebase's order of kinds: null, false, true, numbers, strings, nodes. */
    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    private static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?\\d{1,10}")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? Integer.valueOf((int) value) : null;
    }
}
