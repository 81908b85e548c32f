/*
 * Runs deferred work for a WebPageFragment, chosen by kind: kind 0 resumes its WebView, kind 1
 * retries the load when online or shows the offline view otherwise, and any other kind calls
 * loadContent() with no checks. The first two branches check isAdded(), and kind 1 also checks
 * isResumed(), so they do nothing once the fragment is detached.
 */
package app.screens;

import android.view.View;
import android.webkit.WebView;

import com.my.esheeq.utils.InternetManager;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final WebPageFragment owner;

    public DeferredRunnable(WebPageFragment webPageFragment, int kind) {
        this.kind = kind;
        this.owner = webPageFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        WebPageFragment webPageFragment = this.owner;
        switch (kind) {
            case 0:
                if (webPageFragment.isAdded()) {
                    // A null webView is skipped, so onResume() runs only on an existing view.
                    WebView webView = webPageFragment.webView;
                    if (webView != null) {
                        webView.onResume();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Offline, the offline view is shown (VISIBLE) and the loading view is hidden
                // (GONE).
                if (webPageFragment.isAdded() && webPageFragment.isResumed()) {
                    // When connected, loadContent() takes over, and this branch leaves the offline
                    // and loading views untouched.
                    if (InternetManager.getInstance(webPageFragment.requireContext()).connected) {
                        webPageFragment.loadContent();
                        return;
                    }
                    View offlineView = webPageFragment.offlineView;
                    if (offlineView != null) {
                        offlineView.setVisibility(View.VISIBLE);
                    }
                    View loadingView = webPageFragment.loadingView;
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            default:
                webPageFragment.loadContent();
                return;
        }
    }
}
