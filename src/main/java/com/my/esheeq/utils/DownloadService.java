/*
 * Foreground service that stays up while a download is pending or running. Each start command
 * scans the shared download list for the first pending or downloading entry. If one is found, the
 * service goes foreground with that entry's progress notification, using the download id as the
 * notification id. If none is found, it briefly goes foreground with a placeholder and stops
 * itself. It cannot be bound.
 */
package com.my.esheeq.utils;

import static com.my.esheeq.model.DownloadModel.STATUS_DOWNLOADING;
import static com.my.esheeq.model.DownloadModel.STATUS_PENDING;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

public class DownloadService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        DownloadHelper helper = DownloadHelper.getInstance();

        DownloadModel downloadModel = null;
        for (DownloadModel d : helper.downloads) {
            if (d.getStatus() == STATUS_DOWNLOADING || 
                d.getStatus() == STATUS_PENDING) {
                downloadModel = d;
                break;
            }
        }

        if (downloadModel != null) {
            Notification notification = DownloadHelper.buildProgressNotification(this, downloadModel);
            try {
                // From API 29 the foreground service type is passed explicitly, and it must be
                // among the types declared for the service in the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(downloadModel.getId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(downloadModel.getId(), notification);
                }
            } catch (Exception e) {
            }
        } else {
             // From API 26, a service launched with startForegroundService must call
             // startForeground promptly or the system raises an error. The stop path therefore
             // still posts a minimal notification, under the fixed id 9999 because no download id
             // is available.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A foreground notification is still posted before the service stops itself.
                try {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_channel_v2");
                    builder.setSmallIcon(R.drawable.baseline_file_download_24);
                    builder.setContentTitle("Stopping...");
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(9999, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    } else {
                        startForeground(9999, builder.build());
                    }
                } catch (Exception e) {
                }
             }
            stopSelf();
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless a
        // new start command arrives.
        return Service.START_NOT_STICKY;
    }
}
