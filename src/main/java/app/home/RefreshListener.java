package app.home;

import android.view.View;

import app.messages.MessageHelper;

import com.my.esheeq.R;

import r1.i_2;
import r1.j_2;

public final class RefreshListener implements j_2, i_2 {
    public final HomeFragment home;

    public RefreshListener(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    // Pull-to-refresh: reload when online, otherwise warn
    @Override
    public void a() {
        HomeFragment homeFragment = this.home;
        boolean bl = homeFragment.online;
        if (bl && homeFragment.webView != null) {
            homeFragment.setLoadingVisible(true);
            homeFragment.webView.reload();
        } else {
            MessageHelper.showToast(homeFragment.o(), homeFragment.r(R.string.no_internet_warning));
        }
        homeFragment.swipeRefreshLayout.setRefreshing(false);
    }

    // Whether the web view can still scroll up
    @Override
    public boolean b() {
        View webView = this.home.webView;
        boolean bl = webView != null && webView.canScrollVertically(-1);
        return bl;
    }
}
