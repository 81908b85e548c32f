/*
 * Relays database events to the splash: a new connection may start the config check, and a
 * full-server message is handed to the UI thread for display.
 */
package screens;

import com.my.esheeq.SplashActivity;
import com.my.esheeq.utils.ConnectionStatusRunnable;

/**
 * The splash's entry in FirebaseManager.listeners: told when the database connects and when the
 * server is full.
 */
public final class ConfigListener {
    public final SplashActivity activity;

    public ConfigListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    /**
     * The database is connected: the config step starts if the splash is revealed and no request
     * is in flight.
     */
    public void onConnected() {
        SplashActivity activity = this.activity;
        // ready keeps a connection that arrives before the reveal from starting anything,
        // proceeding stops a second config request, and a finishing splash is left alone.
        if (activity.ready && !activity.proceeding && !activity.isFinishing()) {
            activity.checkConfigAndProceed();
        }
    }

    /**
     * The server is full: its message is shown on the splash.
     */
    public void onServerFull(String message) {
        this.activity.runOnUiThread(new ConnectionStatusRunnable(this, message));
    }
}
