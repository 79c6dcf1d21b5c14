package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase database reference: one place (a slash-separated path) in the in-memory
 * database, which can be read like any query and written.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null, 0);
    }

    /** The place at path (which may hold slashes) under this one. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    /** Replaces the data here; null removes it. */
    public void setValue(Object value) {
        Map<String, Object> write = new HashMap<>();
        write.put(path, value);
        db.write(write);
    }

    /** Replaces each named child (a path under this place), leaving the others; null removes one. */
    public void updateChildren(Map<String, Object> children) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            write.put(child(e.getKey()).path, e.getValue());
        }
        db.write(write);
    }

    public void removeValue() {
        setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }
}
