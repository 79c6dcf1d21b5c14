package com.google.firebase.database;

/**
 * Stand-in for Firebase's listener of the data at a place or query.
 */
public interface ValueEventListener {
    /** The data as it is after a change (or when attached). */
    void onDataChange(DataSnapshot dataSnapshot);

    /** The read was refused; the in-memory database never does that. */
    void onCancelled(DatabaseError databaseError);
}
