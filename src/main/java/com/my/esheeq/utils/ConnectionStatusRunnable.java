/*
 * Runs connection status work picked by kind. Kind 8 probes internet access off the main thread
 * for InternetManager. Every other kind updates the splash screen's loading text and progress view
 * for a ConfigListener.
 */
package com.my.esheeq.utils;

import android.view.View;

import com.my.esheeq.SplashActivity;

import screens.ConfigListener;

/**
 * Connection status work; kind picks the task. Kind 8: InternetManager's probe, run on its executor;
 * the result goes to the main handler as UiUpdateTask kind 0, then the next check may start. The
 * (ConfigListener, message) form, kind 0: the server-full notice on the splash.
 */
public final class ConnectionStatusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String message;

    public ConnectionStatusRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.message = null;
    }

    /**
     * This constructor always sets kind 0, so run takes the default branch and shows this message.
     */
    public ConnectionStatusRunnable(ConfigListener configListener, String message) {
        this.kind = 0;
        this.target = configListener;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8: {
                InternetManager internetManager = (InternetManager) this.target;
                // The probe blocks, which is why kind 8 runs on an executor and posts its result
                // to the main handler.
                boolean result = InternetManager.checkInternetAccess();
                internetManager.mainHandler.post(new UiUpdateTask(internetManager, result, 0));
                // The flag is cleared after the result is posted, so a new check cannot start
                // before this one is handed on.
                internetManager.checkInProgress.set(false);
                return;
            }
            default: {
                SplashActivity activity = ((ConfigListener) this.target).activity;
                if (activity.loadingText != null) {
                    activity.loadingText.setText(this.message);
                    activity.loadingText.setTextColor(activity.getColor(android.R.color.holo_red_light));
                }
                // The progress view is hidden even when the loading text is missing.
                if (activity.progressView != null) activity.progressView.setVisibility(View.GONE);
                return;
            }
        }
    }
}
