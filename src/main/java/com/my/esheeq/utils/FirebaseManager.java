package com.my.esheeq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.my.esheeq.R;

import java.util.ArrayList;
import java.util.List;

import s4.c0_2;
import s4.e0_2;

/**
 * Process-wide owner of the database connection and of the remote settings cached in the
 * "AppPrefs" preferences.
 */
public final class FirebaseManager {
    public final android.content.Context context;
    public  n4.f_2 database;

    public static FirebaseManager instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public n4.a_2 configSnapshot = null;

    public boolean connecting = false;
    public boolean serverFull = false;
    public String serverFullMessage = null;

    public final ArrayList listeners = new ArrayList();
    public String notificationsApiUrl = "", telegramChannel = "", telegramGroup = "";
    public String websiteUrl = "", adsWebsiteUrl = "";
    public long latestVersion = 0;

    public FirebaseManager(android.content.Context context) {
        // Keeping only the application context stops the singleton from holding an activity.
        this.context = context.getApplicationContext();
        try {

            // Initialize Firebase
            if (h4.f_2.c().isEmpty()) {
                h4.f_2.f(this.context);
            }
            this.database = n4.f_2.b();

        } catch (Exception e) {
            android.util.Log.e("FirebaseManager", "Error initializing Firebase: " + e.getMessage());
        }

        // Saved values are read before any fetch, so the fields hold the last applied settings, or
        // these placeholders, even when offline. latestVersion defaults to 0.
        SharedPreferences prefs = this.context.getSharedPreferences("AppPrefs", 0);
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
        String updateUrl = prefs.getString("update_url", "");

        // Attach persistent listener for connection state
        if (this.database != null) {
            this.database.a();
            v4.l_2.b(".info/connected");
            s4.f_2 connectedPath = new s4.f_2(".info/connected");
            s4.k_2 repo = this.database.c;
            final n4.d_2 connectedRef = new n4.d_2(repo, connectedPath);
            h5.c_2 connectionListener = new h5.c_2(10, this);
            c0_2 registration = new c0_2(repo, connectionListener, connectedRef.a());
            e0_2 registry = e0_2.b;
            // The registration is stored under its own key. When its query is not the default one,
            // it is also stored under the default-query key, so lookups by either key find it.
            synchronized (registry.a) {
                List registrations = (List) registry.a.get(registration);
                if (registrations == null) {
                    registrations = new ArrayList();
                    registry.a.put(registration, registrations);
                }
                registrations.add(registration);
                if (!registration.f.b()) {
                    s4.e defaultRegistration = registration.a(x4.h.a(registration.f.a));
                    List defaultRegistrations = (List) registry.a.get(defaultRegistration);
                    if (defaultRegistrations == null) {
                        defaultRegistrations = new ArrayList();
                        registry.a.put(defaultRegistration, defaultRegistrations);
                    }
                    defaultRegistrations.add(registration);
                }
                registration.c = true;
                // These checks require a.get() to be false and b to be unset, so a registration
                // can be attached to a registry only once.
                v4.k_2.c(!registration.a.get());
                v4.k_2.c(registration.b == null);
                registration.b = registry;
            }
            repo.k(new androidx.fragment.app.e(connectedRef, registration, 14, false));
        }
    }

    /**
     * The first caller creates the instance, and later contexts are ignored.
     */
    public static synchronized FirebaseManager getInstance(android.content.Context context) {
        if (instance == null) {
            instance = new FirebaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A null error is ignored. Code -11, or a message containing "peak connections limit" in any
     * case, marks the server as full. Nothing here resets serverFull.
     */
    public void handleError(n4.b_2 error) {
        if (error == null) return;

        String message = error.b;
        boolean isServerFull = (error.a == -11)
                || (message != null && message.toLowerCase().contains("peak connections limit"));

        if (isServerFull) {
            serverFull = true;
            serverFullMessage = context.getString(R.string.server_full_error);
            // The notice is posted to the main thread because errors may arrive on other threads.
            mainHandler.post(new a2.g_2(6, this, serverFullMessage));
        }
    }

    /**
     * This does nothing when initialisation failed. Otherwise the offline switch is queued on the
     * repo.
     */
    public void goOffline() {
        if (database != null) {
            database.a();
            s4.k_2 rootRef;
            s4.m_2 mode = s4.m_2.b;
            rootRef = database.c;
            rootRef.k(new s4.g_2(rootRef, 1));
        }
    }

    /**
     * A missing, null or empty string leaves the current field unchanged. Version works
     * differently: latestVersion and update_url reset to 0 and "" whenever the version node is
     * absent.
     */
    public void applySettings(n4.a_2 settings) {
        // Notifications API
        n4.a_2 apiNode = settings.a("app_settings/notifications_api_url");
        if (apiNode.b()) {
            String val = (String) apiNode.c(String.class);
            if (val != null && !val.isEmpty()) notificationsApiUrl = val;
        }

        // Telegram Channel
        n4.a_2 teleNode = settings.a("app_settings/telegram_channel");
        if (teleNode.b()) {
            String val = (String) teleNode.c(String.class);
            if (val != null && !val.isEmpty()) telegramChannel = val;
        }

        // Telegram Group
        n4.a_2 groupNode = settings.a("app_settings/telegram_group");
        if (groupNode.b()) {
            String val = (String) groupNode.c(String.class);
            if (val != null && !val.isEmpty()) telegramGroup = val;
        }

        // Main Website URL
        n4.a_2 webNode = settings.a("app_settings/website");
        if (webNode.b()) {
            String val = (String) webNode.c(String.class);
            if (val != null && !val.isEmpty()) websiteUrl = val;
        }

        // Ads Website URL
        n4.a_2 adsNode = settings.a("app_settings/adswebsite");
        if (adsNode.b()) {
            String val = (String) adsNode.c(String.class);
            if (val != null && !val.isEmpty()) adsWebsiteUrl = val;
        }

        // Version Info
        long code = 0;
        String url = "";
        n4.a_2 versionNode = settings.a("app_settings/version");
        if (versionNode.b()) {
            Object cd = versionNode.a("code").a.d.getValue();
            // The code may be stored as a number or as text. For example, "17" gives 17, while
            // "abc" or any other type leaves 0.
            if (cd instanceof Number) code = ((Number) cd).longValue();
            else if (cd instanceof String) {
                try { code = Long.parseLong((String) cd); } catch (Exception ignored) {}
            }
            n4.a_2 urlNode = versionNode.a("url");
            if (urlNode.b()) url = (String) urlNode.c(String.class);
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
