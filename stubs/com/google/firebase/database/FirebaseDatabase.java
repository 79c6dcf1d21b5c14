package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Firebase Realtime Database client: one in-memory database for the app process.
 * The data is a tree of maps (nodes) with Long, Double, String or Boolean leaves, and an emptied
 * node vanishes. A write never changes a map already in the tree but copies the maps along its
 * path, so a snapshot keeps the data as it was when taken. Listener callbacks are posted to the
 * main thread, so they arrive after the call that caused them has returned. Pending onDisconnect
 * writes are kept but never applied: the connection of one process never drops.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** All the data, or null when the database is empty. */
    Object root;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<Registration> registrations = new ArrayList<>();
    /** Pending onDisconnect writes, by path. */
    final Map<String, Object> onDisconnect = new HashMap<>();

    /** The process's database, created empty, with its broadcast backend, on first use. */
    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            new BroadcastBackend(instance);
        }
        return instance;
    }

    /**
     * For tests, whose static state outlives each test method: drops the database with its data,
     * listeners, undelivered callbacks and backend, so the next getInstance starts empty.
     */
    public static void resetForTests() {
        if (instance != null) instance.handler.removeCallbacksAndMessages(null);
        instance = null;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** Writes each value at its path (null removes it) as one change, then tells the listeners. */
    void write(Map<String, Object> values) {
        Object old = root;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            root = put(root, segments(e.getKey()), 0, normalize(e.getValue()));
        }
        for (Registration r : new ArrayList<>(registrations)) {
            r.changed(old, root, false);
        }
    }

    /** Attaches a value or child listener to the query and reports the current data to it. */
    void listen(Query query, Object listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.changed(null, root, true);
    }

    /** Detaches listener from every query made at path. */
    void removeListener(String path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(path)) it.remove();
        }
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The node or leaf at the path under node, or null when there is none. */
    static Object get(Object node, String[] path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node with value at path[i..], copying only the maps along the path. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        if (value == null && !(node instanceof Map)) return node;   // nothing there to remove
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<String, Object>();
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /**
     * Stores a value as Firebase keeps it: maps become nodes (null entries dropped, empty ones
     * vanish), whole numbers, including whole-valued floats and doubles, become Long and other
     * numbers Double.
     */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(e.getKey().toString(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (!(value instanceof Number)) return value;
        double d = ((Number) value).doubleValue();
        if (value instanceof Float || value instanceof Double) {
            if (d == (long) d) return (long) d;
            return d;
        }
        return ((Number) value).longValue();
    }

    /** A value or child listener attached to a query; it hears of each change of the query's data. */
    class Registration {
        final Query query;
        final Object listener;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        /**
         * Posts the callbacks for a change of the whole database from oldRoot to newRoot, if the
         * query's data changed. The first call reports the current data, even when there is none.
         */
        void changed(Object oldRoot, Object newRoot, boolean first) {
            Object before = query.view(oldRoot), after = query.view(newRoot);
            if (!first && Objects.equals(before, after)) return;
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(query.getKey(), after, query);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            List<String> oldKeys = query.sortedKeys(before), newKeys = query.sortedKeys(after);
            for (String key : oldKeys) {
                if (!newKeys.contains(key)) post(() -> l.onChildRemoved(child(before, key)));
            }
            for (int i = 0; i < newKeys.size(); i++) {
                String key = newKeys.get(i), previous = i == 0 ? null : newKeys.get(i - 1);
                DataSnapshot child = child(after, key);
                if (!oldKeys.contains(key)) post(() -> l.onChildAdded(child, previous));
                else if (!get(before, new String[]{key}).equals(child.node)) post(() -> l.onChildChanged(child, previous));
            }
        }

        private DataSnapshot child(Object node, String key) {
            return new DataSnapshot(key, get(node, new String[]{key}), Query.BY_KEY);
        }

        /** Delivers on the main thread, unless the listener has been removed by then. */
        private void post(Runnable callback) {
            handler.post(() -> {
                if (registrations.contains(this)) callback.run();
            });
        }
    }
}
