/*
 * After the device finishes booting, or sends the quick-boot power-on action, it cancels any
 * queued notification job under the unique name "EsheeqNotifications". It then enqueues a fresh
 * one-shot NotificationWorker run that waits for a connected network. The worker reschedules
 * itself under that same name, so this receiver only restarts the chain after a reboot.
 */
package com.my.esheeq.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // Cancel any previously named notification work
            try {
                WorkManager workManager = WorkManager.getInstance(context);
                workManager.cancelUniqueWork("EsheeqNotifications");
            } catch (Exception unused) {
            }
            // This is reached even when the cancel above threw, because that exception is
            // swallowed.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotificationWorker.class);
            builder.setConstraints(constraints);
            OneTimeWorkRequest request = builder.build();
            // With KEEP, a job still queued under this name would stay in place of this request,
            // which is why the cancel runs first.
            WorkManager.getInstance(context).enqueueUniqueWork("EsheeqNotifications", ExistingWorkPolicy.KEEP, request);
        }
    }
}
