/*
 * Posted work tied to a WebPageClient whose host is the home fragment; it hides the loading view
 * only while the fragment is attached, and code 0 also refreshes the back button's visibility.
 */
package app.home;

import app.screens.WebPageClient;

public final class HomeDelayedTask implements Runnable {
    public final int action;
    public final WebPageClient holder;

    public HomeDelayedTask(WebPageClient client, int action) {
        this.action = action;
        this.holder = client;
    }

    @Override
    public final void run() {
        // The cast only holds for clients built with a HomeFragment host, as onCreateView does;
        // any other host throws ClassCastException here.
        HomeFragment homeFragment = (HomeFragment) this.holder.host;
        switch (this.action) {
            case 0: {
                if (homeFragment.isAdded()) {
                    homeFragment.setLoadingVisible(false);
                    HomeFragment.updateBackButton(homeFragment);
                }
                return;
            }
            default: {
                if (homeFragment.isAdded()) {
                    homeFragment.setLoadingVisible(false);
                }
                return;
            }
        }
    }
}
