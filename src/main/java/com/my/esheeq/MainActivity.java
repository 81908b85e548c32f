/*
 * Main screen that hosts three tab fragments (home, downloads, news) under the tags "1", "5" and
 * "6". Once added, a fragment is kept; switching hides one, shows the other and caps hidden ones
 * at STARTED so only the visible one is RESUMED. Launches that skip SplashActivity are sent there
 * first, and the static isRunning flag lets SplashActivity send later launches straight back here.
 * On creation it copies the version node from FirebaseManager's cached snapshot into "AppPrefs"
 * and compares it with the installed version code for the update prompt. It also opens tabs from
 * intent extras or data URIs and shows the offline banner from InternetManager.
 */
package com.my.esheeq;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.my.esheeq.utils.BackPressCallback;
import androidx.lifecycle.Lifecycle;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.my.esheeq.notifications.NotificationWorker;
import com.my.esheeq.utils.ConnectivityListener;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ListenerTask;
import com.my.esheeq.utils.MainActivityRunnable;
import com.my.esheeq.utils.SettingsRunnable;
import com.my.esheeq.utils.UiUpdateTask;

import downloads.DownloadsFragment;
import app.home.HomeFragment;
import app.screens.DelayedRefreshCallback;
import app.screens.NewsFragment;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
@noinspection deprecation*/
public class MainActivity extends AppCompatActivity implements ConnectivityListener {

    /**
     * True while a MainActivity instance is alive.
     * SplashActivity reads it to redirect straight here.
     */
    public static boolean isRunning;

    /**
     * Views and fragment references are filled in onCreate; the fragment fields may stay null
     * until their tab is first opened or they are found by tag after recreation.
     */
    public      BottomNavigationView            bottomNav;
    public      TextView                        noInternetBanner;
    public      Fragment                        homeFragment, downloadsFragment, newsFragment, activeFragment;
    public final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Set by handleIntent before the home tab is selected, so HomeFragment can read the target it
     * should open.
     */
    public      String                          pendingTarget             = null;
    public      boolean                         versionChecked  = false;
    public      boolean                         updateDialogShown  = false;
    public      boolean                         isSwitching = false;
    /**
     * One background thread, so tasks handed to it run one at a time in submit order; onDestroy
     * shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the delayed UI tasks on the main thread; onDestroy removes every pending callback so
     * none runs after the activity is gone.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The permission result is delivered to a DelayedRefreshCallback built for this activity.
     */
    public final ActivityResultLauncher<String> permissionLauncher;
    public MainActivity() {
        // Registration is only allowed before the activity reaches STARTED
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new DelayedRefreshCallback(this));
    }
    /**
     * The change may be reported off the main thread; runOnUiThread runs the UiUpdateTask at once
     * when already on it, else posts it.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        runOnUiThread(new UiUpdateTask(this, isConnected, 1));
    }

    /**
     * The fragment setup, listener registration and intent handling below run only when this
     * instance stays alive; the redirect branch returns before any of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Launches that did not come from SplashActivity are routed through it first,
        // unless an instance is already running.
        if (!getIntent().getBooleanExtra("from_splash", false) && !isRunning) {
            // The data URI and the nav_target and update_url extras are copied so they survive the
            // trip through the splash screen.
            Intent splashIntent = new Intent(MainActivity.this, SplashActivity.class);
            if (getIntent().getData() != null)           splashIntent.setData(getIntent().getData());
            if (getIntent().hasExtra("nav_target"))      splashIntent.putExtra("nav_target", getIntent().getStringExtra("nav_target"));
            if (getIntent().hasExtra("update_url"))      splashIntent.putExtra("update_url", getIntent().getStringExtra("update_url"));
            // The super call is required even when the activity finishes at once.
            super.onCreate(savedInstanceState);
            startActivity(splashIntent);
            finish();
            return;
        }
        // Set before any setup, so a SplashActivity started during this creation already sees an
        // instance running.
        isRunning = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Submits MainActivityRunnable mode 2 to the background executor, off the main thread.
        executor.execute(new MainActivityRunnable(this, 2));

        bottomNav = findViewById(R.id.bottomNavView);
        noInternetBanner = findViewById(R.id.no_internet_banner);

        // On first creation only the home fragment is added; the other two are created lazily in
        // switchFragment.
        if (savedInstanceState == null) {
            // First creation — add HomeFragment as the initial visible fragment.
            homeFragment = new HomeFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frameLayout, homeFragment, "1");
            transaction.setMaxLifecycle(homeFragment, Lifecycle.State.RESUMED);
            transaction.commit();
            activeFragment = homeFragment;
            // Mode 6 is posted after 1200 ms only on first creation, not after recreation.
            handler.postDelayed(new MainActivityRunnable(this, 6), 1200);
        } else {
            // Recreated — restore existing instances.
            homeFragment  = fragmentManager.findFragmentByTag("1");
            // These tags must match the ones switchFragment uses when it adds the fragments, or
            // restored instances would not be found.
            downloadsFragment = fragmentManager.findFragmentByTag("5");
            newsFragment = fragmentManager.findFragmentByTag("6");

            // Determine which fragment is currently active from the restored fragments: the one
            // shown (the nav selection is restored only after onCreate).
            int selectedId = downloadsFragment != null && !downloadsFragment.isHidden() ? R.id.navDownloads : newsFragment != null && !newsFragment.isHidden() ? R.id.navNews : R.id.navHome;
            // Example: downloads restored but hidden and news never created gives navHome, so the
            // home fragment becomes active.
            if      (selectedId == R.id.navHome)      activeFragment = homeFragment;
            else if (selectedId == R.id.navDownloads)  activeFragment = downloadsFragment;
            else if (selectedId == R.id.navNews)       activeFragment = newsFragment;
            // Covers a restored state where the chosen fragment is null.
            if (activeFragment == null) activeFragment = homeFragment; // safe fallback

            // Rebuild the view hierarchy: show/hide rather than add/replace.
            FragmentTransaction tx = fragmentManager.beginTransaction();
            // Every restored fragment is hidden and capped at STARTED first, then the active one
            // is shown and raised to RESUMED, all in one transaction.
            if (homeFragment != null && homeFragment.isAdded()) {
                tx.hide(homeFragment);
                tx.setMaxLifecycle(homeFragment, Lifecycle.State.STARTED);
            }
            if (downloadsFragment != null && downloadsFragment.isAdded()) {
                tx.hide(downloadsFragment);
                tx.setMaxLifecycle(downloadsFragment, Lifecycle.State.STARTED);
            }
            if (newsFragment != null && newsFragment.isAdded()) {
                tx.hide(newsFragment);
                tx.setMaxLifecycle(newsFragment, Lifecycle.State.STARTED);
            }
            if (activeFragment != null && activeFragment.isAdded()) {
                tx.show(activeFragment);
                tx.setMaxLifecycle(activeFragment, Lifecycle.State.RESUMED);
            }
            // commitAllowingStateLoss lets the transaction commit even if state has already been
            // saved, at the cost of losing it in that case.
            tx.commitAllowingStateLoss();
        }

        // Tab taps go to a DelayedRefreshCallback for this activity; selectTab relies on this
        // listener when it changes the selection.
        bottomNav.setOnItemSelectedListener(new DelayedRefreshCallback(this));

        // Uses whatever snapshot FirebaseManager already holds; no network read is started here.
        fetchVersionInfo();

        // On Android 13 and later the notification permission is requested when not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Notifications are scheduled here only when no permission is needed (before Android 13)
        // or it is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            scheduleNotifications();
        }
        // Registers this activity as a connectivity listener; onDestroy posts the matching
        // ListenerTask.
        InternetManager instance = InternetManager.getInstance(this);
        instance.addListener(this);

        // The static instance is read after getInstance, and a null value falls through to the
        // exception at the end of onCreate.
        InternetManager internetManager = InternetManager.instance;
        if (internetManager != null) {
            // Set banner visibility from the current connectivity state
            boolean isConnected = internetManager.connected;
            // Visible only while disconnected, e.g. connected == false gives VISIBLE.
            if (noInternetBanner != null) {
                noInternetBanner.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            }

            // Registered with this activity as lifecycle owner.
            getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, 1));

            // Show the update prompt if a newer version is known
            checkLocalUpdate();

            // "What's New" dialog — shown once per version code.
            {
                // Any failure here, such as the package lookup, is logged and skips only the
                // dialog.
                try {
                    SharedPreferences prefs =
                            getSharedPreferences("AppPrefs", MODE_PRIVATE);
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The version code picks the preference key, e.g. code 7 gives
                    // "whats_new_dialog_shown_7".
                    int majorVersion = (int)(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? pi.getLongVersionCode() : pi.versionCode);
                    String versionName = pi.versionName;
                    String prefKey = "whats_new_dialog_shown_" + majorVersion;
                    // When the update prompt is already showing, the flag is not written, so the
                    // dialog is tried again on a later launch.
                    if (!prefs.getBoolean(prefKey, false) && !updateDialogShown) {
                        if (!isFinishing()) {
                            runOnUiThread(new SettingsRunnable(18, this, versionName));
                        }
                        // The flag is saved even when the activity is finishing and the dialog was
                        // not posted.
                        prefs.edit().putBoolean(prefKey, true).apply();
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "Whats New dialog check failed: " + e.getMessage());
                }
            }

            // Deferred startup work.
            handler.postDelayed(new MainActivityRunnable(this, 5), 800);

            // Handle initial intent (deep link or notification)
            handleIntent(getIntent());
            // The normal path ends here; only a missing InternetManager reaches the throw.
            return;
        }
        // Thrown when InternetManager.instance is still null right after getInstance.
        throw new IllegalStateException("InternetManager not initialized. Call getInstance(Context) first.");
    }

    @Override
    public void onDestroy() {
        // Cleared first so a launch during teardown goes through SplashActivity again.
        isRunning = false; // main activity is gone; next launch should route via SplashActivity
        InternetManager instance = InternetManager.getInstance(this);
        // Posts a ListenerTask for this activity to the manager's main handler instead of calling
        // it directly.
        instance.mainHandler.post(new ListenerTask(instance, this, 0));
        // Drops every delayed MainActivityRunnable so none touches the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // shutdown lets an already submitted task finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Reads the "version" node from the FirebaseManager's cached settings snapshot
     * and stores the latest version code and update URL.
     */
    public final void fetchVersionInfo() {
        // versionChecked is set before the snapshot is checked, so it is true even when no version
        // data exists.
        FirebaseManager firebaseManager = FirebaseManager.getInstance(this);
        versionChecked = true;

        DataSnapshot configSnapshot = firebaseManager.configSnapshot;
        // A null cached snapshot is treated like a missing version node.
        DataSnapshot versionNode = (configSnapshot != null) ? configSnapshot.child("app_settings/version") : null;

        if (versionNode == null || !versionNode.exists()) {
            return;
        }
        try {
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            DataSnapshot codeNode = versionNode.child("code");
            if (codeNode.exists()) {
                Object val = codeNode.getValue();
                // A number is used as is and a string is parsed, e.g. "42" gives 42; any other
                // type gives 0. A non-numeric string throws and the catch skips every edit.
                long code = val instanceof Number ? ((Number) val).longValue()
                        : val instanceof String ? Long.parseLong((String) val) : 0L;
                editor.putLong("latest_version", code);
            }

            DataSnapshot urlNode = versionNode.child("url");
            if (urlNode.exists()) {
                String url = urlNode.getValue(String.class);
                if (url != null && !url.isEmpty()) {
                    // An empty or null URL leaves any earlier saved URL in place.
                    editor.putString("update_url", url);
                }
            }
            editor.apply();
            // The prompt check runs only after new data was saved; with no node it is not called
            // here.
            checkLocalUpdate();
        } catch (Exception ignored) {}
    }

    /**
     * Checks if the local versionCode is lower than the stored latest version
     * and shows the update prompt once while the activity is still valid.
     */
    public final void checkLocalUpdate() {
        // Returns early on a repeat call, so the prompt is posted at most once per activity.
        if (updateDialogShown || isFinishing()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // With no stored value the default 0 never exceeds a positive installed code, so no
        // prompt.
        long firebaseVersion = prefs.getLong("latest_version", 0);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // API 28 and later use the full long code; older devices use the int versionCode.
            long localCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P 
                    ? pInfo.getLongVersionCode() : pInfo.versionCode;

            // Example: stored 12 and installed 11 posts mode 1; stored 11 or lower does nothing.
            if (firebaseVersion > localCode) {
                // Update is available.
                if (!isFinishing() && !updateDialogShown) {
                    // The flag is set before posting, so a second call made before the runnable
                    // runs still returns early.
                    updateDialogShown = true;
                    runOnUiThread(new MainActivityRunnable(this, 1));
                }
            }
        } catch (Exception e) {
            Log.e("UpdateCheck", "Local update check failed: " + e.getMessage());
        }
    }

    /**
     * Extras and data are cleared after reading, so a later handleIntent on the same intent does
     * not repeat the navigation.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        Log.d("MainActivity", "handleIntent: data=" + intent.getData() + ", extras=" + intent.getExtras());

        String target = null;
        if (intent.hasExtra("nav_target")) {
            target = intent.getStringExtra("nav_target");
            intent.removeExtra("nav_target");
            // "downloads" opens that tab and returns at once; a data URI on the same intent stays
            // unhandled.
            if ("downloads".equals(target)) {
                selectTab(R.id.navDownloads);
                return;
            }
            // Reset 'target' if it's empty
            if (target == null || target.isEmpty()) target = null;
        }

        // Fall back to the intent's data URI
        Uri data = intent.getData();
        // A data URI overrides any nav_target value, e.g. nav_target "news" plus a link keeps only
        // the link.
        if (data != null) {
            target = data.toString();
            intent.setData(null);
        }

        // Any other non-empty target, even nav_target "news" with no URI, is stored in
        // pendingTarget and opens the home tab.
        if (target != null && !target.isEmpty()) {
            pendingTarget = target;
            // Switch to Home tab.
            selectTab(R.id.navHome);
            // Notify the already added HomeFragment directly.
            if (homeFragment instanceof HomeFragment && homeFragment.isAdded()) {
                ((HomeFragment) homeFragment).handleIncomingTarget();
            }
        }
    }
    /**
     * Only called for the three tab ids; any other id leaves targetFragment null and returns.
     */
    public final void switchFragment(int itemId) {
        // Skip if the activity is finishing.
        if (isFinishing()) return;

        Fragment targetFragment = null;
        // These tags match the ones onCreate looks up after recreation.
        String tag = "";

        if (itemId == R.id.navHome) {
            if (homeFragment == null) homeFragment = new HomeFragment();
            targetFragment = homeFragment;
            tag = "1";
        } else if (itemId == R.id.navDownloads) {
            if (downloadsFragment == null) downloadsFragment = new DownloadsFragment();
            targetFragment = downloadsFragment;
            tag = "5";
        } else if (itemId == R.id.navNews) {
            if (newsFragment == null) newsFragment = new NewsFragment();
            targetFragment = newsFragment;
            tag = "6";
        }

        // Skip if same fragment is already visible — no state change needed.
        if (targetFragment == null || targetFragment == activeFragment) return;

        // isSwitching is set before the transaction and is not cleared in this method.
        isSwitching = true;
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE); // no transition animation
            if (activeFragment != null) {
                transaction.hide(activeFragment);
                transaction.setMaxLifecycle(activeFragment, Lifecycle.State.STARTED);
            }
            // A fragment is added on its first visit and only shown afterwards, so each keeps its
            // view and state across switches.
            if (!targetFragment.isAdded()) {
                transaction.add(R.id.frameLayout, targetFragment, tag);
            } else {
                transaction.show(targetFragment);
            }
            transaction.setMaxLifecycle(targetFragment, Lifecycle.State.RESUMED);
            transaction.commitAllowingStateLoss();
            // Updated only after a commit that did not throw; after an error the old fragment
            // stays active.
            activeFragment = targetFragment;
        } catch (Exception e) {
            Log.e("MainActivity", "Fragment switch error: " + e.getMessage());
        } finally {
            // Mode 3 is posted 150 ms later whether or not the transaction succeeded.
            handler.postDelayed(new MainActivityRunnable(this, 3), 150);
        }
    }

    public final void scheduleNotifications() {
        // Cancel the unique work named "EsheeqNotifications"
        try {
            // Errors from cancelling are ignored so the new request is still enqueued.
            WorkManager.getInstance(this).cancelUniqueWork("EsheeqNotifications");
        } catch (Exception ignored) {}

        // Constraints: a connected network, no other requirements, no content URI triggers
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotificationWorker.class);
        builder.setConstraints(constraints);
        OneTimeWorkRequest notificationWork = builder.build();
        // KEEP keeps existing unfinished work under this name, but the cancel just above means a
        // fresh request normally replaces it.
        WorkManager.getInstance(this).enqueueUniqueWork("EsheeqNotifications", ExistingWorkPolicy.KEEP, notificationWork);
    }
    /**
     * Used by handleIntent so intent navigation goes through the same path as a tab tap.
     */
    public final void selectTab(int itemId) {
        // If already selected, run the switch directly
        if (bottomNav.getSelectedItemId() == itemId) {
            // The current item is already selected, so switchFragment is called here directly.
            switchFragment(itemId);
        } else {
            // Changing the selection leaves the switch to the item-selected listener set in
            // onCreate.
            bottomNav.setSelectedItemId(itemId);
        }
    }
}
