/*
 * JavaScript-callable bridge registered as AndroidCPlayer; each call posts a PlayerDialogTask with
 * code 6 on the fragment's main-looper handler, because it arrives off the UI thread.
 */
package app.home;

import android.webkit.JavascriptInterface;

import app.tasks.PlayerDialogTask;

public final class PlayerBridge {
    public final HomeFragment home;

    public PlayerBridge(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @JavascriptInterface
    public void openCPlayerDialog(String url, String title) {
        HomeFragment homeFragment = this.home;
        homeFragment.handler.post(new PlayerDialogTask(this, url, title, 6));
    }
}
