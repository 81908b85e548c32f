/*
 * Checks the News tab's two Telegram pages inside MainActivity under Robolectric. The tests cover
 * which link each tab loads, how links are kept in place or sent to the Telegram app or outside,
 * and how reload, pull-to-refresh, the Telegram button and the offline view behave. Every test
 * opens a page through page, which sets the channel and group links on FirebaseManager before
 * MainActivity starts. Connectivity is fed in directly through the InternetManager's UiUpdateTask,
 * and opened reports the data of the next started activity.
 */
package app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.esheeq.AppTestBase;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.UiUpdateTask;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class NewsPagesTest extends AppTestBase {
    NewsFragment news;
    FirebaseManager fm;

    /** Remote settings as the splash leaves them, then the News tab of MainActivity. */
    WebPageFragment page(int position) {
        fm = FirebaseManager.getInstance(app);
        fm.telegramChannel = "https://t.me/s/chan";
        fm.telegramGroup = "grp";
        // from_splash keeps MainActivity from routing back to the splash.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_splash", true)).setup().get();
        idle(1500);
        main.bottomNav.setSelectedItemId(R.id.navNews);
        idle(500);
        news = (NewsFragment) main.newsFragment;
        // Jumping without smooth scrolling and then idling lets the pager create the child
        // fragment before it is looked up.
        news.viewPager.setCurrentItem(position, false);
        idle(500);
        shadowOf(app).clearNextStartedActivities();
        // ViewPager2's adapter tags each page fragment with f plus its item id, which here is the
        // position.
        return (WebPageFragment) news.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    void connectivity(boolean connected) {
        new UiUpdateTask(InternetManager.getInstance(app), connected, 0).run();
        idle(0);
    }

    static WebResourceRequest request(String url) {
        // Only getUrl returns a real value; every other method returns true, which suits boolean
        // queries such as isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null means no activity has been started since the last read.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void twoTabsLoadTheChannelAndTheGroupLinks() {
        WebPageFragment channel = page(0);
        assertEquals(app.getString(R.string.news_tab_channel), news.tabLayout.getTabAt(0).getText());
        assertEquals(app.getString(R.string.news_tab_group), news.tabLayout.getTabAt(1).getText());
        assertEquals("https://t.me/s/chan", shadowOf(channel.webView).getLastLoadedUrl());
        news.viewPager.setCurrentItem(1, false);
        idle(500);
        WebPageFragment group = (WebPageFragment) news.getChildFragmentManager().findFragmentByTag("f1");
        assertEquals("https://t.me/grp", shadowOf(group.webView).getLastLoadedUrl());
    }

    @Test
    public void linksStayInThePageOrOpenInTelegramOrOutside() {
        WebView web = page(0).webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both configured links, other t.me/s/ preview pages and non-Telegram hosts all stay in
        // the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://t.me/s/chan")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://t.me/grp")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://t.me/s/other")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://chat.me/a")));
        assertNull(opened());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/other/5")));
        assertEquals("tg://resolve?domain=other&post=5", opened());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/+abc")));
        assertEquals("tg://join?invite=abc", opened());
        // Non-web schemes such as mailto are handed unchanged to an outside app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@example.com")));
        assertEquals("mailto:a@example.com", opened());
    }

    @Test
    public void reloadButtonReloadsOnlineAndWarnsOffline() {
        WebPageFragment page = page(0);
        // The loading view is hidden first, so the click is what makes it visible.
        page.loadingView.setVisibility(View.GONE);
        page.getView().findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        assertEquals(View.VISIBLE, page.loadingView.getVisibility());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://t.me/s/chan");
        // The view hides within 200 ms after the page finishes.
        idle(200);
        assertEquals(View.GONE, page.loadingView.getVisibility());
        connectivity(false);
        page.getView().findViewById(R.id.reloadButton).performClick();
        // Offline, the reload count stays at 1, and a warning toast appears instead.
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        assertEquals(app.getString(R.string.no_internet_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telegramButtonOpensTheAppLinkOrTheLinkOrExplains() {
        // Page 1 is the group tab, so the button follows telegramGroup, which is read again on
        // every click.
        View button = page(1).getView().findViewById(R.id.telegramButton);
        button.performClick();
        assertEquals("https://t.me/grp", opened());
        fm.telegramGroup = "https://t.me/+abc";
        button.performClick();
        assertEquals("tg://join?invite=abc", opened());
        // With activity checks on, Robolectric throws ActivityNotFoundException for intents that
        // no installed app handles, and the button reports this as Telegram not installed.
        shadowOf(app).checkActivities(true);
        button.performClick();
        assertEquals(app.getString(R.string.telegram_not_installed), ShadowToast.getTextOfLatestToast());
        // An empty group link gives a wait-for-data toast, and nothing is opened.
        fm.telegramGroup = "";
        button.performClick();
        assertEquals(app.getString(R.string.loading_data_wait), ShadowToast.getTextOfLatestToast());
        assertNull(opened());
    }

    @Test
    public void pullToRefreshReloadsOnlineAndStopsWithAWarningOffline() {
        WebPageFragment page = page(0);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(page.swipeRefresh, "mListener");
        // The spinner is set by hand because no gesture starts it; a finished page turns it off.
        page.swipeRefresh.setRefreshing(true);
        refresh.onRefresh();
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://t.me/s/chan");
        assertFalse(page.swipeRefresh.isRefreshing());
        connectivity(false);
        // Offline, refresh stops the spinner at once without reloading.
        page.swipeRefresh.setRefreshing(true);
        refresh.onRefresh();
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        assertFalse(page.swipeRefresh.isRefreshing());
        assertEquals(app.getString(R.string.no_internet_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineViewShowsAndABlankPageReloadsOnReconnect() {
        WebPageFragment page = page(0);
        connectivity(false);
        assertEquals(View.VISIBLE, page.offlineView.getVisibility());
        // Going offline shows the offline view and hides the loading view; reconnecting on a blank
        // page reloads the channel URL.
        assertEquals(View.GONE, page.loadingView.getVisibility());
        page.webView.loadUrl("about:blank");
        connectivity(true);
        assertEquals(View.GONE, page.offlineView.getVisibility());
        assertEquals("https://t.me/s/chan", shadowOf(page.webView).getLastLoadedUrl());
    }
}
