/*
 * Handles the delete, pause and resume actions sent from a download's notification: it reads the
 * download id from the intent, finds the matching entry in the shared DownloadHelper list and
 * calls the helper method for that action.
 */
package com.my.esheeq.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.my.esheeq.model.DownloadModel;

public class DownloadCancelReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        int downloadId = intent.getIntExtra("extra_download_id", -1);
        // -1 is the default returned when the extra is absent, so an intent without an id is
        // ignored.
        if (downloadId == -1) return;

        DownloadHelper helper = DownloadHelper.getInstance();

        DownloadModel downloadModel = null;
        for (DownloadModel d : helper.downloads) {
            if (d.getId() == downloadId) {
                downloadModel = d;
                break;
            }
        }

        // With no matching download there is nothing left to act on, so only the notification with
        // that id is cleared; an unknown action on a found download does nothing.
        if (downloadModel == null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(downloadId);
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "com.my.esheeq.ACTION_DELETE": helper.cancelDownload(context, downloadModel); break;
            case "com.my.esheeq.ACTION_PAUSE":  helper.pauseDownload(context, downloadModel); break;
            case "com.my.esheeq.ACTION_RESUME": helper.resumeDownload(context, downloadModel); break;
        }
    }
}
