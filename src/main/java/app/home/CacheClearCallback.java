/*
 * Ignores the value the WebView callback delivers and posts HomeAction code 0 to the fragment's
 * main-thread handler, which notifies the user and reloads without cache.
 */
package app.home;

import android.webkit.ValueCallback;

public final class CacheClearCallback implements ValueCallback {
    public final HomeFragment home;

    public CacheClearCallback(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        HomeFragment homeFragment = this.home;
        homeFragment.handler.post(new HomeAction(homeFragment, 0));
    }
}
