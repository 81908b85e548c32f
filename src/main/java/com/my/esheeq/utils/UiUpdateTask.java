/*
 * Applies a connectivity result, with kind choosing the target. Kind 0 updates InternetManager's
 * state and notifies its listeners. Kinds 1 to 3 adjust MainActivity, WebPageFragment and
 * SplashActivity, and any other kind treats the target as a HomeFragment. For screens, value is
 * the connected flag: the offline view follows it, and a regained connection triggers the reload
 * or next step the screen still needs. The target is cast without checks, so a mismatched kind and
 * target throws ClassCastException.
 */
package com.my.esheeq.utils;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.home.HomeFragment;
import app.screens.WebPageFragment;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.SplashActivity;

import java.util.ArrayList;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean value;

    public UiUpdateTask(Object target, boolean value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean connected = this.value;
        // Offline views become visible only when disconnected.
        int visibility = View.GONE;
        Object target = this.target;
        switch (kind) {
            case 0:
                InternetManager internetManager = (InternetManager) target;
                boolean newValue = this.value;
                // Listeners hear only real changes. With connected true, a posted false flips it
                // and each listener gets false once; a second false is ignored.
                if (internetManager.connected != newValue) {
                    internetManager.connected = newValue;
                    // The loop walks a copy, so it sees a fixed list even if the original changes
                    // during a callback.
                    ArrayList listeners = new ArrayList(internetManager.listeners);
                    int size = listeners.size();
                    int index = 0;
                    while (index < size) {
                        Object listener = listeners.get(index);
                        index++;
                        ((ConnectivityListener) listener).onConnectivityChanged(internetManager.connected);
                    }
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                View mainOfflineView = mainActivity.noInternetBanner;
                if (mainOfflineView != null) {
                    if (!connected) {
                        visibility = View.VISIBLE;
                    }
                    mainOfflineView.setVisibility(visibility);
                }
                // fetchVersionInfo runs on each connected update while versionChecked is false, so
                // a version check missed while offline still happens.
                if (connected && !mainActivity.versionChecked) {
                    mainActivity.fetchVersionInfo();
                }
                return;
            case 2:
                WebPageFragment webPageFragment = (WebPageFragment) target;
                boolean pageConnected = this.value;
                View pageOfflineView = webPageFragment.offlineView;
                if (pageOfflineView != null) {
                    if (!pageConnected) {
                        visibility = View.VISIBLE;
                    }
                    pageOfflineView.setVisibility(visibility);
                }

                if (pageConnected) {
                    WebView webView = webPageFragment.webView;
                    // reload only a blank page, and only once the fragment is resumed
                    if (webView != null && (webView.getUrl() == null || webPageFragment.webView.getUrl().equals("about:blank")) && webPageFragment.isResumed()) {
                        webPageFragment.loadContent();
                        return;
                    }
                    return;
                }

                // While disconnected, the loading indicator is hidden so it does not stay up
                // beside the offline view.
                View pageProgressView = webPageFragment.loadingView;
                if (pageProgressView != null) {
                    pageProgressView.setVisibility(View.GONE);
                    return;
                }
                return;
            case 3:
                SplashActivity splashActivity = (SplashActivity) target;
                // Going offline on the splash clears proceeding, so a pending step does not continue.
                if (!this.value) {
                    splashActivity.showOfflineError();
                    splashActivity.proceeding = false;
                } else {
                    TextView statusText = splashActivity.loadingText;
                    if (statusText != null) {
                        statusText.setTextColor(splashActivity.getColor(android.R.color.white));
                        // The text is reset only when it still shows the offline error, so any
                        // other status message is kept.
                        if (splashActivity.loadingText.getText().toString().equals(splashActivity.getString(R.string.offline_error))) {
                            splashActivity.loadingText.setText(splashActivity.getString(R.string.loading_text));
                        }
                    }
                    View splashOfflineView = splashActivity.downloadsButton;
                    if (splashOfflineView != null) {
                        splashOfflineView.setVisibility(View.GONE);
                    }
                    View splashLoadingView = splashActivity.progressView;
                    if (splashLoadingView != null) {
                        splashLoadingView.setVisibility(View.VISIBLE);
                    }
                    // The config check restarts only when the splash is ready, no step is
                    // proceeding and the activity is not finishing. A reconnect therefore does not
                    // start it while a step is under way.
                    if (splashActivity.ready && !splashActivity.proceeding && !splashActivity.isFinishing()) {
                        splashActivity.checkConfigAndProceed();
                    }
                }
                return;
            default:
                HomeFragment homeFragment = (HomeFragment) target;
                View homeOfflineView = homeFragment.offlineOverlay;
                if (homeOfflineView != null) {
                    if (!connected) {
                        visibility = View.VISIBLE;
                    }
                    homeOfflineView.setVisibility(visibility);
                }
                // On a blank page, a fragment that has not handled its target reloads settings and
                // URLs. Otherwise it reopens lastUrl, or does nothing when lastUrl is empty. A
                // page that is not blank is left as it is.
                if (connected && homeFragment.isBlankPage()) {
                    if (!homeFragment.targetHandled) {
                        homeFragment.loadSettingsAndUrls();
                        return;
                    } else {
                        if (homeFragment.lastUrl.isEmpty()) {
                            return;
                        }
                        homeFragment.loadUrl(homeFragment.lastUrl);
                        return;
                    }
                }
                return;
        }
    }
}
