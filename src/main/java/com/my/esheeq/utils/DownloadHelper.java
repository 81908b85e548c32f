/*
 * Runs a singleton HTTP downloader that writes videos into an app folder under the public
 * Downloads directory. enqueueDownload cleans the title, makes it unique and starts a pending
 * record on a four-thread pool; runDownload streams the bytes, resumes partial files with a Range
 * request and updates the notifications. Pause, resume and cancel only change the shared record's
 * status and cancelled flag. The running loop checks those between chunks. The list is saved to
 * SharedPreferences as JSON, and updateService keeps a download service running while any record
 * is pending or downloading.
 */
package com.my.esheeq.utils;

import static com.my.esheeq.model.DownloadModel.STATUS_DOWNLOADING;
import static com.my.esheeq.model.DownloadModel.STATUS_PENDING;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import callbacks.DownloadCompleteRunnable;
import callbacks.DownloadListener;
import app.messages.MessageHelper;
import tasks.IndexedRunnable;
import app.common.ToastRunnable;

/**
 * Every caller goes through getInstance, so the download list, the URL set, the id counter and the
 * thread pool are shared across the app.
 */
public final class DownloadHelper {
    /**
     * Created lazily by getInstance and never reset here.
     */
    public static DownloadHelper instance;
    public DownloadListener listener;
    /**
     * Copy-on-write, so the UI thread and the download threads can iterate it while others add or
     * remove records, with no ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<DownloadModel> downloads = new CopyOnWriteArrayList<>();
    /**
     * URLs being started, checked by enqueueDownload to stop a second tap from starting the same
     * URL twice; wrapped as synchronized because several threads touch it.
     */
    public final Set<String> activeUrls = Collections.synchronizedSet(new HashSet<>());
    /**
     * Posts UI refreshes and callbacks to the main thread, whatever thread the download runs on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most four downloads run at the same time; further tasks wait in the pool's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Holds the highest id handed out; loadDownloads raises it to the largest saved id, so new ids
     * never collide with restored ones.
     */
    public final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Set on the first loadDownloads call so the list is restored and auto-paused only once per
     * instance.
     */
    public boolean restored = false;

    /**
     * The TLS setup changes the default socket factory for every HttpsURLConnection in the
     * process, not just for this class.
     */
    public DownloadHelper() {
        installTrustAllSsl();
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two helpers with separate
     * lists.
     */
    public static synchronized DownloadHelper getInstance() {
        if (instance == null) instance = new DownloadHelper();
        return instance;
    }

    /**
     * Picks the unit from the base-1024 logarithm, e.g. 1536 gives log ratio 1.06, so group 1 and
     * "1.5 KB". Sizes of a terabyte or more stay in GB, and zero or negative gives "0 B".
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        if (digitGroups >= units.length) digitGroups = units.length - 1;
        return String.format("%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Same scaling as formatBytes but takes a double rate. The caller appends "/s", e.g. 1,000,000
     * bytes per second gives "976.6 KB".
     */
    public static String formatSpeed(double bytes) {
        if (bytes <= 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        if (digitGroups >= units.length) digitGroups = units.length - 1;
        return String.format("%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Chooses a string resource by magnitude: 45 gives seconds, 125 gives minutes and seconds (2,
     * 5), and 3725 gives 62 minutes, so hours and minutes (1, 2). Zero or negative gives the
     * "moments" text.
     */
    public static String formatDuration(Context context, long totalSeconds) {
        if (totalSeconds <= 0) return context.getString(R.string.time_moments);
        if (totalSeconds < 60) return context.getString(R.string.time_seconds, totalSeconds);
        long minutes = totalSeconds / 60;
        if (minutes < 60)
            return context.getString(R.string.time_min_sec, minutes, totalSeconds % 60);
        else {
            return context.getString(R.string.time_hour_min, minutes / 60, minutes % 60);
        }
    }

    /**
     * The permission checked depends on the API level: READ_MEDIA_VIDEO from 33,
     * READ_EXTERNAL_STORAGE from 29, otherwise WRITE_EXTERNAL_STORAGE. It must match the set
     * requested in requestStoragePermission.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestStoragePermission(Context context) {
        // Mirrors the API-level split in hasStoragePermission, so the permission requested is the
        // one later checked.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{
                Manifest.permission.READ_MEDIA_VIDEO
        } : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        } : new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (context instanceof MainActivity) {
            // The result comes back to MainActivity's permission callback with request code 100.
            ActivityCompat.requestPermissions(
                    (MainActivity) context,
                    perms,
                    100
            );
        } else {
            // The request needs an activity; otherwise only the explanation is shown
            String msg = context.getString(R.string.permission_storage_required_long);
            if (msg != null && !msg.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(new ToastRunnable(1, context, msg));
            }
        }
    }

    /**
     * Only API 26 and up has channels. Callers invoke this before each notify, which the platform
     * allows for a channel that already exists.
     */
    public static void createNotificationChannel(NotificationManager manager, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = SystemCompat.createDownloadChannel(
                    context.getString(R.string.notification_channel_name)
            );
            channel.setDescription(context.getString(R.string.notification_channel_desc));
            SystemCompat.enableChannelVibration(channel);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the ongoing notification shown when a download starts. Its pause and delete buttons
     * send broadcasts to DownloadCancelReceiver carrying the download id.
     */
    public static Notification buildProgressNotification(Context context, DownloadModel download) {
        Intent pauseIntent = new Intent(context, DownloadCancelReceiver.class).setAction("com.my.esheeq.ACTION_PAUSE").putExtra("extra_download_id", download.getId());
        // Each action uses its own request-code offset from the id (resume +10, pause +20, delete
        // +30), so PendingIntents for different actions and downloads do not overwrite each
        // other's extras under FLAG_UPDATE_CURRENT.
        PendingIntent pPauseIntent = PendingIntent.getBroadcast(context, download.getId() + 20, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent deleteIntent = new Intent(context, DownloadCancelReceiver.class).setAction("com.my.esheeq.ACTION_DELETE").putExtra("extra_download_id", download.getId());
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, download.getId() + 30, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_channel_v2");
        builder.setSmallIcon(R.drawable.baseline_file_download_24);
        builder.setContentTitle(download.getTitle());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.addAction(R.drawable.baseline_pause_24, context.getString(R.string.action_pause_notification), pPauseIntent);
        builder.addAction(R.drawable.baseline_delete_24, context.getString(R.string.btn_delete), pDeleteIntent);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        int progress = download.getProgress();
        // Both size strings must be known to show a determinate bar. Otherwise the bar spins, as
        // when a record has not yet received its first size update.
        if (download.getDownloadedSize() != null && download.getTotalSize() != null) {
            String level2Text = download.getDownloadedSize() + " / " + download.getTotalSize();
            String level3Text = context.getString(R.string.status_size_prefix, download.getDownloadedSize() + " / " + download.getTotalSize());

            builder.setSubText(context.getString(R.string.status_downloading) + " (" + progress + "%)");
            builder.setContentText(level2Text);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(level3Text);
            builder.setStyle(bigText);

            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(100, 0, true);
        }
        return builder.build();
    }

    /**
     * Posts under the download id itself, so it replaces the progress notification in place;
     * runDownload and pauseDownload both rely on that.
     */
    public static void showPausedNotification(Context context, NotificationManager manager, DownloadModel download) {
        Intent resumeIntent = new Intent(context, DownloadCancelReceiver.class).setAction("com.my.esheeq.ACTION_RESUME").putExtra("extra_download_id", download.getId());
        PendingIntent pResumeIntent = PendingIntent.getBroadcast(context, download.getId() + 10, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent deleteIntent = new Intent(context, DownloadCancelReceiver.class).setAction("com.my.esheeq.ACTION_DELETE").putExtra("extra_download_id", download.getId());
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, download.getId() + 30, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_channel_v2");
        builder.setSmallIcon(R.drawable.baseline_file_download_24);
        builder.setContentTitle(download.getTitle());
        builder.setSubText(context.getString(R.string.status_paused) + " (" + download.getProgress() + "%)");
        builder.setContentText(download.getDownloadedSize() + " / " + download.getTotalSize());

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(context.getString(R.string.status_paused) + " " + context.getString(R.string.status_at) + " " + download.getProgress() + "%\n" + context.getString(R.string.status_size_prefix, download.getDownloadedSize() + " / " + download.getTotalSize()));
        builder.setStyle(bigText);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);
        builder.setGroup("com.my.esheeq.PAUSED_GROUP");
        builder.addAction(R.drawable.baseline_file_download_24, context.getString(R.string.action_resume), pResumeIntent);
        builder.addAction(R.drawable.baseline_delete_24, context.getString(R.string.btn_delete), pDeleteIntent);

        manager.notify(download.getId(), builder.build());
    }

    /**
     * Tapping opens MainActivity with a "downloads" navigation extra; CLEAR_TOP reuses an existing
     * instance rather than stacking a new one.
     */
    public static void showCompleteNotification(Context context, NotificationManager manager, DownloadModel download) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("nav_target", "downloads").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, download.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_channel_v2");
        builder.setSmallIcon(R.drawable.baseline_file_download_24);
        builder.setContentTitle(download.getTitle());
        builder.setContentText(context.getString(R.string.download_complete_title));
        builder.setSubText(context.getString(R.string.download_complete_subtext));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(context.getString(R.string.download_complete_expanded, download.getTotalSize(), download.getFilePath()));
        builder.setStyle(bigText);

        builder.setAutoCancel(true);
        builder.setContentIntent(pIntent);
        // Offset by 1000 so the completion notice stays when runDownload cancels the progress
        // notification under the plain id.
        manager.notify(download.getId() + 1000, builder.build());
    }

    /**
     * Asks only for the size, with a HEAD request first. A 200 answer falls through to
     * Content-Length; a 206 answer like "bytes 0-1/5000" gives 5000. A non-numeric total makes
     * parseLong throw, which yields 0.
     */
    public static long fetchContentLength(String url) {
        HttpURLConnection con = null;
        try {
            URL address = new URL(url);
            con = (HttpURLConnection) address.openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(10000);
            int responseCode = con.getResponseCode();
            // If HEAD is not 200, a plain GET limited to the first two bytes is tried, and a
            // partial answer gives the total after the "/" of its Content-Range. Any other status
            // or exception returns 0.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The HEAD connection is closed before a new GET is opened on the same URL.
                con.disconnect();
                con = (HttpURLConnection) address.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
                con.setRequestProperty("Range", "bytes=0-1");
                responseCode = con.getResponseCode();
            }
            String contentRange = con.getHeaderField("Content-Range");
            if (responseCode == HttpURLConnection.HTTP_PARTIAL && contentRange != null && contentRange.contains("/")) {
                return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
            }
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return con.getContentLengthLong();
            }
        } catch (Exception ignored) {
        } finally {
            if (con != null) con.disconnect();
        }
        return 0;
    }

    /**
     * Queued on the main looper so listeners are refreshed on the UI thread even when called from
     * a download thread.
     */
    public void notifyDownloadsChanged() {
        mainHandler.post(new IndexedRunnable(5, this));
    }

    /**
     * Synchronized because download threads and the UI thread all save. The whole list is written
     * as one JSON string, and apply writes it in the background.
     */
    public synchronized void saveDownloads(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("EsheeqDownloads", Context.MODE_PRIVATE);
        String json = new Gson().toJson(downloads);
        prefs.edit().putString("downloads_list", json).apply();
    }

    @SuppressWarnings("unchecked")
    public void loadDownloads(Context context) {
        if (restored) return;
        restored = true;
        SharedPreferences prefs = context.getSharedPreferences("EsheeqDownloads", Context.MODE_PRIVATE);
        String json = prefs.getString("downloads_list", null);
        if (json != null) {
            // Parse the saved list with Gson's fromJson
            List<DownloadModel> list = new Gson().fromJson(json, new DownloadListTypeToken().getType());
            if (list != null) {
                downloads.clear();
                downloads.addAll(list);
                int maxId = 0;
                for (DownloadModel d : list) {
                    if (d.getId() > maxId) maxId = d.getId();
                }
                // With ids 3, 7 and 5 saved, the counter becomes 7 and the next new download gets
                // 8.
                idCounter.set(maxId);
            }
        }

        // Auto-pause active downloads on cold start
        for (DownloadModel download : downloads) {
            if (download.getStatus() == STATUS_DOWNLOADING || download.getStatus() == STATUS_PENDING) {
                download.setStatus(4);
            }
        }
        // Saved at once so the forced pause survives even if the app stops before the next save.
        saveDownloads(context);

        // Notify status bar for the paused downloads
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(manager, context);
        for (DownloadModel download : downloads) {
            if (download.getStatus() == 4) {
                showPausedNotification(context, manager, download);
            }
        }
    }

    /**
     * Builds a TLS context with default key and trust managers and installs its socket factory as
     * the default for HttpsURLConnection; any failure is swallowed and the prior default stays.
     */
    public static void installTrustAllSsl() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a pool thread. It connects, writes the file, and returns when the stream ends, the
     * record is paused or cancelled, or an error occurs. In every case finally closes the streams
     * and calls updateService.
     */
    public void runDownload(Context context, DownloadModel download) {
        // Without permission a record that is not already running becomes status 4. A record
        // already downloading is left alone, so a second runner never writes the same file.
        if (!hasStoragePermission(context) || download.getStatus() == STATUS_DOWNLOADING) {
            if (download.getStatus() != STATUS_DOWNLOADING) {
                download.setStatus(4);
            }
            notifyDownloadsChanged();
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(manager, context);
        HttpURLConnection con = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "esheeq");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    throw new Exception("Folder error");
                }
            }
            // Replaces the characters \ / : * ? " < > | with "_". A name with no dot gets ".mp4",
            // so "Ep 5" is saved as "Ep 5.mp4".
            String fileName = download.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!fileName.toLowerCase().contains(".")) {
                fileName = fileName.concat(".mp4");
            }
            File file = new File(folder, fileName);
            download.setFilePath(file.getAbsolutePath());
            // The length of an existing file with that name is the resume offset, so two records
            // with the same cleaned title would share one file.
            long downloaded = file.exists() ? file.length() : 0L;

            con = (HttpURLConnection) new URL(download.getUrl()).openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
            // Continue a partial file from where it stopped
            if (downloaded > 0L) {
                // An open-ended range, e.g. "bytes=4000-" after 4000 bytes, asks only for the
                // rest.
                con.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            int responseCode = con.getResponseCode();
            // Without a partial response the file is written again from the start
            if (downloaded > 0L && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                // Resetting to zero also makes the output stream open without append below, so the
                // old bytes are overwritten.
                downloaded = 0L;
            }
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new Exception("HTTP " + responseCode);
            }
            long contentLength = con.getContentLengthLong();
            // A partial body's length is only what is left, so it is added to the offset: 4000
            // saved plus a 6000-byte 206 body gives 10000. An unknown length keeps the stored
            // total.
            long totalBytes = contentLength != -1L ? contentLength + downloaded : download.getTotalBytes();
            download.setTotalBytes(totalBytes);
            download.setTotalSize(formatBytes(totalBytes));
            // A pause or delete while this download waited or connected stands.
            if (download.isCancelled() || download.getStatus() == 4) return;
            download.setStatus(STATUS_DOWNLOADING);
            download.setCancelled(false);
            saveDownloads(context);
            notifyDownloadsChanged();

            Intent pauseIntent = new Intent(context, DownloadCancelReceiver.class).setAction("com.my.esheeq.ACTION_PAUSE").putExtra("extra_download_id", download.getId());
            PendingIntent pPauseIntent = PendingIntent.getBroadcast(context, download.getId() + 20, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent deleteIntent = new Intent(context, DownloadCancelReceiver.class).setAction("com.my.esheeq.ACTION_DELETE").putExtra("extra_download_id", download.getId());
            PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, download.getId() + 30, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = buildProgressNotification(context, download);
            manager.notify(download.getId(), notification);

            // Reused for every progress update in the loop. Unlike the initial notification it has
            // low priority and no default sound or vibration.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_channel_v2");
            builder.setSmallIcon(R.drawable.baseline_file_download_24);
            builder.setContentTitle(download.getTitle());
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.addAction(R.drawable.baseline_pause_24, context.getString(R.string.action_pause_notification), pPauseIntent);
            builder.addAction(R.drawable.baseline_delete_24, context.getString(R.string.btn_delete), pDeleteIntent);

            input = new BufferedInputStream(con.getInputStream(), 131072);
            // Appends only when resuming, so a restart from zero truncates the file.
            output = new BufferedOutputStream(new FileOutputStream(file, downloaded > 0L), 131072);

            byte[] buffer = new byte[131072];
            long lastTime = System.currentTimeMillis();
            int lastProgress = -1;
            long lastBytes = downloaded;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    output.flush();
                    // Completion is recorded when the total has been reached or was never known.
                    // Otherwise the stream ended early and the download fails.
                    if (totalBytes <= 0L || downloaded >= totalBytes) {
                        download.setStatus(2);
                        download.setProgress(100);
                        saveDownloads(context);
                        manager.cancel(download.getId());
                        showCompleteNotification(context, manager, download);
                        mainHandler.post(new DownloadCompleteRunnable(5, context, download));
                    } else {
                        throw new Exception("Stream ended at " + downloaded + " of " + totalBytes);
                    }
                    notifyDownloadsChanged();
                    return;
                }
                // Checked after a read but before it is written, so a pause drops the chunk just
                // read and the next resume starts from the file's real length. Status 4 wins over
                // the cancelled flag, which pauseDownload also sets.
                if (download.isCancelled() || download.getStatus() == 4) {
                    if (download.getStatus() == 4) {
                        showPausedNotification(context, manager, download);
                    } else {
                        manager.cancel(download.getId());
                    }
                    return;
                }
                output.write(buffer, 0, read);
                downloaded += read;
                download.setDownloadedBytes(downloaded);
                download.setDownloadedSize(formatBytes(downloaded));
                // Integer percent, e.g. 5000 of 10000 gives 50. An unknown total leaves the bar at
                // 0 while bytes keep arriving.
                int progress = totalBytes > 0L ? (int) (100L * downloaded / totalBytes) : 0;
                download.setProgress(progress);

                long now = System.currentTimeMillis();
                long elapsed = now - lastTime;
                // Refresh the notification at most every second, and only on progress change before two seconds
                if (elapsed > 2000L || (progress != lastProgress && elapsed > 1000L)) {
                    // Speed is bytes since the last refresh over elapsed seconds, e.g. 2,000,000
                    // bytes in 2000 ms is 1,000,000 B/s. With 8,000,000 bytes left the time left
                    // is 8 seconds.
                    double speed = (downloaded - lastBytes) / (elapsed / 1000.0);
                    long remaining = totalBytes - downloaded;
                    String speedText = formatSpeed(speed) + "/s";
                    long bytesPerSecond = (long) speed;
                    // A rate under one byte per second would divide by zero, so the "calculating"
                    // text is shown then.
                    String timeLeft = bytesPerSecond > 0L
                            ? formatDuration(context, remaining / bytesPerSecond)
                            : context.getString(R.string.status_calculating);
                    String contentText = download.getDownloadedSize() + " / " + download.getTotalSize() + " \u2022 " + speedText;
                    String sizeText = download.getDownloadedSize() + " / " + download.getTotalSize();
                    String expandedText = context.getString(R.string.status_size_prefix, sizeText) + "\n"
                            + context.getString(R.string.speed_prefix, speedText) + "\n"
                            + context.getString(R.string.time_left_prefix, timeLeft);

                    builder.setSubText(context.getString(R.string.status_downloading) + " (" + progress + "%)");
                    builder.setContentText(contentText);
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.bigText(expandedText);
                    builder.setStyle(bigText);
                    builder.setProgress(100, progress, false);
                    manager.notify(download.getId(), builder.build());
                    notifyDownloadsChanged();

                    // The baseline for the next speed sample moves only when the notification is
                    // refreshed, so each rate covers the whole interval since the last refresh.
                    lastProgress = progress;
                    lastBytes = downloaded;
                    lastTime = now;
                }
            }
        } catch (Exception e) {
            // Mark as failed unless it was paused or cancelled
            if (download.getStatus() != 4 && !download.isCancelled()) {
                download.setStatus(3);
                saveDownloads(context);
                manager.cancel(download.getId());
                notifyDownloadsChanged();
            }
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            if (con != null) con.disconnect();
            // Runs after every outcome, so the service stops once the last pending or running
            // record finishes, fails or pauses.
            updateService(context);
        }
    }

    /**
     * Checks permission, cleans the title, sends an already-known URL to a status message or to
     * resume, makes the title unique, then posts a pending record and hands the transfer to the
     * pool.
     */
    public void enqueueDownload(Context context, String url, String rawTitle, String quality) {
        if (!hasStoragePermission(context)) {
            MessageHelper.showMessage(context, context.getString(R.string.permission_storage_required));
            requestStoragePermission(context);
            return;
        }

        if (url == null || url.isEmpty()) return;

        String currentTitle = rawTitle != null ? rawTitle.trim() : "";
        // The prefix with its trailing space is removed first, so the six-character cut never
        // leaves a leading space. The bare word is cut at five characters.
        if (currentTitle.startsWith("تحميل ")) {
            currentTitle = currentTitle.substring(6).trim();
        } else if (currentTitle.startsWith("تحميل")) {
            currentTitle = currentTitle.substring(5).trim();
        }
        // The fixed phrase is removed with a leading dash first, then on its own, along with
        // surrounding whitespace; the checks below drop a dash left at either end.
        currentTitle = currentTitle.replaceAll("(?i)\\s*-\\s*قصة عشق\\s*", "");
        currentTitle = currentTitle.replaceAll("(?i)\\s*قصة عشق\\s*", "");
        currentTitle = currentTitle.trim();
        if (currentTitle.startsWith("-")) {
            currentTitle = currentTitle.substring(1).trim();
        }
        if (currentTitle.endsWith("-")) {
            currentTitle = currentTitle.substring(0, currentTitle.length() - 1).trim();
        }
        if (currentTitle.isEmpty()) currentTitle = context.getString(R.string.video_new);
        String finalTitle = currentTitle;
        boolean exists = false;
        int counter = 1;

        for (DownloadModel d : downloads) {
            // A URL match stops the request whatever its title, so one URL never gets two records.
            if (url.equals(d.getUrl())) {
                if (d.getStatus() == STATUS_PENDING || d.getStatus() == STATUS_DOWNLOADING) {
                    MessageHelper.showMessage(context, context.getString(R.string.download_already_in_progress));
                } else if (d.getStatus() == 2) {
                    MessageHelper.showMessage(context, context.getString(R.string.file_already_downloaded));
                } else {
                    // Resume a download that is neither running nor finished
                    resumeDownload(context, d);
                    MessageHelper.showMessage(context, context.getString(R.string.resuming_download));
                }
                if (context instanceof MainActivity) {
                    MainActivity act = (MainActivity) context;
                    // Posted to the UI thread because this method may be called off it.
                    act.runOnUiThread(new MainActivityRunnable(act, 0));
                }
                return;
            }
        }

        do {
            exists = false;
            for (DownloadModel d : downloads) {
                String safeTitle = d.getTitle() != null ? d.getTitle().trim() : "";
                // A title counts as taken if equal to an existing one or if an existing one starts
                // with it followed by " - " or " (". With "Ep 5" taken the candidate becomes "Ep 5
                // (1)", then "Ep 5 (2)", always built from the cleaned title and the counter.
                if (safeTitle.equals(currentTitle) || safeTitle.startsWith(currentTitle + " - ") || safeTitle.startsWith(currentTitle + " (")) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                currentTitle = finalTitle + " (" + counter + ")";
                counter++;
            }
        } while (exists);

        // Checked after title matching, so a URL that is still starting gets a wait message
        // instead of a second record.
        if (activeUrls.contains(url)) {
            MessageHelper.showMessage(context, context.getString(R.string.starting_download_wait));
            return;
        }

        activeUrls.add(url);

        // The fallback title is applied before the uniqueness loop too, so it is numbered.
        if (currentTitle == null || currentTitle.isEmpty()) {
            currentTitle = context.getString(R.string.video_new);
        }

        final String vidTitle = currentTitle;
        DownloadModel download = new DownloadModel(vidTitle, url);
        download.setStatus(STATUS_PENDING);
        // Incremented atomically, so concurrent enqueues still get distinct ids, which also serve
        // as notification ids.
        download.setId(idCounter.incrementAndGet());

        if (quality != null && !quality.isEmpty()) {
            download.setQuality(quality);
        } else {
            // A resolution after "/", "_" or "-" and before a word boundary, e.g.
            // ".../video_720.mp4" gives "720", and a "p" is added to make "720p".
            Pattern fallbackPattern = Pattern.compile("(?i)[/_\\-](1080p|720p|480p|360p|240p|1080|720|480|360|240)\\b");
            Matcher fallbackMatcher = fallbackPattern.matcher(url);
            String inferredQ = "";
            if (fallbackMatcher.find()) {
                inferredQ = fallbackMatcher.group(1);
                if (!inferredQ.toLowerCase().endsWith("p")) inferredQ += "p";
            } else {
                // The second pattern only accepts forms already ending in "p" between word
                // boundaries, e.g. "hd 480p clip".
                Matcher keywordMatcher = Pattern.compile("(?i)\\b(1080p|720p|480p|360p|240p)\\b").matcher(url);
                if (keywordMatcher.find()) inferredQ = keywordMatcher.group(1).toLowerCase();
            }
            if (!inferredQ.isEmpty()) {
                download.setQuality(inferredQ);
            }
        }

        // The record is posted to the main thread with code 3 while the transfer task goes to the
        // pool straight away.
        mainHandler.post(new DownloadStatusRunnable(this, download, context, 3));

        executor.execute(new DownloadRunnable(this, url, download, vidTitle, context));
    }

    /**
     * Sets status 4 and the cancelled flag. A running loop sees them before its next write and
     * returns, and a runner still connecting stops at its status check. The paused notification is
     * skipped when the old status was 1.
     */
    public void pauseDownload(Context context, DownloadModel download) {
        int oldStatus = download.getStatus();
        download.setStatus(4);
        download.setCancelled(true);
        saveDownloads(context);
        notifyDownloadsChanged();
        if (oldStatus != 1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            showPausedNotification(context, manager, download);
        }
        updateService(context);
    }

    /**
     * Clears the cancelled flag so the new runner is not stopped by the flag the pause set. The
     * record becomes pending before the task is queued.
     */
    public void resumeDownload(Context context, DownloadModel download) {
        if (!hasStoragePermission(context)) {
            MessageHelper.showMessage(context, context.getString(R.string.permission_storage_resume));
            requestStoragePermission(context);
            return;
        }
        // A pending download is already queued, so a second resume would write the file twice.
        if (download.getStatus() == STATUS_DOWNLOADING || download.getStatus() == STATUS_PENDING) return;
        download.setStatus(STATUS_PENDING);
        download.setCancelled(false);
        notifyDownloadsChanged();
        executor.execute(new DownloadStatusRunnable(this, context, download, 2));
        updateService(context);
    }

    /**
     * Sets the cancelled flag first so a running loop stops at its next chunk, then removes the
     * record, saves and refreshes. The removed record is then handed to a pool task.
     */
    public void cancelDownload(Context context, DownloadModel download) {
        download.setCancelled(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(download.getId());
        downloads.remove(download);
        saveDownloads(context);
        notifyDownloadsChanged();
        updateService(context);
        executor.execute(new IndexedRunnable(6, download));
    }

    /**
     * Keeps the service state matching the list: started as a foreground service from API 26 when
     * any record is pending or downloading, otherwise stopped. Errors are only logged, so callers
     * never fail because of it.
     */
    public void updateService(Context context) {
        if (context == null) return;
        boolean hasActive = false;
        for (DownloadModel d : downloads) {
            if (d.getStatus() == STATUS_DOWNLOADING || d.getStatus() == STATUS_PENDING) {
                hasActive = true;
                break;
            }
        }
        Intent intent = new Intent(context, DownloadService.class);
        if (hasActive) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    SystemCompat.launchForegroundService(context, intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception e) {
                Log.e("DownloadHelper", "Error starting DownloadService", e);
            }
        } else {
            try {
                context.stopService(intent);
            } catch (Exception e) {
                Log.e("DownloadHelper", "Error stopping DownloadService", e);
            }
        }
    }
}
