/*
 * Holds one process-wide handle to the Firebase realtime database and the cached app settings:
 * notification API URL, channel and group links, website and ads URLs, and latest version code.
 * The constructor loads these from the AppPrefs shared preferences, falling back to built-in
 * defaults, and then watches the connection state node. applySettings overwrites the fields from a
 * fetched settings snapshot and writes them back under the same preference keys, so the next
 * launch starts from the last fetched values. handleError flags the server-full case, and
 * goOffline closes the connection once settings are read.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.my.esheeq.R;

import java.util.ArrayList;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public final class FirebaseManager {
    public final Context context;
    public  FirebaseDatabase database;

    /**
     * Created lazily by getInstance. The constructor does not assign it, so calling the
     * constructor directly gives a second, separate manager.
     */
    public static FirebaseManager instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public DataSnapshot configSnapshot = null;

    public boolean connecting = false;
    /**
     * Set by handleError and never cleared in this class. serverFullMessage holds the localized
     * text that goes with it.
     */
    public boolean serverFull = false;
    public String serverFullMessage = null;

    public final ArrayList listeners = new ArrayList();
    public String notificationsApiUrl = "", telegramChannel = "", telegramGroup = "";
    public String websiteUrl = "", adsWebsiteUrl = "";
    public long latestVersion = 0;

    public FirebaseManager(Context context) {
        this.context = context.getApplicationContext();
        try {

            // Initialize Firebase
            if (FirebaseApp.getApps(this.context).isEmpty()) {
                FirebaseApp.initializeApp(this.context);
            }
            this.database = FirebaseDatabase.getInstance();

        } catch (Exception e) {
            // If initialisation throws, database stays null. Preferences are still loaded, but no
            // connection listener is attached and goOffline does nothing.
            Log.e("FirebaseManager", "Error initializing Firebase: " + e.getMessage());
        }

        SharedPreferences prefs = this.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String defaultNotificationsApiUrl = "https://google.com";
        String defaultTelegramChannel = "https://t.me/s/sample_channel";
        String defaultTelegramGroup = "sample_group";
        String defaultWebsiteUrl = "https://google.com";
        String defaultAdsWebsiteUrl = "https://google.com";

        notificationsApiUrl = prefs.getString("notifications_api_url", defaultNotificationsApiUrl);
        telegramChannel = prefs.getString("telegram_channel", defaultTelegramChannel);
        telegramGroup = prefs.getString("telegram_group", defaultTelegramGroup);
        websiteUrl = prefs.getString("website_url", defaultWebsiteUrl);
        adsWebsiteUrl = prefs.getString("adswebsite_url", defaultAdsWebsiteUrl);
        latestVersion = prefs.getLong("latest_version", 0);

        // Attach persistent listener for connection state
        if (this.database != null) {
            // .info/connected is the database's built-in boolean node that reports whether this
            // client currently has a server connection.
            final DatabaseReference connectedRef = this.database.getReference(".info/connected");
            ConnectionStateListener connectionListener = new ConnectionStateListener(10, this);
            connectedRef.addValueEventListener(connectionListener);
        }
    }

    public static synchronized FirebaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public void handleError(DatabaseError error) {
        if (error == null) return;

        String message = error.getMessage();
        // Either test is enough. Code USER_CODE_EXCEPTION counts as full whatever the text. A
        // message such as "Peak connections limit reached" also counts, because it is lower-cased
        // before the substring check.
        boolean isServerFull = (error.getCode() == DatabaseError.USER_CODE_EXCEPTION)
                || (message != null && message.toLowerCase().contains("peak connections limit"));

        if (isServerFull) {
            serverFull = true;
            serverFullMessage = context.getString(R.string.server_full_error);
            // Posted to the main looper, so the runnable gets the message on the UI thread even
            // when the error arrives on another thread.
            mainHandler.post(new SettingsRunnable(6, this, serverFullMessage));
        }
    }

    /**
     * This does nothing when initialisation failed. Otherwise the database goes offline.
     */
    public void goOffline() {
        if (database != null) {
            database.goOffline();
        }
    }

    public void applySettings(DataSnapshot settings) {
        // Notifications API
        DataSnapshot apiNode = settings.child("app_settings/notifications_api_url");
        if (apiNode.exists()) {
            String val = apiNode.getValue(String.class);
            // Each setting is replaced only by a non-empty string. A missing, null or empty node
            // keeps the value already loaded from preferences or defaults.
            if (val != null && !val.isEmpty()) notificationsApiUrl = val;
        }

        // Telegram Channel
        DataSnapshot teleNode = settings.child("app_settings/telegram_channel");
        if (teleNode.exists()) {
            String val = teleNode.getValue(String.class);
            if (val != null && !val.isEmpty()) telegramChannel = val;
        }

        // Telegram Group
        DataSnapshot groupNode = settings.child("app_settings/telegram_group");
        if (groupNode.exists()) {
            String val = groupNode.getValue(String.class);
            if (val != null && !val.isEmpty()) telegramGroup = val;
        }

        // Main Website URL
        DataSnapshot webNode = settings.child("app_settings/website");
        if (webNode.exists()) {
            String val = webNode.getValue(String.class);
            if (val != null && !val.isEmpty()) websiteUrl = val;
        }

        // Ads Website URL
        DataSnapshot adsNode = settings.child("app_settings/adswebsite");
        if (adsNode.exists()) {
            String val = adsNode.getValue(String.class);
            if (val != null && !val.isEmpty()) adsWebsiteUrl = val;
        }

        // Version Info
        long code = 0;
        String url = "";
        // Unlike the string settings, the version code has no fallback. A missing version node, a
        // missing code or an unparseable string such as "abc" resets latestVersion to 0. Both 16
        // and "16" give 16.
        DataSnapshot versionNode = settings.child("app_settings/version");
        if (versionNode.exists()) {
            Object cd = versionNode.child("code").getValue();
            if (cd instanceof Number) code = ((Number) cd).longValue();
            else if (cd instanceof String) {
                try { code = Long.parseLong((String) cd); } catch (Exception ignored) {}
            }
            DataSnapshot urlNode = versionNode.child("url");
            // update_url is kept only in preferences, not in a field. It is saved as an empty
            // string when the version node is absent.
            if (urlNode.exists()) url = urlNode.getValue(String.class);
        }
        latestVersion = code;

        // Save all to SharedPreferences
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .edit()
                .putString("notifications_api_url", notificationsApiUrl)
                .putString("telegram_channel", telegramChannel)
                .putString("telegram_group", telegramGroup)
                .putString("website_url", websiteUrl)
                .putString("adswebsite_url", adsWebsiteUrl)
                .putLong("latest_version", latestVersion)
                .putString("update_url", url)
                .apply();

    }
}
