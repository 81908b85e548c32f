package com.my.esheeq;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.collection.ArraySet;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.core.DatabaseConfig;
import com.my.esheeq.utils.FirebaseManager;

import java.lang.ref.WeakReference;

import p.a_2;

public class EsheeqApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 1. Set the default night mode to 2 and reapply it to every live delegate
        if (AppCompatDelegate.e != 2) {
            // The check skips the whole walk when the mode is already 2, so repeated creation does
            // no extra work.
            AppCompatDelegate.e = 2;
            synchronized (AppCompatDelegate.k_3) {
                ArraySet delegates = AppCompatDelegate.j;
                a_2 iterator = new a_2(delegates);
                while (iterator.hasNext()) {
                    // Delegates are held weakly; a collected one yields null and is skipped.
                    AppCompatDelegate delegate = (AppCompatDelegate) ((WeakReference) iterator.next()).get();
                    if (delegate != null) {
                        ((AppCompatDelegateImpl) delegate).n(true, true);
                    }
                }
            }
        }

        // 2. Initialize FirebaseApp if no app exists yet
        if (FirebaseApp.c().isEmpty()) {
            // Runs only when no app exists, since initializing the default app a second time
            // fails.
            FirebaseApp.initializeApp(this);
        }

        // 3. Persistence settings may only change before the database is in use
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        synchronized (database) {
            // A non-null repo means this instance is already in use; both checks throw instead of
            // silently changing nothing.
            if (database.c != null) {
                throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
            }
            DatabaseConfig config = database.b;
            synchronized (config) {
                if (config.j) {
                    throw new DatabaseException("Modifications to DatabaseConfig objects must occur before they are in use");
                }
            }
        }

        // 4. Initialize Manager
        FirebaseManager.getInstance(this);
    }
}
