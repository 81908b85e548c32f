package com.my.esheeq;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.my.esheeq.utils.BackPressCallback;
import com.my.esheeq.utils.ConnectionStatusRunnable;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ListenerTask;
import com.my.esheeq.utils.SplashConfigCallback;
import com.my.esheeq.utils.SplashRequest;

import screens.ButtonClickListener;
import screens.ConfigListener;
import screens.ConnectivityCallback;
import screens.SplashRunnable;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {

    // ── Fields used across lifecycle methods ─────────────────────────────
    public TextView loadingText;
    public View progressView, downloadsButton;
    /**
     * Guards the config step; it is claimed before the request so a second call returns early.
     */
    public boolean proceeding = false;
    public boolean ready = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ConnectivityCallback connectivityCallback;
    public ConfigListener configListener;
    public InternetManager internetManager;
    public FirebaseManager firebaseManager;
    /**
     * Guards startLoading so its work runs at most once per instance.
     */
    public boolean loadingStarted = false;

    /**
     * Shows the "Loading…" state, calls goOffline() on the manager and
     * schedules the next step after 3 seconds.
     */
    public static void startLoading(SplashActivity splashActivity) {
        // A second call does nothing, so goOffline and the 3000 ms step happen only once.
        if (splashActivity.loadingStarted) return;
        splashActivity.loadingStarted = true;
        String loading = splashActivity.getString(R.string.loading_text);
        if (splashActivity.loadingText != null) {
            splashActivity.loadingText.setTextColor(splashActivity.getColor(android.R.color.white));
            splashActivity.loadingText.setText(loading);
        }
        splashActivity.firebaseManager.goOffline();
        splashActivity.handler.postDelayed(new SplashRunnable(splashActivity, 1), 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // MainActivity is alive in the back-stack (e.g. pressed back from it).
        // Redirect straight to MainActivity — no reason to show the splash again.
        if (MainActivity.isRunning) {
            Intent redirect = new Intent(SplashActivity.this, MainActivity.class);
            redirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this extra MainActivity would route straight back here.
            redirect.putExtra("from_splash", true);
            if (getIntent().getData() != null) redirect.setData(getIntent().getData());
            if (getIntent().hasExtra("nav_target"))
                redirect.putExtra("nav_target", getIntent().getStringExtra("nav_target"));
            if (getIntent().hasExtra("update_url"))
                redirect.putExtra("update_url", getIntent().getStringExtra("update_url"));
            // The super call is required even when the activity finishes at once.
            super.onCreate(savedInstanceState);
            startActivity(redirect);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Lay out behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        loadingText = findViewById(R.id.loading_text);
        progressView = findViewById(R.id.splash_progress);
        downloadsButton = findViewById(R.id.btn_splash_downloads);
        View logoContainer = findViewById(R.id.logo_container);
        TextView versionText = findViewById(R.id.version_info);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(getString(R.string.version_prefix, pInfo.versionName));
        } catch (Exception e) { versionText.setText(""); }

        // Simple Fade + Slide-up Animation
        logoContainer.setAlpha(0f);
        logoContainer.setTranslationY(50f);
        // The reveal is posted at 1500 ms, after this 1000 ms animation ends.
        logoContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(1000)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // Load the saved downloads into DownloadHelper.
        DownloadHelper.getInstance().loadDownloads(this);

        if (downloadsButton != null) downloadsButton.setOnClickListener(new ButtonClickListener(this, 0));

        // Track connectivity for the duration of the splash
        internetManager = InternetManager.getInstance(this);
        firebaseManager = FirebaseManager.getInstance(this);
        // Cleared before the listener is added so a stale server-full state from an earlier run is
        // not replayed.
        firebaseManager.serverFull = false;
        firebaseManager.serverFullMessage = null;

        // Show loading text immediately
        if (loadingText != null) loadingText.setText(getString(R.string.loading_text));

        connectivityCallback = new ConnectivityCallback(this);
        internetManager.addListener(connectivityCallback);

        // Observe config
        configListener = new ConfigListener(this);
        ArrayList listeners = firebaseManager.listeners;
        // The replay below runs only when the listener was newly added.
        if (!listeners.contains(configListener)) {
            listeners.add(configListener);
            // If config is already marked as connecting, proceed immediately
            if (firebaseManager.connecting && ready && !proceeding && !isFinishing()) {
                checkConfigAndProceed();
            }
            // Replay a pending server-full notification in case it arrived
            // before this listener was registered.
            if (firebaseManager.serverFull) {
                String message = firebaseManager.serverFullMessage;
                if (ready) {
                    runOnUiThread(new ConnectionStatusRunnable(configListener, message));
                }
            }
        }

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, 2));

        SplashRunnable reveal = new SplashRunnable(this, 0);
        // Cancelled in onDestroy together with the 3000 ms loading step.
        handler.postDelayed(reveal, 1500);
    }

    @Override
    public void onDestroy() {
        if (internetManager != null && connectivityCallback != null) {
            InternetManager inst = internetManager;
            Handler mh = inst.mainHandler;
            ConnectivityCallback cb = connectivityCallback;
            // Post the listener removal to the manager's main handler.
            mh.post(new ListenerTask(inst, cb, 0));
        }
        if (firebaseManager != null && configListener != null) firebaseManager.listeners.remove(configListener);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows the offline error when there is no connection; otherwise refreshes
     * the config from the database root and hands the result to the callback.
     */
    public final void checkConfigAndProceed() {
        // Once a request is in flight or loading has started, later calls do nothing.
        if (proceeding || loadingStarted) return;

        // Offline leaves proceeding false, so a later call can try again.
        if (!internetManager.connected) {
            showOfflineError();
            return;
        }

        // Claim the guard before the config request is started.
        proceeding = true;
        String loading = getString(R.string.loading_text);
        if (loadingText != null) {
            loadingText.setTextColor(getColor(android.R.color.white));
            loadingText.setText(loading);
        }

        FirebaseManager manager = firebaseManager;
        SplashRequest callback = new SplashRequest(14, this);
        // Cleared so only a server-full state from this request is reported.
        manager.serverFull = false;
        manager.serverFullMessage = null;
        FirebaseDatabase database = manager.database;
        if (database != null) {
            database.goOnline();
        }
        FirebaseDatabase currentDatabase = manager.database;
        // Without a database the read fails as a failed request would.
        if (currentDatabase == null) {
            proceeding = false;
            showError(this);
            return;
        }
        currentDatabase.getReference().get().addOnCompleteListener(new SplashConfigCallback(manager, callback, 0));
    }

    /**
     * After a failed read: shows the server-full message in place of the loading text.
     */
    public static void showError(SplashActivity splashActivity) {
        String message = splashActivity.getString(R.string.server_full_error);
        if (splashActivity.loadingText != null) {
            splashActivity.loadingText.setText(message);
            splashActivity.loadingText.setTextColor(splashActivity.getColor(android.R.color.holo_red_light));
        }
        if (splashActivity.progressView != null) splashActivity.progressView.setVisibility(View.GONE);
    }
    /**
     * Does not touch proceeding, so checkConfigAndProceed can still be retried.
     */
    public final void showOfflineError() {
        if (loadingText != null) {
            loadingText.setText(getString(R.string.offline_error));
            loadingText.setTextColor(getColor(android.R.color.holo_red_light));
        }
        if (downloadsButton != null) downloadsButton.setVisibility(View.VISIBLE);
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

}
