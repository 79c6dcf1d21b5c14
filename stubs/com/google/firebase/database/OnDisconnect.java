package com.google.firebase.database;

import java.util.Iterator;

/**
 * Stand-in for Firebase's writes made when the connection drops. They are kept as pending until
 * cancelled; the connection of one process never drops, so they are never applied.
 */
public class OnDisconnect {
    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public void setValue(Object value) {
        db.onDisconnect.put(path, FirebaseDatabase.normalize(value));
    }

    /** Drops the pending writes at this place and under it. */
    public void cancel() {
        for (Iterator<String> it = db.onDisconnect.keySet().iterator(); it.hasNext(); ) {
            String pending = it.next();
            if (pending.equals(path) || pending.startsWith(path + "/")) it.remove();
        }
    }
}
