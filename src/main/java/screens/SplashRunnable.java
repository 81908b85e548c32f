/*
 * Runs one of three splash steps, chosen by kind and posted to run later on the splash. The reveal
 * step sets ready, which ConfigListener.onConnected also checks, so after the reveal either path
 * may call checkConfigAndProceed, and proceeding keeps them from both doing so. Kind 1 passes the
 * splash intent's payload on to MainActivity and closes the splash.
 */
package screens;

import android.content.Intent;

import com.my.esheeq.MainActivity;
import com.my.esheeq.SplashActivity;

/**
 * The splash's posted steps. Kind 0 reveals: the splash is ready, and continues at once when the
 * database is already connecting or the internet is up. Kind 1 runs after loading: opens
 * MainActivity with the splash intent's target. Kind 2 continues once the settings are in: starts
 * loading.
 */
public final class SplashRunnable implements Runnable {
    public final SplashActivity activity;
    public final int kind;

    public SplashRunnable(SplashActivity splashActivity, int kind) {
        this.activity = splashActivity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SplashActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // ready must be set first, because ConfigListener.onConnected ignores connections
                // until it is true.
                activity.ready = true;
                // A connection that came up before the reveal is not reported again, and one that
                // an earlier splash of this process put offline comes back only through
                // checkConfigAndProceed, so the config step starts here when either the database
                // is connecting or the internet is up; offline, it shows the offline error.
                if ((activity.firebaseManager.connecting || activity.internetManager.connected)
                        && !activity.proceeding && !activity.isFinishing()) {
                    activity.checkConfigAndProceed();
                }
                return;
            case 1: {
                // The data URI, nav_target and update_url go on to MainActivity, and from_splash
                // keeps it from routing back here.
                Intent splashIntent = activity.getIntent();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("from_splash", true);
                // Each value is copied only when present, so MainActivity never receives a null
                // extra or data URI from here.
                if (splashIntent.getData() != null) intent.setData(splashIntent.getData());
                if (splashIntent.hasExtra("nav_target"))
                    intent.putExtra("nav_target", splashIntent.getStringExtra("nav_target"));
                if (splashIntent.hasExtra("update_url"))
                    intent.putExtra("update_url", splashIntent.getStringExtra("update_url"));
                activity.startActivity(intent);
                // Finishing removes the splash from the back stack once MainActivity has been
                // launched.
                activity.finish();
                return;
            }
            // Every kind other than 0 and 1 lands here, not only kind 2.
            default:
                SplashActivity.startLoading(activity);
                return;
        }
    }
}
