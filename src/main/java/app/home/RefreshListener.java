/*
 * Serves as both the refresh listener and the scroll-up check for the home SwipeRefreshLayout,
 * reading the fragment's online flag and WebView.
 */
package app.home;

import android.view.View;

import app.messages.MessageHelper;

import com.my.esheeq.R;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnChildScrollUpCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

public final class RefreshListener implements OnRefreshListener, OnChildScrollUpCallback {
    public final HomeFragment home;

    public RefreshListener(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    // Pull-to-refresh: reload when online, otherwise warn
    @Override
    public void onRefresh() {
        HomeFragment homeFragment = this.home;
        boolean online = homeFragment.online;
        // A missing WebView takes the warning branch even when online.
        if (online && homeFragment.webView != null) {
            homeFragment.setLoadingVisible(true);
            homeFragment.webView.reload();
        } else {
            MessageHelper.showMessage(homeFragment.getContext(), homeFragment.getString(R.string.no_internet_warning));
        }
        // The spinner stops at once in both branches; progress is shown by the loading view
        // instead, which also keeps the swipe disabled until it is hidden.
        homeFragment.swipeRefreshLayout.setRefreshing(false);
    }

    // Whether the web view can still scroll up
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
        View webView = this.home.webView;
        // Returning true blocks the pull, so a refresh starts only when the WebView is at its top;
        // with no WebView the pull is always allowed.
        boolean canScrollUp = webView != null && webView.canScrollVertically(-1);
        return canScrollUp;
    }
}
