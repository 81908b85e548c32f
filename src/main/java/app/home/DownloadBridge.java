/*
 * Exposes a JavaScript-callable method, registered on the home WebView as AndroidDownload, that
 * hands each call to the fragment's main-looper handler as a DownloadTask with code 1.
 */
package app.home;

import android.webkit.JavascriptInterface;

import app.tasks.DownloadTask;

public final class DownloadBridge {
    public final HomeFragment home;

    public DownloadBridge(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @JavascriptInterface
    public void startDownloadWithQuality(String url, String title, String quality) {
        HomeFragment homeFragment = this.home;
        homeFragment.handler.post(new DownloadTask(this, url, title, quality, 1));
    }
}
