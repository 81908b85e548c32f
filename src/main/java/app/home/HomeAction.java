/*
 * Runs one fragment action chosen by an integer code on the main-thread handler: 0 after cookies
 * are cleared, 1 to hide the loading view, 2 for the delayed WebView resume that onResume posts,
 * and any other code (3 from onViewCreated) to load settings and URLs.
 */
package app.home;

import android.webkit.WebView;

import app.messages.MessageHelper;

import com.my.esheeq.R;

public final class HomeAction implements Runnable {
    public final int action;
    public final HomeFragment home;

    public HomeAction(HomeFragment homeFragment, int action) {
        this.home = homeFragment;
        this.action = action;
    }

    @Override
    public final void run() {
        HomeFragment homeFragment = this.home;
        switch (this.action) {
            case 0: {
                // Cookies were cleared: notify and reload without cache
                if (homeFragment.isAdded() && homeFragment.getContext() != null) {
                    MessageHelper.showMessage(homeFragment.getContext(), homeFragment.getString(R.string.cookies_cleared));
                }
                // clearCache(true) also drops the disk cache, so the reload fetches the page
                // fresh.
                WebView webView = homeFragment.webView;
                if (webView != null) {
                    webView.clearCache(true);
                    homeFragment.webView.reload();
                }
                return;
            }
            case 1: {
                homeFragment.setLoadingVisible(false);
                return;
            }
            case 2: {
                // The fragment may have been detached during the 300 ms delay that onResume uses,
                // so it must still be attached before the WebView is resumed.
                if (homeFragment.isAdded()) {
                    WebView webView = homeFragment.webView;
                    if (webView != null) {
                        webView.onResume();
                    }
                }
                return;
            }
            default: {
                homeFragment.loadSettingsAndUrls();
                return;
            }
        }
    }
}
