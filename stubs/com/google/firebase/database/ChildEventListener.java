package com.google.firebase.database;

/**
 * Stand-in for Firebase's listener of the children of a place or query. previousChildName is the
 * key of the child before this one in the query's order, or null for the first.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    /** A child's place in the order changed; the in-memory database does not report this. */
    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    /** The read was refused; the in-memory database never does that. */
    void onCancelled(DatabaseError databaseError);
}
