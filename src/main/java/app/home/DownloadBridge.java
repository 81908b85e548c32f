package app.home;

import android.webkit.JavascriptInterface;

import app.tasks.DownloadTask;

public final class DownloadBridge {
    public final HomeFragment home;

    public DownloadBridge(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @JavascriptInterface
    public void startDownloadWithQuality(String string, String string2, String string3) {
        HomeFragment homeFragment = this.home;
        homeFragment.handler.post(new DownloadTask(this, string, string2, string3, 1));
    }
}
