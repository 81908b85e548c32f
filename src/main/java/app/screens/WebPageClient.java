/*
 * Routes WebView navigation and load events to one of two hosts, chosen by kind: a WebPageFragment
 * for kind 0 and a HomeFragment for kind 1. For kind 0 it drives the swipe and loading indicators,
 * hides the Telegram join button with CSS, and sends app links to other apps. For the home kind,
 * handleUrl decides which links stay in place, play, download or leave the app. onPageFinished
 * records the home host, injects a click bridge and loads any pending URL. SSL errors cancel the
 * load for every kind.
 */
package app.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.actions.ActionRunnable;
import app.home.HomeAction;
import app.home.HomeDelayedTask;
import app.home.HomeFragment;
import app.player.PlayerLauncher;

import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;

public final class WebPageClient extends WebViewClient {
    public final int kind;
    public final Fragment host;

    public WebPageClient(int kind, Fragment fragment) {
        this.kind = kind;
        this.host = fragment;
    }

    /**
     * Returns true when the WebView must not load url itself. The checks run in order: null or
     * javascript: URLs load normally, player patterns open PlayerLauncher, direct media links are
     * queued with DownloadHelper, and then the current and target hosts are classed as home or
     * ads. A home or ads target loads in place. From the ads host, any other target is sent out as
     * an ACTION_VIEW intent. All other cases are blocked.
     */
    public boolean handleUrl(WebView webView, String url) {
        HomeFragment homeFragment = (HomeFragment) this.host;
        if (url == null || url.startsWith("javascript:")) {
            return false;
        }
        String lowerCase = url.toLowerCase();
        if (lowerCase.contains("cdnplus") || lowerCase.contains("mp4plus") || lowerCase.contains("/embed-")) {
            String title = webView.getTitle();
            if (title == null || title.isEmpty() || title.equals("about:blank")) {
                title = "مشاهدة وتحميل";
            }
            PlayerLauncher.open(homeFragment.requireContext(), url, title);
            return true;
        }
        if (lowerCase.contains(".mp4") || lowerCase.contains(".mkv") || lowerCase.contains(".m3u8")) {
            String videoTitle = webView.getTitle();
            if (videoTitle == null || videoTitle.isEmpty() || videoTitle.equals("about:blank")) {
                // The fallback name is Video_ followed by System.currentTimeMillis(), so untitled
                // downloads started at different times get different names.
                videoTitle = "Video_" + System.currentTimeMillis();
            }
            DownloadHelper.getInstance().enqueueDownload(homeFragment.requireContext(), url, videoTitle, null);
            return true;
        }
        // While homeHost is empty, which lasts until onPageFinished sets it, host filtering is
        // skipped and every remaining URL loads in place.
        if (homeFragment.homeHost.isEmpty()) {
            return false;
        }
        String currentHost = HomeFragment.extractHost(webView.getUrl());
        String targetHost = HomeFragment.extractHost(url);
        // An empty host counts as the home host
        boolean currentIsHome = currentHost.isEmpty() || currentHost.equals(homeFragment.homeHost) || (!homeFragment.homeHost.isEmpty() && currentHost.endsWith("." + homeFragment.homeHost));
        // A subdomain matches through the leading dot: with adsHost "ads.com", "x.ads.com" matches
        // but "badads.com" does not.
        boolean currentIsAds = currentHost.equals(homeFragment.adsHost) || (!homeFragment.adsHost.isEmpty() && currentHost.endsWith("." + homeFragment.adsHost));
        boolean targetIsHome = targetHost.isEmpty() || targetHost.equals(homeFragment.homeHost) || (!homeFragment.homeHost.isEmpty() && targetHost.endsWith("." + homeFragment.homeHost));
        boolean targetIsAds = targetHost.equals(homeFragment.adsHost) || (!homeFragment.adsHost.isEmpty() && targetHost.endsWith("." + homeFragment.adsHost));
        // A current host that counts as both home and ads is judged as home, where a target
        // outside both is blocked without opening anything.
        if (currentIsHome) {
            if (targetIsHome || targetIsAds) {
                homeFragment.setLoadingVisible(true);
                return false;
            }
        } else if (currentIsAds) {
            if (targetIsHome || targetIsAds) {
                homeFragment.setLoadingVisible(true);
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK starts it in its own task. A failed start is ignored and the
                // URL stays blocked.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeFragment.startActivity(intent);
            } catch (Exception e) {
            }
        } else if (targetIsHome || targetIsAds) {
            homeFragment.setLoadingVisible(true);
            return false;
        }
        return true;
    }

    @Override // android.webkit.WebViewClient
    public void onPageCommitVisible(WebView webView, String url) {
        // Only kind 1 schedules HomeDelayedTask 1, 250 ms after the new page becomes visible.
        switch (this.kind) {
            case 1:
                ((HomeFragment) this.host).handler.postDelayed(new HomeDelayedTask(this, 1), 250L);
                break;
            default:
                super.onPageCommitVisible(webView, url);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        switch (this.kind) {
            case 0:
                super.onPageFinished(webView, url);
                WebPageFragment webPageFragment = (WebPageFragment) this.host;
                // Stops the pull-to-refresh spinner that RefreshListener left running for an
                // online reload.
                webPageFragment.swipeRefresh.setRefreshing(false);
                webPageFragment.handler.postDelayed(new ActionRunnable(12, this), 200L);
                // The style is appended after each finished load, because every new document
                // starts without it.
                webView.evaluateJavascript("var style = document.createElement('style');style.innerHTML = 'a.tgme_channel_join_telegram { display: none !important; }';document.head.appendChild(style);", null);
                break;
            default:
                HomeFragment homeFragment = (HomeFragment) this.host;
                Handler handler = homeFragment.handler;
                // Home work runs only when getProgress() reports 100; at lower progress this
                // callback does nothing.
                if (webView.getProgress() >= 100) {
                    handler.postDelayed(new HomeDelayedTask(this, 0), 500L);
                    // A full load cancels the 10-second hide fallback that onPageStarted posted,
                    // which leaves HomeDelayedTask 0 pending 500 ms out.
                    handler.removeCallbacks(homeFragment.hideLoadingRunnable);
                    String pageHost = HomeFragment.extractHost(url);
                    // The finished host becomes homeHost unless it is empty, is the ads host, or
                    // contains either excluded provider name; e.g. finishing on "m.site.com" makes
                    // handleUrl treat that host as home.
                    if (!pageHost.isEmpty() && !pageHost.equals(homeFragment.adsHost) && !pageHost.contains("google") && !pageHost.contains("facebook")) {
                        homeFragment.homeHost = pageHost;
                    }
                    // The capture-phase listener, set by the true argument, sees clicks before the
                    // page's own handlers. Player links go to AndroidCPlayer, and media links that
                    // carry a quality label go to AndroidDownload. A media link without a label
                    // falls through to handleUrl, which downloads it with no quality.
                    webView.evaluateJavascript("document.addEventListener('click', function(e) {\n    var cplayerBtn = e.target.closest('.cplayer-btn, .cplayer-grid a');\n    if (cplayerBtn) {\n        var href = cplayerBtn.getAttribute('href') || '';\n        if (href && href !== '#' && !href.startsWith('javascript:') && !href.endsWith('/cplayer') && !href.endsWith('/cplayer/')) {\n            e.preventDefault();\n            e.stopPropagation();\n            var title = document.title || '';\n            var titleEl = document.querySelector('.player-title, .episode-title, h1, .cplayer-header-card h2');\n            if (titleEl) title = titleEl.innerText.trim();\n            window.AndroidCPlayer.openCPlayerDialog(href, title);\n            return;\n        }\n    }\n    var anchor = e.target.closest('a');\n    if (anchor) {\n        var href = anchor.getAttribute('href') || '';\n        if (href.indexOf('.mp4') !== -1 || href.indexOf('.mkv') !== -1 || href.indexOf('.m3u8') !== -1) {\n            var qualityLabel = '';\n            var qualitySpan = anchor.querySelector('.quality-label');\n            if (qualitySpan) {\n                qualityLabel = qualitySpan.innerText.trim();\n            } else {\n                var group = anchor.closest('.quality-group');\n                if (group) {\n                    var titleSpan = group.querySelector('.quality-title span');\n                    if (titleSpan) {\n                        qualityLabel = titleSpan.innerText.trim();\n                    }\n                }\n            }\n            if (qualityLabel) {\n                e.preventDefault();\n                e.stopPropagation();\n                window.AndroidDownload.startDownloadWithQuality(href, document.title, qualityLabel);\n            }\n        }\n    }\n}, true);", null);
                    String pendingUrl = homeFragment.pendingUrl;
                    if (pendingUrl != null && !pendingUrl.isEmpty()) {
                        String nextUrl = homeFragment.pendingUrl;
                        // pendingUrl is cleared before loadUrl so the onPageFinished of that load
                        // does not load it again.
                        homeFragment.pendingUrl = null;
                        webView.loadUrl(nextUrl);
                        break;
                    }
                }
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.kind) {
            case 0:
                super.onPageStarted(webView, url, bitmap);
                WebPageFragment webPageFragment = (WebPageFragment) this.host;
                // During a pull-to-refresh the spinner already shows progress, so the full loading
                // view is shown only for other loads.
                if (!webPageFragment.swipeRefresh.isRefreshing()) {
                    View view = webPageFragment.loadingView;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                break;
            default:
                HomeFragment homeFragment = (HomeFragment) this.host;
                homeFragment.setLoadingVisible(true);
                Handler handler = homeFragment.handler;
                HomeAction homeAction = homeFragment.hideLoadingRunnable;
                handler.removeCallbacks(homeAction);
                // The earlier post of the same runnable is removed first, so only one 10-second
                // hide fallback is pending per load.
                handler.postDelayed(homeAction, 10000L);
                HomeFragment.updateBackButton(homeFragment);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 0:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                WebPageFragment webPageFragment = (WebPageFragment) this.host;
                // This overload fires for subresources too, so a failed image also stops the
                // spinner and hides the loading view.
                webPageFragment.swipeRefresh.setRefreshing(false);
                View view = webPageFragment.loadingView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    break;
                }
                break;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Every kind cancels the request on any SSL error, so a page with a certificate error does
        // not load.
        switch (this.kind) {
            case 0:
                sslErrorHandler.cancel();
                break;
            default:
                sslErrorHandler.cancel();
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                // Subframe navigations load in place; only main-frame URLs are checked.
                if (!webResourceRequest.isForMainFrame()) {
                    return false;
                }
                String url = webResourceRequest.getUrl().toString();
                WebPageFragment webPageFragment = (WebPageFragment) this.host;
                if (url != null) {
                    String channelLink = FirebaseManager.getInstance(webPageFragment.requireContext()).telegramChannel;
                    String groupLink = FirebaseManager.getInstance(webPageFragment.requireContext()).telegramGroup;
                    // The group link gets the same bare-name expansion as the button listener,
                    // while the channel link is compared exactly as stored.
                    if (groupLink == null || groupLink.isEmpty()) {
                        groupLink = "";
                    } else if (!groupLink.startsWith("http")) {
                        groupLink = "https://t.me/".concat(groupLink);
                    }
                    if (!url.equals(channelLink) && !url.equals(groupLink) && !url.contains("t.me/s/")) {
                        if (url.contains("t.me/")) {
                            String appLink = WebPageFragment.telegramAppLink(url);
                            if (!appLink.isEmpty()) {
                                webPageFragment.openTelegramLink(appLink);
                                return true;
                            }
                        }
                        // A non-http scheme is offered to other apps; if starting one throws, the
                        // exception is swallowed and the WebView tries the URL itself.
                        if (!url.startsWith("http")) {
                            try {
                                webPageFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return false;
            default:
                if (!webResourceRequest.isForMainFrame()) {
                    return false;
                }
                return handleUrl(webView, webResourceRequest.getUrl().toString());
        }
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // This String overload serves WebView versions that do not call the request overload; kind
        // 1 routes it through the same handleUrl.
        switch (this.kind) {
            case 1:
                return handleUrl(webView, url);
            default:
                return super.shouldOverrideUrlLoading(webView, url);
        }
    }
}
