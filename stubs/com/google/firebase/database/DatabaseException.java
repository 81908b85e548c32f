package com.google.firebase.database;

/**
 * Stand-in for the unserved firebase-database library: thrown for a call the database refuses.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
