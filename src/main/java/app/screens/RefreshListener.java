package app.screens;

import android.view.View;

import app.ui.MessageHelper;

import com.my.esheeq.R;
import com.my.esheeq.utils.InternetManager;

public final class RefreshListener implements r1.j_2, r1.i_2 {
    public final WebPageFragment owner;

    public RefreshListener(WebPageFragment webPageFragment) {
        this.owner = webPageFragment;
    }

    /**
     * Offline, refreshing must be cleared here, because no reload runs that would end it in
     * onPageFinished.
     */
    @Override
    public void a() {
        WebPageFragment webPageFragment = this.owner;
        if (InternetManager.getInstance(webPageFragment.J()).connected) {
            webPageFragment.webView.reload();
            return;
        }
        webPageFragment.swipeRefresh.setRefreshing(false);
        MessageHelper.showMessage(webPageFragment.o(), webPageFragment.r(R.string.no_internet_warning));
    }

    @Override
    public boolean b() {
        View view = this.owner.webView;
        return view != null && view.canScrollVertically(-1);
    }
}
