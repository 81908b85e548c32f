/*
 * Static one-call helpers around APIs that exist only on newer Android levels, such as
 * NotificationChannel from API 26, or in java.time. The class is abstract, so it cannot be
 * instantiated directly. Three methods build high-importance notification channels under fixed
 * ids. The others set channel options, job constraints, the configuration color mode, a StrictMode
 * check and a WebView setting, or convert dates.
 */
package com.my.esheeq.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.webkit.WebSettings;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Static wrappers around newer platform and java.time API calls.
 */
public abstract class SystemCompat {

    /**
     * The channel id is fixed and only the visible name comes from the caller; a new channel is
     * not registered until it is passed to NotificationManager.createNotificationChannel.
     */
    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setStorageNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    public static NotificationChannel createInstantChannel() {
        return new NotificationChannel("esheeq_instant", "تنبيهات فورية", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createDownloadChannel(String name) {
        // The id download_channel_v2 is the same one DownloadService uses for its stopping
        // notification, so both post to this channel.
        return new NotificationChannel("download_channel_v2", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static String formatIsoDate(LocalDateTime date) {
        // ISO_LOCAL_DATE keeps only year, month and day and drops the time of day.
        return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("هذه القناة مخصصة لجديد أخبار قصة عشق");
    }

    public static OffsetDateTime toUtcDateTime(Instant instant) {
        // The instant itself is unchanged; only its view is fixed to offset zero, so the date and
        // time fields read as UTC.
        return instant.atOffset(ZoneOffset.UTC);
    }

    public static void setBatteryNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void launchForegroundService(Context context, Intent intent) {
        // startForegroundService requires API 26, and the started service must then call
        // startForeground promptly, which DownloadService does in both branches of onStartCommand.
        context.startForegroundService(intent);
    }

    public static void setConfigColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static void disableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(false);
    }
}
