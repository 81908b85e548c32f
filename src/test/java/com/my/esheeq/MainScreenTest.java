/*
 * Drives MainActivity end to end. Two tests run the splash first through SplashFlowTest's helpers,
 * so the database config reaches the update and what's-new dialogs. The other tests open the main
 * screen directly with the from_splash extra. The cases cover bottom-navigation tab switching and
 * its state after recreation, back handling in the home WebView, the notification permission
 * leading to WorkManager scheduling, and the offline banners driven through InternetManager's
 * handler.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import app.home.HomeFragment;
import app.screens.WebPageFragment;

import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.UiUpdateTask;

import downloads.DownloadsFragment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    /** The main screen as the splash opens it, once its first posted steps have run. */
    MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from_splash", true)).setup().get();
        idle(1500);
        return main;
    }

    /** The shown dialogs that hold a view with this id. */
    static List<Dialog> dialogsWith(int id) {
        // ShadowDialog keeps every dialog that was shown, including closed ones, so the result
        // counts dialogs shown so far rather than dialogs still open.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(id) != null).collect(Collectors.toList());
    }

    @Test
    public void newerRemoteVersionShowsUpdateDialogWhoseButtonOpensTheLink() throws Exception {
        // A served version code of 17 makes the main screen offer the update dialog instead of the
        // what's-new dialog, as the next assertions check.
        SplashFlowTest.serve("{\"app_settings\":{\"telegram_channel\":\"c\",\"telegram_group\":\"g\",\"notifications_api_url\":\"https://google.com\","
                + "\"version\":{\"code\":17,\"url\":\"https://dl.example.org/app.apk\"}}}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The intent the splash started is handed to MainActivity, just as the system would open
        // it.
        Robolectric.buildActivity(MainActivity.class, SplashFlowTest.nextStarted()).setup();
        idle(1500);
        assertTrue(dialogsWith(R.id.whatsNewVersion).isEmpty());
        assertEquals(1, dialogsWith(R.id.btnUpdate).size());
        View update = dialogsWith(R.id.btnUpdate).get(0).findViewById(R.id.btnUpdate);
        update.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dl.example.org/app.apk", view.getDataString());
        // From here, Robolectric throws ActivityNotFoundException for intents no activity
        // resolves, so the second click takes the failure path and shows its toast.
        shadowOf(app).checkActivities(true);
        update.performClick();
        idle(0);
        assertEquals("فشل فتح رابط التحديث المجلوب", ShadowToast.getTextOfLatestToast());
        // Blanking update_url changes the toast on the next click, which shows the button reads
        // the stored URL each time it is clicked.
        app.getSharedPreferences("AppPrefs", 0).edit().putString("update_url", "").commit();
        update.performClick();
        idle(0);
        assertEquals("رابط التحديث غير متوفر حالياً", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsNewShowsOncePerVersionCode() {
        // No JSON is served here, so the splash works from the seeded default config.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity first = Robolectric.buildActivity(MainActivity.class, SplashFlowTest.nextStarted()).setup().get();
        idle(1500);
        Dialog whatsNew = dialogsWith(R.id.whatsNewVersion).get(0);
        assertTrue(dialogsWith(R.id.btnUpdate).isEmpty());
        assertEquals(app.getString(R.string.version_prefix, "1.6"), ((TextView) whatsNew.findViewById(R.id.whatsNewVersion)).getText().toString());
        Object description = FirebaseManager.getInstance(app).configSnapshot.child("app_settings/version/description").getValue();
        // The expected text is read from the loaded config snapshot, so this check holds whatever
        // description the defaults contain.
        assertEquals(description, ((TextView) whatsNew.findViewById(R.id.whatsNewDescription)).getText().toString());
        whatsNew.findViewById(R.id.btnWhatsNewClose).performClick();
        assertFalse(whatsNew.isShowing());
        // A second main screen with the same intent stands for reopening the app; the count
        // staying at one shows no new what's-new dialog for the same version.
        Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
        idle(1500);
        assertEquals(1, dialogsWith(R.id.whatsNewVersion).size());
    }

    @Test
    public void bottomNavigationSwitchesTabsKeepingEachFragment() {
        MainActivity main = main();
        Fragment home = main.homeFragment;
        main.findViewById(R.id.navDownloads).performClick();
        idle(200);
        Fragment downloads = main.activeFragment;
        assertTrue(downloads instanceof DownloadsFragment);
        assertTrue(downloads.isVisible());
        // Switching tabs hides the previous fragment rather than removing it, which is why the
        // same instances reappear below.
        assertTrue(home.isHidden());
        main.findViewById(R.id.navNews).performClick();
        idle(200);
        assertTrue(main.newsFragment.isVisible());
        assertTrue(downloads.isHidden());
        main.findViewById(R.id.navHome).performClick();
        idle(200);
        assertSame(home, main.activeFragment);
        assertTrue(home.isVisible());
        // The downloads fragment is found under tag "5". The total of three fragments (home,
        // downloads and news) shows that switching back created nothing new.
        assertSame(downloads, main.fragmentManager.findFragmentByTag("5"));
        assertEquals(3, main.fragmentManager.getFragments().size());
    }

    @Test
    public void recreatedMainKeepsTheSelectedTab() {
        // The controller is kept so recreate can destroy and rebuild this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from_splash", true)).setup();
        idle(1500);
        controller.get().findViewById(R.id.navDownloads).performClick();
        idle(200);
        // After recreation, the selected item, the visible fragment and the fragment count must
        // all come back from saved state without duplicates.
        MainActivity main = controller.recreate().get();
        idle(200);
        assertEquals(R.id.navDownloads, main.bottomNav.getSelectedItemId());
        assertTrue(main.activeFragment instanceof DownloadsFragment);
        assertTrue(main.activeFragment.isVisible());
        assertTrue(main.homeFragment.isHidden());
        assertEquals(3, main.fragmentManager.getFragments().size());
    }

    @Test
    public void backGoesBackInHomeAndOtherwiseExits() {
        MainActivity main = main();
        HomeFragment home = (HomeFragment) main.homeFragment;
        // The WebView's history after the home page and one page more.
        shadowOf(home.webView).pushEntryToHistory("https://google.com");
        // Two history entries let the WebView go back once from the second page.
        shadowOf(home.webView).pushEntryToHistory("https://google.com/page");
        // A fullscreen video is closed first, then the page goes back.
        shadowOf(home.webView).getWebChromeClient().onShowCustomView(new View(main), () -> { });
        main.getOnBackPressedDispatcher().onBackPressed();
        assertNull(home.customView);
        // The first back press only closes the fullscreen view, with no goBack yet.
        assertEquals(0, shadowOf(home.webView).getGoBackInvocations());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(home.webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.navDownloads).performClick();
        idle(200);
        // Off the home tab, back does not navigate anything: it finishes the activity, and idle(0)
        // lets the exit toast appear.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle(0);
        assertTrue(main.isFinishing());
        assertEquals(app.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedNotificationPermissionSchedulesTheNotificationWork() throws Exception {
        MainActivity main = main();
        // The main screen asks for POST_NOTIFICATIONS when it starts, and before the grant no
        // notification work exists.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("EsheeqNotifications").get().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Result 0 is PackageManager.PERMISSION_GRANTED, so this reports the permission as
        // granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // The unique work shows up only after this wait, not straight after the callback.
        idle(2100);
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("EsheeqNotifications").get().isEmpty());
    }

    @Test
    public void bannerAndOfflineViewsFollowConnectivity() {
        MainActivity main = main();
        main.findViewById(R.id.navNews).performClick();
        idle(500);
        List<Fragment> pages = main.newsFragment.getChildFragmentManager().getFragments();
        // Opening the news tab creates child pages, and the first one is a WebPageFragment.
        assertTrue(pages.get(0) instanceof WebPageFragment);
        InternetManager manager = InternetManager.getInstance(app);
        for (boolean connected : new boolean[] {false, true}) {
            // Posting a UiUpdateTask straight to InternetManager's handler updates the UI as a
            // connectivity change would, without touching the shadowed network.
            manager.mainHandler.post(new UiUpdateTask(manager, connected, 0));
            idle(0);
            // Offline is tried first and then online. Every offline view must be VISIBLE while
            // offline and GONE once back online.
            int shown = connected ? View.GONE : View.VISIBLE;
            assertEquals(shown, main.noInternetBanner.getVisibility());
            assertEquals(shown, ((HomeFragment) main.homeFragment).offlineOverlay.getVisibility());
            for (Fragment page : pages) assertEquals(shown, ((WebPageFragment) page).offlineView.getVisibility());
        }
    }
}
