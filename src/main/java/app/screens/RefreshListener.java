/*
 * Drives pull-to-refresh for a WebPageFragment: a pull reloads the WebView when the device is
 * online, and the gesture starts only once the WebView is scrolled to its top.
 */
package app.screens;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messages.MessageHelper;

import com.my.esheeq.R;
import com.my.esheeq.utils.InternetManager;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
    public final WebPageFragment owner;

    public RefreshListener(WebPageFragment webPageFragment) {
        this.owner = webPageFragment;
    }

    @Override
    public void onRefresh() {
        WebPageFragment webPageFragment = this.owner;
        if (InternetManager.getInstance(webPageFragment.requireContext()).connected) {
            webPageFragment.webView.reload();
            return;
        }
        // No reload runs when offline, so the spinner the gesture started is stopped here; when
        // online it stays until the page client clears it on finish or error.
        webPageFragment.swipeRefresh.setRefreshing(false);
        MessageHelper.showMessage(webPageFragment.getContext(), webPageFragment.getString(R.string.no_internet_warning));
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        View view = this.owner.webView;
        // canScrollVertically(-1) is true while content lies above, so SwipeRefreshLayout lets the
        // WebView scroll instead of refreshing; a null WebView lets the refresh start.
        return view != null && view.canScrollVertically(-1);
    }
}
