package com.google.firebase.database;

/**
 * Stand-in for the unserved firebase-database library: told the value at a location.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
