/*
 * Drives HomeFragment inside a real MainActivity under Robolectric. The tests check how its
 * WebView loads the remote website, routes links, and shows the loading, back, fullscreen and
 * offline views, and how it exposes script bridges. Each test first calls start, which writes
 * remote settings into the database, applies them as the splash would, and launches MainActivity
 * with from_splash. Connectivity is switched by running the InternetManager's UiUpdateTask
 * directly, and shadows supply the last loaded URL, reload and go-back counts, started activities
 * and toasts.
 */
package app.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.my.esheeq.AppTestBase;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.UiUpdateTask;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeFragmentTest extends AppTestBase {
    MainActivity main;
    HomeFragment home;
    WebView web;

    /** As the splash does: remote settings fetched and applied, then MainActivity from the splash. */
    HomeFragment start(Intent intent) {
        FirebaseManager fm = FirebaseManager.getInstance(app);
        // The saved ads site is set locally while the remote adswebsite below is empty, so the
        // test can see the saved value used as the fallback.
        fm.adsWebsiteUrl = "https://ads.example";
        fm.database.getReference().updateChildren(Map.of("app_settings/website", "https://home.example", "app_settings/adswebsite", ""));
        Task<DataSnapshot> task = fm.database.getReference().get();
        // The database read completes asynchronously, so the test waits for it before calling
        // getResult.
        waitFor(task::isComplete);
        fm.configSnapshot = task.getResult();
        fm.applySettings(fm.configSnapshot);
        // from_splash stops MainActivity from routing back to the splash, and setup takes the
        // activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, intent.putExtra("from_splash", true)).setup().get();
        idle(1500);
        home = (HomeFragment) main.homeFragment;
        web = home.webView;
        // Clears the activities started during startup, so getNextStartedActivity sees only what
        // the test itself triggered.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    HomeFragment start() {
        return start(new Intent(app, MainActivity.class));
    }

    void connectivity(boolean connected) {
        // Running the InternetManager's kind 0 task feeds the app a connectivity report directly;
        // idle then runs the work its listeners posted.
        new UiUpdateTask(InternetManager.getInstance(app), connected, 0).run();
        idle(0);
    }

    @Test
    public void loadsRemoteWebsiteWithSavedAdsSiteAsFallback() {
        start();
        // The remote website is what loads, and adsHost is the saved ads URL's host without scheme
        // or path.
        assertEquals("https://home.example", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://ads.example", home.adsUrl);
        assertEquals("ads.example", home.adsHost);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
    }

    @Test
    public void relativeDeepLinkLoadsAfterTheHomePageFinishes() {
        start(new Intent(app, MainActivity.class).putExtra("nav_target", "ep/1"));
        assertEquals("https://home.example", shadowOf(web).getLastLoadedUrl());
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        // The WebView's provider is wrapped in a proxy that reports a progress of 100 and passes
        // every other call to the real provider, so onPageFinished sees a fully loaded page.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), provider.getClass().getInterfaces(),
                (p, m, a) -> m.getName().equals("getProgress") ? 100 : m.invoke(provider, a)));
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://home.example");
        assertEquals("https://home.example/ep/1", shadowOf(web).getLastLoadedUrl());
        assertNull(home.pendingUrl);
    }

    @Test
    public void urlRulesLoadInPlaceBlockOpenOutsideDownloadOrPlay() {
        start();
        // Granted before the media links below queue a download.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // On the home page, the home host (with or without www) and the ads host load in place;
        // any other host is refused, and nothing opens.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.home.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://ads.example/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/c"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // From an ads page, subdomains of the home host still load in place, and a foreign host is
        // handed to an outside activity with its URL as data.
        web.loadUrl("https://ads.example/p");
        assertFalse(client.shouldOverrideUrlLoading(web, "https://sub.home.example/d"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/e"));
        assertEquals("https://other.example/e", shadowOf(app).getNextStartedActivity().getDataString());
        web.loadUrl("https://third.example/");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/f"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://home.example/g"));

        // A direct .mp4 link is overridden and queued as a download once the posted work runs.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://cdn.example/v/ep.mp4"));
        idle(0);
        assertEquals("http://cdn.example/v/ep.mp4", DownloadHelper.getInstance().downloads.get(0).getUrl());
        // An embed- link opens the player sheet instead of downloading, so the queue keeps its
        // single entry.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://cdn.example/embed-x.mp4"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertEquals(1, DownloadHelper.getInstance().downloads.size());
    }

    @Test
    public void loadingViewShowsOnStartAndHidesOnProgressOrAfterTenSeconds() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starting a page shows the loading view and disables pull-to-refresh; a progress of 80 is
        // enough to hide the view and re-enable refresh.
        client.onPageStarted(web, "https://home.example/a", null);
        assertEquals(View.VISIBLE, home.loadingView.getVisibility());
        assertFalse(home.swipeRefreshLayout.isEnabled());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 80);
        assertEquals(View.GONE, home.loadingView.getVisibility());
        assertTrue(home.swipeRefreshLayout.isEnabled());
        client.onPageStarted(web, "https://home.example/b", null);
        // With no progress report, the view is still up at 9,900 ms and hides at 10,000 ms, the
        // ten-second limit.
        idle(9900);
        assertEquals(View.VISIBLE, home.loadingView.getVisibility());
        idle(100);
        assertEquals(View.GONE, home.loadingView.getVisibility());
    }

    @Test
    public void backButtonShowsOffTheStartPageAndGoesBack() {
        start();
        shadowOf(web).setCanGoBack(true);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // canGoBack is forced true, so only the page URL decides the button: the start page keeps
        // it hidden, any other page shows it, and a click calls goBack once.
        client.onPageStarted(web, "https://home.example", null);
        assertEquals(View.GONE, home.backButtonContainer.getVisibility());
        web.loadUrl("https://home.example/ep/1");
        client.onPageStarted(web, "https://home.example/ep/1", null);
        assertEquals(View.VISIBLE, home.backButtonContainer.getVisibility());
        home.getView().findViewById(R.id.backButton).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void clearCookiesConfirmRemovesCookiesThenReloadsWithoutCache() {
        start();
        CookieManager.getInstance().setCookie("https://home.example", "s=1");
        home.getView().findViewById(R.id.clearCookiesButton).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnConfirmClear).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertNull(CookieManager.getInstance().getCookie("https://home.example"));
        assertEquals(app.getString(R.string.cookies_cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void pullToRefreshReloadsOnlineAndWarnsOffline() {
        start();
        // SwipeRefreshLayout keeps its listener in the private mListener field, which is read by
        // reflection so a refresh can be fired without a gesture.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(home.swipeRefreshLayout, "mListener");
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, home.loadingView.getVisibility());
        // Offline, the reload count stays at 1, and a warning toast is shown instead.
        connectivity(false);
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(app.getString(R.string.no_internet_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenVideoHidesNavigationUntilBack() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] hidden = {false};
        View video = new View(main);
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, home.fullscreenContainer.getVisibility());
        assertSame(video, home.fullscreenContainer.getChildAt(0));
        assertEquals(View.GONE, main.bottomNav.getVisibility());
        // Orientation 0 is SCREEN_ORIENTATION_LANDSCAPE; going back restores 1,
        // SCREEN_ORIENTATION_PORTRAIT, along with the bottom navigation.
        assertEquals(0, main.getRequestedOrientation());
        // The back button leaves fullscreen first and calls the custom view's hide callback
        // instead of navigating.
        home.getView().findViewById(R.id.backButton).performClick();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, home.fullscreenContainer.getVisibility());
        assertEquals(View.VISIBLE, main.bottomNav.getVisibility());
        assertEquals(1, main.getRequestedOrientation());
    }

    @Test
    public void offlineOverlayShowsAndABlankPageReloadsOnReconnect() {
        start();
        connectivity(false);
        assertEquals(View.VISIBLE, home.offlineOverlay.getVisibility());
        web.loadUrl("about:blank");
        connectivity(true);
        assertEquals(View.GONE, home.offlineOverlay.getVisibility());
        assertEquals("https://home.example", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageScriptBridgesQueueTheDownloadAndOpenThePlayer() throws Exception {
        start();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        // The bridges are fetched by the names page script uses and are called through reflection,
        // as a script would call them by name.
        Object download = shadowOf(web).getJavascriptInterface("AndroidDownload");
        download.getClass().getMethod("startDownloadWithQuality", String.class, String.class, String.class)
                .invoke(download, "http://cdn.example/ep1.mp4", "Ep 1", "720p");
        idle(0);
        DownloadModel entry = DownloadHelper.getInstance().downloads.get(0);
        assertEquals("http://cdn.example/ep1.mp4", entry.getUrl());
        assertTrue(entry.getTitle().startsWith("Ep 1"));
        assertEquals("720p", entry.getQuality());
        Object player = shadowOf(web).getJavascriptInterface("AndroidCPlayer");
        player.getClass().getMethod("openCPlayerDialog", String.class, String.class).invoke(player, "http://cdn.example/watch/1", "Ep 2");
        idle(0);
        BottomSheetDialog dialog = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ep 2", ((TextView) dialog.findViewById(R.id.player_title)).getText().toString());
    }
}
