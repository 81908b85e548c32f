/*
 * Runs SplashActivity through its paths: seeding default config into the database, applying a
 * served config as is or filling its gaps, showing server_full_error on a failed read, offering
 * the downloads tab when offline, resuming when connectivity returns, and sending deep links and
 * notification targets through to MainActivity. The static helpers are shared with MainScreenTest.
 * serve writes the JSON that the database reads, read queries a value back, nextStarted polls for
 * the splash's hand-off intent, and offline makes the connectivity probe fail.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;

import downloads.DownloadsFragment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashFlowTest extends AppTestBase {

    /** Puts this JSON on the database's "server" before the app reads it. */
    static void serve(String json) throws Exception {
        // The file sits in the app's files directory, so serve must run before the splash first
        // reads the database.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase_database.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a value back through the database's public API. */
    static Object read(String path) {
        // idle(0) lets the get task complete on the looper. getResult throws if the task failed or
        // has not finished.
        FirebaseDatabase.getInstance().goOnline();
        Task<DataSnapshot> task = FirebaseDatabase.getInstance().getReference(path).get();
        idle(0);
        return task.getResult().getValue();
    }

    /** Lets the splash run until it opens the next activity; null when it opens none. */
    static Intent nextStarted() {
        Intent next = null;
        // The loop polls at most 80 times at 100 ms of simulated time each, about eight simulated
        // seconds, and stops at the first started activity. getNextStartedActivity consumes that
        // intent, so a second call returns the next one.
        for (int i = 0; i < 80 && next == null; i++) {
            idle(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /** Runs body with the connectivity probe failing, as on a phone with no internet. */
    static void offline(Runnable body) throws Exception {
        String port = System.getProperty("http.proxyPort");
        // The port is bound and then closed at once by try-with-resources, so nothing listens on
        // it and connections made through the proxy on that port are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            body.run();
        } finally {
            // The previous proxy port is put back even if body throws, so later code in the same
            // test reaches the probe again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void firstRunSeedsDefaultsAppliesThemAndOpensMain() {
        // A saved downloads list is loaded into DownloadHelper during the splash's setup, before
        // it hands off to the main screen.
        app.getSharedPreferences("EsheeqDownloads", 0).edit().putString("downloads_list", "[{\"id\":3,\"title\":\"t\"}]").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("t", DownloadHelper.getInstance().downloads.get(0).getTitle());
        assertEquals(app.getString(R.string.version_prefix, "1.6"), ((TextView) splash.findViewById(R.id.version_info)).getText().toString());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_splash", false));
        assertTrue(splash.isFinishing());
        FirebaseManager manager = FirebaseManager.getInstance(app);
        assertEquals(16, manager.latestVersion);
        assertEquals("sample_group", manager.configSnapshot.child("app_settings/telegram_group").getValue());
        // The value goes through Number because the database may return it as a Long. Reading it
        // back shows the defaults were written to the database, not only kept in FirebaseManager.
        assertEquals(16L, ((Number) read("app_settings/version/code")).longValue());
        assertEquals("https://google.com", read("app_settings/notifications_api_url"));
    }

    @Test
    public void completeDatabaseIsAppliedAsIs() throws Exception {
        // The version code is served as the string "17", and the next assertions show it is still
        // parsed to 17.
        serve("{\"app_settings\":{\"telegram_channel\":\"https://t.me/s/mine\",\"telegram_group\":\"mine\","
                + "\"notifications_api_url\":\"https://api.example.org/n\",\"website\":\"https://site.example.org\","
                + "\"version\":{\"code\":\"17\",\"url\":\"https://dl.example.org/app.apk\"}}}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        FirebaseManager manager = FirebaseManager.getInstance(app);
        assertEquals("https://t.me/s/mine", manager.telegramChannel);
        assertEquals("https://api.example.org/n", manager.notificationsApiUrl);
        assertEquals("https://site.example.org", manager.websiteUrl);
        assertEquals(17, manager.latestVersion);
        // The served update URL is stored in AppPrefs, where the update button later reads it.
        assertEquals("https://dl.example.org/app.apk", app.getSharedPreferences("AppPrefs", 0).getString("update_url", ""));
        // With every setting already present, no extra default key such as adswebsite is written.
        assertNull(read("app_settings/adswebsite"));
    }

    @Test
    public void partialDatabaseKeepsItsValuesAndGetsOnlyMissingDefaults() throws Exception {
        // Only website and the version code are present, so the other settings are missing.
        serve("{\"app_settings\":{\"website\":\"https://site.example.org\",\"version\":{\"code\":20}}}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("https://site.example.org", read("app_settings/website"));
        assertEquals("sample_group", read("app_settings/telegram_group"));
        // telegram_group gets its default, but version/title is not added, and the served code 20
        // is kept over the default.
        assertNull(read("app_settings/version/title"));
        assertEquals(20, FirebaseManager.getInstance(app).latestVersion);
    }

    @Test
    public void failedReadShowsServerFull() throws Exception {
        // Truncated JSON makes the read fail: the splash shows server_full_error, hides its
        // progress view, sets serverFull and never opens the main screen.
        serve("{\"app_settings\":");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.server_full_error), splash.loadingText.getText().toString());
        assertEquals(View.GONE, splash.progressView.getVisibility());
        assertTrue(FirebaseManager.getInstance(app).serverFull);

        // With no database configured, a new splash ends at the same error.
        FirebaseManager.getInstance(app).database = null;
        SplashActivity unconfigured = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.server_full_error), unconfigured.loadingText.getText().toString());
    }

    @Test
    public void updateRulesFailWholeOrWriteOnlyTheirKeys() {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Two keys under a are written first, so the later checks can see whether a failed update
        // changed them.
        root.updateChildren(Map.of("a/b", 1, "a/c", 2));
        idle(0);
        // An update whose keys include a .sv key, a .value key, or both a path and its own child
        // (a/b and a/b/c) throws. Nothing from it is written: a/c stays 2 and x stays absent.
        assertThrows(DatabaseException.class, () -> root.updateChildren(Map.of("a/c", 9, "a/b/.sv", "timestamp")));
        assertThrows(DatabaseException.class, () -> root.updateChildren(Map.of("a/c", 9, "a/.value", 3)));
        assertThrows(DatabaseException.class, () -> root.updateChildren(Map.of("x", 1, "a/b", 5, "a/b/c", 6)));
        // A valid multi-path update sets only the keys it names, so a/c keeps 2 while a/b becomes
        // 7; numbers read back as Long.
        root.updateChildren(Map.of("a/b", 7, "d/e", "f"));
        idle(0);
        assertEquals(Map.of("b", 7L, "c", 2L), read("a"));
        assertEquals("f", read("d/e"));
        assertNull(read("x"));
    }

    @Test
    public void offlineSplashOffersTheDownloadsTab() throws Exception {
        // A one-element array carries the activity out of the lambda, which can only capture
        // effectively final locals.
        SplashActivity[] splash = new SplashActivity[1];
        offline(() -> {
            splash[0] = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertNull(nextStarted());
        });
        // These checks run after the proxy port has been restored: the splash still shows its
        // offline state, because it stopped rather than retrying on its own.
        assertEquals(app.getString(R.string.offline_error), splash[0].loadingText.getText().toString());
        assertEquals(View.VISIBLE, splash[0].downloadsButton.getVisibility());
        // Clicking the downloads button finishes the splash, and the started main screen opens on
        // the downloads tab.
        splash[0].downloadsButton.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(splash[0].isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(500);
        assertTrue(main.activeFragment instanceof DownloadsFragment);
        assertEquals(R.id.navDownloads, main.bottomNav.getSelectedItemId());
    }

    @Test
    public void splashContinuesWhenConnectivityReturns() throws Exception {
        SplashActivity[] splash = new SplashActivity[1];
        offline(() -> {
            splash[0] = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertNull(nextStarted());
        });
        // A fresh connectivity check, with the probe answering again, lets the waiting splash
        // carry on: it restores the loading text, hides the downloads button and opens the main
        // screen.
        InternetManager.getInstance(app).checkConnectivity();
        Intent next = nextStarted();
        assertEquals(app.getString(R.string.loading_text), splash[0].loadingText.getText().toString());
        assertEquals(View.GONE, splash[0].downloadsButton.getVisibility());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deepLinksAndTargetsAreRoutedThroughTheSplash() {
        Uri link = Uri.parse("https://google.com/watch/1");
        // A main screen opened directly with a link finishes itself and starts the splash instead.
        MainActivity direct = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertTrue(direct.isFinishing());
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, toSplash).setup();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        MainActivity main = controller.get();
        idle(1000);
        assertEquals(main.homeFragment, main.activeFragment);
        assertNull(main.pendingTarget);
        // After the splash passes the link on, the main screen is on home with pendingTarget
        // consumed, and the URL is waiting in HomeFragment's pendingUrl.
        assertEquals(link.toString(), ((app.home.HomeFragment) main.homeFragment).pendingUrl);
        // With the main screen running, the splash hands a notification's target straight on.
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("nav_target", "downloads")).setup();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle(500);
        assertTrue(main.activeFragment instanceof DownloadsFragment);
        assertFalse(main.isFinishing());
    }
}
