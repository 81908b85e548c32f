package app.home;

import android.webkit.JavascriptInterface;

import app.tasks.PlayerDialogTask;

public final class PlayerBridge {
    public final HomeFragment home;

    public PlayerBridge(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @JavascriptInterface
    public void openCPlayerDialog(String string, String string2) {
        HomeFragment homeFragment = this.home;
        homeFragment.handler.post(new PlayerDialogTask(this, string, string2, 6));
    }
}
