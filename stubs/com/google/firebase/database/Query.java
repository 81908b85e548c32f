package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import s4.OperationPath;

/**
 * Stand-in for the unserved firebase-database library: reads at a location.
 */
public class Query {
    final FirebaseDatabase database;
    final OperationPath path;

    Query(FirebaseDatabase database, OperationPath path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The value stored at this location; fails with "Client is offline" while the database is
     * offline.
     */
    public Task<DataSnapshot> get() {
        return this.database.get(this.path);
    }

    /**
     * The stand-in serves this for ".info/connected" only.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        this.database.addValueEventListener(this.path, listener);
        return listener;
    }
}
