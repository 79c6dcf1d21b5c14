package com.google.firebase.database;

/**
 * Stand-in for the error Firebase hands to onCancelled. The in-memory database never cancels a
 * read, so none is made in practice.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
