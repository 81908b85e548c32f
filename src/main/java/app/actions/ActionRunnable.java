/*
 * Hides a WebPageFragment's loading view from a Runnable that a WebPageClient posts. run reaches
 * the fragment through the client's host field and does nothing once the fragment is no longer
 * added.
 */
package app.actions;

import android.view.View;

import app.screens.WebPageClient;
import app.screens.WebPageFragment;

/**
 * Work posted by a WebPageClient. Kind 12 runs 200 ms after a News page finishes loading and hides
 * its loading view, if the page is still added.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final WebPageClient client;

    public ActionRunnable(int kind, WebPageClient webPageClient) {
        this.kind = kind;
        this.client = webPageClient;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The host is cast without a check, so the client must belong to a WebPageFragment.
        WebPageFragment webPageFragment = (WebPageFragment) this.client.host;
        if (webPageFragment.isAdded()) {
            View loadingView = webPageFragment.loadingView;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
