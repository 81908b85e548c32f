/*
 * Hosts a WebView that browses a home site and an ads site whose URLs come from FirebaseManager
 * config. onCreateView sets up the WebView, its clients, two JavaScript bridges, pull-to-refresh
 * and the back and clear-cookies buttons. onViewCreated registers for connectivity changes and,
 * 250 ms later, posts HomeAction code 3, which runs loadSettingsAndUrls. That method fills the
 * URLs and hosts, consumes MainActivity's pending target once, and loads the home page if nothing
 * is shown yet. All helper runnables share one main-looper handler, and onDestroyView destroys the
 * WebView and clears that handler.
 */
package app.home;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.screens.CustomWebChromeClient;
import app.screens.WebPageClient;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.ConnectivityListener;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ListenerTask;
import com.my.esheeq.utils.SystemCompat;
import com.my.esheeq.utils.UiUpdateTask;

import com.google.firebase.database.DataSnapshot;

public class HomeFragment
extends Fragment
implements ConnectivityListener {
    public WebView webView;
    public ConstraintLayout loadingView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown only by updateBackButton, when the page is off the start pages and the WebView has
     * history.
     */
    public View backButtonContainer;
    public View offlineOverlay;
    public FrameLayout fullscreenContainer;
    /**
     * Non-null while a full-screen custom view sits in fullscreenContainer; the back button then
     * closes it instead of navigating, and hideCustomView notifies customViewCallback.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public String homeHost;
    public String adsHost;
    public String homeUrl;
    public String adsUrl;
    /**
     * Set by loadUrl to whatever it actually sent to the WebView, which is homeUrl when a request
     * was deferred.
     */
    public String lastUrl;
    /**
     * Makes the target handling and first home load in loadSettingsAndUrls happen once per
     * fragment instance, even if settings are loaded again.
     */
    public boolean targetHandled = false;
    /**
     * Set by loadUrl when a request is deferred behind the home page; this class never reads it
     * back.
     */
    public String pendingUrl = null;
    /**
     * Updated by onCreateView and onConnectivityChanged; pull-to-refresh reloads only while it is
     * true.
     */
    public boolean online = true;
    /**
     * Bound to the main looper so runnables posted from JavaScript bridge calls, which arrive off
     * the UI thread, touch views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final HomeAction hideLoadingRunnable = new HomeAction(this, 1);

    /**
     * One shared instance so onPause can cancel exactly the delayed resume that onResume posted.
     */
    public final HomeAction resumeRunnable = new HomeAction(this, 2);

    /**
     * Empty strings keep the comparisons and string joins below working before settings have
     * loaded.
     */
    public HomeFragment() {
        this.homeUrl = "";
        this.adsUrl = "";
        this.homeHost = "";
        this.adsHost = "";
        this.lastUrl = "";
    }

    public static String extractHost(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                String host = Uri.parse(url).getHost();
                // Retry with a scheme when the value is a bare host
                if (host == null && !url.contains("://")) {
                    host = Uri.parse("http://".concat(url)).getHost();
                }
                if (host != null) {
                    String lower = host.toLowerCase();
                    return lower.startsWith("www.") ? lower.substring(4) : lower;
                }
            }
            catch (Exception exception) {
            }
        }
        return "";
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim().toLowerCase();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if ((url = url.replace("https://", "").replace("http://", "")).startsWith("www.")) {
            url = url.substring(4);
        }
        return url;
    }

    // Hides the back button on blank and start pages, or when there is no history
    public static void updateBackButton(HomeFragment homeFragment) {
        if (homeFragment.webView != null && homeFragment.isAdded() && homeFragment.backButtonContainer != null) {
            String url = homeFragment.webView.getUrl();
            boolean onStartPage = true;
            if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
                String current = HomeFragment.normalizeUrl(url);
                String home = HomeFragment.normalizeUrl(homeFragment.homeUrl);
                String ads = HomeFragment.normalizeUrl(homeFragment.adsUrl);
                // An empty home or ads key is skipped, so an unset URL never matches the current
                // page.
                if ((home.isEmpty() || !current.equals(home)) && (ads.isEmpty() || !current.equals(ads))) {
                    try {
                        String path = Uri.parse(url).getPath();
                        if (path != null && !path.isEmpty() && !path.equals("/")) {
                            onStartPage = false;
                        }
                    }
                    catch (Exception exception) {
                        // A URL that fails to parse is treated as a real page, so the button may
                        // still show.
                        onStartPage = false;
                    }
                }
            }
            // Even off a start page, the button is hidden when the WebView has nothing to go back
            // to.
            homeFragment.backButtonContainer.setVisibility(onStartPage || !homeFragment.webView.canGoBack() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancels a resume queued by a recent onResume so it cannot undo the pause within its 300
        // ms delay.
        this.handler.removeCallbacks(this.resumeRunnable);
        WebView webView = this.webView;
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView webView = this.webView;
        if (webView != null) {
            // The delayed resumeRunnable checks isAdded before it resumes the WebView.
            this.handler.postDelayed(this.resumeRunnable, 300L);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        // The listener is removed in onDestroyView through a ListenerTask posted on
        // InternetManager's handler.
        InternetManager.getInstance(this.requireContext()).addListener(this);
        HomeAction homeAction = new HomeAction(this, 3);
        // Code 3 falls to HomeAction's default branch, so loadSettingsAndUrls runs 250 ms after
        // the view exists, not inside onViewCreated.
        this.handler.postDelayed(homeAction, 250L);
    }

    /**
     * Takes MainActivity's pendingTarget and clears it before use so it is applied once, resolves
     * relative targets, and loads the result only if it is an http(s) URL on the home or ads host.
     */
    public final void handleIncomingTarget() {
        if (!(this.getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity)this.getActivity();
        String target = mainActivity.pendingTarget;
        if (target != null && !target.isEmpty()) {
            mainActivity.pendingTarget = null;
            Log.d("HomeFragment", "handleIncomingTarget: target=".concat(target));
            if (!target.isEmpty()) {
                // Relative targets are resolved against the home or ads site
                if (!target.startsWith("http")) {
                    // Relative targets prefer homeUrl and fall back to adsUrl.
                    String base = !this.homeUrl.isEmpty() ? this.homeUrl : this.adsUrl;
                    if (!base.isEmpty()) {
                        if (!base.endsWith("/") && !target.startsWith("/")) {
                            target = base + "/" + target;
                        } else if (base.endsWith("/") && target.startsWith("/")) {
                            target = base + target.substring(1);
                        } else {
                            target = base.concat(target);
                        }
                    } else {
                        // With neither URL known the target is dropped without loading or logging.
                        target = "";
                    }
                }
                if (!target.isEmpty() && this.isSiteUrl(target)) {
                    this.loadUrl(target);
                } else if (!target.isEmpty()) {
                    Log.d("HomeFragment", "handleIncomingTarget: ignored target=".concat(target));
                }
            }
        }
    }

    /**
     * True only for http or https URLs, in any case, whose host after extractHost exactly equals
     * homeHost or adsHost; subdomains such as "m.example.com" do not match "example.com".
     */
    private boolean isSiteUrl(String url) {
        try {
            String scheme = Uri.parse(url).getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return false;
            }
        }
        catch (Exception exception) {
            return false;
        }
        String host = HomeFragment.extractHost(url);
        if (host.isEmpty()) {
            return false;
        }
        return host.equals(this.homeHost) || host.equals(this.adsHost);
    }

    /**
     * Reverses full-screen mode: hides and empties the container, clears customView, tells the
     * WebView through the callback, then restores the window flag, forces portrait and shows the
     * bottom navigation again; it does nothing if no custom view is shown.
     */
    public final void hideCustomView() {
        if (this.customView == null) {
            return;
        }
        this.fullscreenContainer.setVisibility(View.GONE);
        this.fullscreenContainer.removeView(this.customView);
        this.customView = null;
        if (this.customViewCallback != null) {
            this.customViewCallback.onCustomViewHidden();
        }
        if (this.getActivity() != null) {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            View view = this.getActivity().findViewById(R.id.bottomNavView);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null URL (nothing loaded yet) or about:blank counts as blank; a missing WebView does not,
     * so no first load is attempted without one.
     */
    public final boolean isBlankPage() {
        WebView webView = this.webView;
        return webView != null && (webView.getUrl() == null || this.webView.getUrl().equals("about:blank"));
    }

    /**
     * Non-empty "website" and "adswebsite" values under app_settings override FirebaseManager's
     * defaults after trimming; if either is missing or empty, or there is no config, the default
     * for that URL is used. Hosts are recomputed on every call, while the target and first-load
     * step runs once.
     */
    public final void loadSettingsAndUrls() {
        if (this.isAdded() && this.getContext() != null) {
            FirebaseManager firebaseManager = FirebaseManager.getInstance(this.requireContext());
            DataSnapshot configSnapshot = firebaseManager.configSnapshot;
            DataSnapshot appSettings;
            if (configSnapshot != null) {
                appSettings = configSnapshot.child("app_settings");
            } else {
                appSettings = null;
            }
            if (appSettings != null && appSettings.exists()) {
                String website = appSettings.child("website").getValue(String.class);
                String adsWebsite = appSettings.child("adswebsite").getValue(String.class);
                this.homeUrl = website != null && !website.isEmpty() ? website.trim() : firebaseManager.websiteUrl;
                this.adsUrl = adsWebsite != null && !adsWebsite.isEmpty() ? adsWebsite.trim() : firebaseManager.adsWebsiteUrl;
            } else {
                this.homeUrl = firebaseManager.websiteUrl;
                this.adsUrl = firebaseManager.adsWebsiteUrl;
            }
            this.homeHost = HomeFragment.extractHost(this.homeUrl);
            this.adsHost = HomeFragment.extractHost(this.adsUrl);
            // The flag is set before handleIncomingTarget, so the once-only step is not repeated
            // even if loading fails.
            if (!this.targetHandled) {
                this.targetHandled = true;
                this.handleIncomingTarget();
                // Home is loaded only when the target step left the WebView blank.
                if (this.isBlankPage()) {
                    if (!this.homeUrl.isEmpty()) {
                        this.loadUrl(this.homeUrl);
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the URL is null, the fragment is detached or there is no WebView; otherwise
     * it shows the loading view and loads.
     */
    public final void loadUrl(String url) {
        Log.d("HomeFragment", "loadUrl: url=" + url + ", isAdded=" + this.isAdded() + ", webViewIsNull=" + (this.webView == null));
        if (url == null) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }
        if (this.webView == null) {
            return;
        }
        // Wakes the WebView in case onPause left it paused.
        this.webView.onResume();
        // On a blank page, open the home site first and remember the requested URL
        if (!url.equals(this.homeUrl) && !url.equals(this.adsUrl) && this.isBlankPage()) {
            this.pendingUrl = url;
            this.lastUrl = this.homeUrl;
            this.setLoadingVisible(true);
            this.webView.loadUrl(this.homeUrl);
            return;
        }
        this.lastUrl = url;
        this.setLoadingVisible(true);
        this.webView.loadUrl(url);
    }

    /**
     * While loading, the swipe gesture is disabled so a pull cannot start a second reload.
     */
    public final void setLoadingVisible(boolean visible) {
        View view = this.loadingView;
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        SwipeRefreshLayout layout = this.swipeRefreshLayout;
        if (layout != null) {
            layout.setEnabled(!visible);
        }
    }

    @Override
    public final void onConnectivityChanged(boolean connected) {
        // The flag is stored at once and the UI change is posted as UiUpdateTask code 4 on the
        // main handler.
        this.online = connected;
        UiUpdateTask uiUpdateTask = new UiUpdateTask(this, connected, 4);
        this.handler.post(uiUpdateTask);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
        this.webView = root.findViewById(R.id.webView);
        this.loadingView = root.findViewById(R.id.loading);
        this.swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        this.backButtonContainer = root.findViewById(R.id.backButtonContainer);
        ImageView backButton = root.findViewById(R.id.backButton);
        ImageView clearCookiesButton = root.findViewById(R.id.clearCookiesButton);
        this.offlineOverlay = root.findViewById(R.id.offline_overlay);
        this.fullscreenContainer = root.findViewById(R.id.fullscreen_container);
        if (this.webView != null) {
            this.webView.setBackgroundColor(Color.BLACK);
            this.webView.setLayerType(View.LAYER_TYPE_NONE, null);
            this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setOffscreenPreRaster(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SystemCompat.disableSafeBrowsing(settings);
            }
            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Mobile Safari/537.36");
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            // Both clients get the fragment as host; HomeDelayedTask later casts that host back to
            // HomeFragment.
            this.webView.setWebViewClient(new WebPageClient(1, this));
            this.webView.setWebChromeClient(new CustomWebChromeClient(1, this));
            // Page scripts reach the bridges under the names AndroidDownload and AndroidCPlayer.
            this.webView.addJavascriptInterface(new DownloadBridge(this), "AndroidDownload");
            this.webView.addJavascriptInterface(new PlayerBridge(this), "AndroidCPlayer");
        }
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.BLACK);
            this.swipeRefreshLayout.setColorSchemeResources(R.color.red);
            this.swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
            // Two separate RefreshListener instances serve the refresh and scroll-up roles; both
            // only read the fragment.
            this.swipeRefreshLayout.setOnChildScrollUpCallback(new RefreshListener(this));
        }
        if (backButton != null) {
            backButton.setOnClickListener(new NavClickListener(this, 0));
        }
        if (clearCookiesButton != null) {
            clearCookiesButton.setOnClickListener(new NavClickListener(this, 1));
        }
        boolean connected = InternetManager.getInstance(this.requireContext()).connected;
        this.online = connected;
        if (this.offlineOverlay != null) {
            int visibility = connected ? View.GONE : View.VISIBLE;
            this.offlineOverlay.setVisibility(visibility);
        }
        return root;
    }

    @Override
    public final void onDestroyView() {
        // The WebView is stopped and destroyed before the handler is cleared of every callback and
        // message (a null token matches all), so no queued HomeAction reaches it afterwards.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
        }
        this.handler.removeCallbacksAndMessages(null);
        InternetManager internetManager = InternetManager.getInstance(this.requireContext());
        ListenerTask listenerTask = new ListenerTask(internetManager, this, 0);
        // Listener removal is handed to InternetManager's own main handler as a ListenerTask with
        // code 0.
        internetManager.mainHandler.post(listenerTask);
        super.onDestroyView();
    }
}
