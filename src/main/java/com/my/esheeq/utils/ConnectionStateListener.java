/*
 * Reacts to the database connection flag for FirebaseManager. onDataChange records the flag and
 * notifies the manager's ConfigListeners on connect, and onCancelled hands any error to the
 * manager.
 */
package com.my.esheeq.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import screens.ConfigListener;

/**
 * Database listener. Kind 10 is FirebaseManager's '.info/connected' listener: it stores the
 * connection state in connecting and, once connected, tells each ConfigListener; an error goes to
 * handleError.
 */
public final class ConnectionStateListener implements ValueEventListener {
    public final int kind;
    public final FirebaseManager manager;

    public ConnectionStateListener(int kind, FirebaseManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        FirebaseManager manager = this.manager;
        // A missing or null value counts as not connected, so connecting becomes false instead of
        // failing on unboxing.
        Boolean connected = snapshot.getValue(Boolean.class);
        manager.connecting = connected != null && connected;
        // The flag is stored before the listeners run, so they already see connecting as true.
        if (manager.connecting) {
            // A copy, so a listener may remove itself while being told.
            for (Object listener : new ArrayList(manager.listeners)) {
                ((ConfigListener) listener).onConnected();
            }
        }
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        this.manager.handleError(error);
    }
}
