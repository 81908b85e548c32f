package com.my.esheeq.utils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.e0_2;

import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

/**
 * Each start command re-picks the first download with status 0 or 1 for the foreground
 * notification.
 */
public class DownloadService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        DownloadHelper helper = DownloadHelper.getInstance();

        // Only the first matching download gets the notification, and its id becomes the
        // notification id.
        DownloadModel downloadModel = null;
        for (DownloadModel d : helper.downloads) {
            if (d.getStatus() == 1 || 
                d.getStatus() == 0) {
                downloadModel = d;
                break;
            }
        }

        if (downloadModel != null) {
            Notification notification = DownloadHelper.buildProgressNotification(this, downloadModel);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    e0_2.o(this, downloadModel.getId(), notification);
                } else {
                    startForeground(downloadModel.getId(), notification);
                }
            } catch (Exception e) {
            }
        } else {
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A foreground notification is still posted before the service stops itself.
                try {
                    b0.i_2 builder = new b0.i_2(this, "download_channel_v2");
                    builder.u.icon = R.drawable.baseline_file_download_24;
                    builder.e = b0.i_2.c("Stopping...");
                    builder.i = -2;
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        e0_2.p(this, builder.b());
                    } else {
                        startForeground(9999, builder.b());
                    }
                } catch (Exception e) {
                }
             }
            // The service stops even when the stopping notification could not be posted.
            stopSelf();
        }

        // The service is not recreated after its process is killed; a new start command is needed.
        return Service.START_NOT_STICKY;
    }
}
