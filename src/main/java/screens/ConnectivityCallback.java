/*
 * Forwards every connectivity change from InternetManager to the splash as a kind 3 UiUpdateTask
 * posted on the UI thread, carrying the new connected flag; the activity is the only state it
 * holds.
 */
package screens;

import com.my.esheeq.SplashActivity;
import com.my.esheeq.utils.ConnectivityListener;
import com.my.esheeq.utils.UiUpdateTask;

/**
 * The splash's InternetManager listener; UiUpdateTask kind 3 is its body.
 */
public final class ConnectivityCallback implements ConnectivityListener {
    public final SplashActivity activity;

    public ConnectivityCallback(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Views are updated only on the UI thread, whichever thread reports the change.
        this.activity.runOnUiThread(new UiUpdateTask(this.activity, isConnected, 3));
    }
}
