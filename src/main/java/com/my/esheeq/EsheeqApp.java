package com.my.esheeq;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.my.esheeq.utils.FirebaseManager;

public class EsheeqApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 1. Set the default night mode to MODE_NIGHT_YES and reapply it to every live delegate
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            // The check skips the whole walk when the mode is already MODE_NIGHT_YES, so repeated
            // creation does no extra work.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // 2. Initialize FirebaseApp if no app exists yet
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Runs only when no app exists, since initializing the default app a second time
            // fails.
            FirebaseApp.initializeApp(this);
        }

        // 3. Persistence settings may only change before the database is in use
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // An instance already in use throws instead of silently changing nothing.
        database.setPersistenceEnabled(false);

        // 4. Initialize Manager
        FirebaseManager.getInstance(this);
    }
}
