/*
 * Polls a remote JSON endpoint for new episodes, movies and live matches, and posts one system
 * notification for each item not seen before. doWork checks connectivity and calls
 * checkNotifications, which fetches the URL taken from FirebaseManager and hands the body to
 * parseNotifications to walk the three arrays. Every run then schedules the next one five minutes
 * later under "EsheeqNotifications", replacing any queued run, so the chain continues after
 * failures. Items already notified are kept in SharedPreferences as newline-joined lists, newest
 * first, capped at 50, one list per kind. showNotification builds a tap intent into MainActivity
 * and may download a picture.
 */
package com.my.esheeq.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.SystemCompat;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationWorker extends Worker {

    private static final String TAG = "NotificationWorker";
    private static final String PREFS_NAME = "EsheeqPrefs";
    /**
     * Each key holds a list written by saveNotifiedList: links, or titles for items without a
     * link, for episodes and movies, and numeric ids as strings for matches.
     */
    private static final String KEY_NOTIFIED_EPISODES = "notified_episode_urls";
    private static final String KEY_NOTIFIED_MOVIES = "notified_movie_urls";
    private static final String KEY_NOTIFIED_MATCHES = "notified_match_ids";

    /**
     * This is the delay scheduleNextRun puts before each next run; the log text there states the
     * same figure separately.
     */
    private static final long INTERVAL_MINUTES = 5;

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
        DownloadHelper.installTrustAllSsl();
    }

    /**
     * Any failure while building the client is rethrown unchecked, which the catch in
     * checkNotifications turns into a log line.
     */
    public static OkHttpClient createHttpClient() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates; the
            // first manager is cast to X509TrustManager because OkHttp takes it together with the
            // socket factory.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLSocketFactory sslSocketFactory;
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
            httpClientBuilder.hostnameVerifier(OkHostnameVerifier.INSTANCE);
            // 30 second timeouts
            httpClientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
            httpClientBuilder.readTimeout(30L, TimeUnit.SECONDS);
            return httpClientBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final Result doWork() {
        Log.d(TAG, "Worker started checking for updates...");

        // When InternetManager reports no connection, the run ends as a failure, but the next run
        // is scheduled first so polling does not stop.
        if (!InternetManager.getInstance(getApplicationContext()).connected) {
            scheduleNextRun();
            return Result.failure();
        }

        try {
            // checkNotifications catches its own exceptions, so this catch sees only what escapes
            // it; the finally reschedules on every path, and the result is success even when the
            // fetch failed.
            checkNotifications();
        } catch (Exception e) {
            Log.e(TAG, "checkNotifications failed", e);
        } finally {
            scheduleNextRun();
        }

        return Result.success();
    }

    public final void checkNotifications() {
        try {
            String apiUrl = FirebaseManager.getInstance(getApplicationContext()).notificationsApiUrl;

            if (apiUrl == null || apiUrl.isEmpty() || apiUrl.equals("https://google.com")) {
                Log.d(TAG, "Notifications API URL is empty or default: " + apiUrl);
                return;
            }

            OkHttpClient client = createHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(apiUrl);
            Request request = requestBuilder.build();
            // execute blocks until the response arrives, which is allowed because a Worker's
            // doWork runs off the main thread.
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    String json = body.string();
                    parseNotifications(json);
                }
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to check notifications: " + e.getMessage());
        }
    }

    public final void parseNotifications(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-boolean "status" counts as false, so nothing is shown at all.
            boolean status = root.optBoolean("status", false);
            if (status) {
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                JSONArray episodes = root.optJSONArray("episodes");
                if (episodes != null) {
                    // Episodes and movies share one routine and differ only in their prefs key and
                    // content text.
                    checkAndNotifyNewItems(episodes, KEY_NOTIFIED_EPISODES, "حلقة جديدة متوفرة الآن", prefs);
                }

                JSONArray movies = root.optJSONArray("movies");
                if (movies != null) {
                    checkAndNotifyNewItems(movies, KEY_NOTIFIED_MOVIES, "فيلم جديد متوفر الآن", prefs);
                }

                JSONArray matches = root.optJSONArray("matches");
                if (matches != null) {

                    String rawIds = prefs.getString(KEY_NOTIFIED_MATCHES, "");
                    ArrayList<String> notifiedIds = new ArrayList<>();
                    // "".split("\n") yields one empty element, so this guard keeps an empty string
                    // out of the seen list on the first run.
                    if (!rawIds.isEmpty()) {
                        notifiedIds.addAll(Arrays.asList(rawIds.split("\n")));
                    }

                    boolean hasChanges = false;
                    for (int i = 0; i < matches.length(); i++) {
                        JSONObject item = matches.getJSONObject(i);
                        // A missing id gives 0, and such entries are skipped; the id also serves
                        // as notification id and PendingIntent request code, so each match gets
                        // its own slot.
                        int matchId = item.optInt("id", 0);
                        String title = item.optString("title");
                        String matchIdStr = String.valueOf(matchId);

                        if (matchId != 0 && !notifiedIds.contains(matchIdStr)) {
                            // The fallback applies only when "link" is absent; a link present but
                            // empty is replaced on the next line, so id 42 with link "" navigates
                            // to "match/42".
                            String link = item.optString("link", "match/" + matchId);
                            if (link.isEmpty()) link = "match/" + matchId;
                            showNotification(title, "مباراة مباشرة تبدأ الآن", link, null, matchId);
                            // New ids go to the front, so the 50-entry cap in saveNotifiedList
                            // drops the oldest.
                            notifiedIds.add(0, matchIdStr);
                            hasChanges = true;
                        }
                    }

                    // Prefs are written only when something was added, so an unchanged feed leaves
                    // storage untouched.
                    if (hasChanges) {
                        saveNotifiedList(KEY_NOTIFIED_MATCHES, notifiedIds, prefs);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse JSON error", e);
        }
    }

    private void checkAndNotifyNewItems(JSONArray array, String prefsKey, String contentText, SharedPreferences prefs) throws Exception {
        String rawList = prefs.getString(prefsKey, "");
        ArrayList<String> notifiedList = new ArrayList<>();

        if (!rawList.isEmpty()) {
            notifiedList.addAll(Arrays.asList(rawList.split("\n")));
        }

        boolean hasChanges = false;

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String title = item.optString("title");
            String image = item.optString("image");
            // An explicit JSON null link is treated as empty, the same as a missing one, for which
            // optString already returns "".
            String link = item.isNull("link") ? "" : item.optString("link");

            // Items without a link are identified by their title
            String uniqueId = link.isEmpty() ? title : link;

            // Items with neither link nor title are skipped. The notification id is the absolute
            // hash of the key, so two keys with equal hashes share a slot and the later one
            // replaces the earlier.
            if (!uniqueId.isEmpty() && !notifiedList.contains(uniqueId)) {
                showNotification(title, contentText, link, image, Math.abs(uniqueId.hashCode()));
                // Inserting at index 0 keeps the newest first, matching the order saved earlier,
                // so truncation always cuts from the old end.
                notifiedList.add(0, uniqueId);
                hasChanges = true;
            }
        }

        if (hasChanges) {
            saveNotifiedList(prefsKey, notifiedList, prefs);
        }
    }

    public static void saveNotifiedList(String prefsKey, ArrayList<String> ids, SharedPreferences prefs) {
        int maxSize = 50;
        List<String> listToSave = ids;
        if (ids.size() > maxSize) {
            // For example, 53 entries keep indices 0 to 49 and drop the three oldest at the tail.
            listToSave = ids.subList(0, maxSize);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listToSave.size(); i++) {
            sb.append(listToSave.get(i));
            if (i < listToSave.size() - 1) {
                // The separator goes only between entries, with none trailing, so splitting on
                // "\n" at load gives back exactly these entries.
                sb.append("\n");
            }
        }
        // apply updates the in-memory prefs at once and writes to disk in the background, without
        // blocking this thread.
        prefs.edit().putString(prefsKey, sb.toString()).apply();
    }

    public final void scheduleNextRun() {
        try {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotificationWorker.class);
            builder.setConstraints(constraints);
            TimeUnit timeUnit = TimeUnit.MINUTES;
            builder.setInitialDelay(INTERVAL_MINUTES, timeUnit);

            OneTimeWorkRequest request = builder.build();
            Context context = getApplicationContext();
            // REPLACE makes this request supersede any work under the same name, the name
            // BootReceiver also uses, so a single pending run exists.
            WorkManager.getInstance(context).enqueueUniqueWork("EsheeqNotifications", ExistingWorkPolicy.REPLACE, request);
            Log.d(TAG, "Scheduled next NotificationWorker run in 5 minutes");
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule next run", e);
        }
    }

    public final void showNotification(String title, String content, String actionUrlOrId, String imageUrl, int notificationId) {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager, nothing is posted and the caller still marks the item as
        // notified.
        if (manager == null) return;

        // On API 26 and later, a notification posts only to an existing channel, and the builder
        // below uses "esheeq_instant"; SystemCompat supplies the channel object.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = SystemCompat.createInstantChannel();
            SystemCompat.setChannelDescription(channel);
            SystemCompat.enableChannelVibration(channel);
            manager.createNotificationChannel(channel);
        }

        Intent intent;
        String channelId = "esheeq_instant";

        intent = new Intent(context, MainActivity.class);
        // Any link starting with "http", including https, opens as the intent's data URI; anything
        // else, such as "match/42" or an empty link, goes to MainActivity as the "nav_target"
        // extra.
        if (actionUrlOrId.startsWith("http")) {
            intent.setData(Uri.parse(actionUrlOrId));
        } else {
            intent.putExtra("nav_target", actionUrlOrId);
        }
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP with
        // SINGLE_TOP lets a running MainActivity receive the intent instead of a new copy
        // starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using notificationId as the request code keeps one PendingIntent per item;
        // FLAG_UPDATE_CURRENT refreshes its extras when a code repeats, and FLAG_IMMUTABLE meets
        // the mutability flag newer Android versions demand.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(content);

        // Big-text style is the default and is replaced by the picture style below when an image
        // loads.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);
        builder.setStyle(style);

        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        // The image is fetched synchronously on this worker thread, and any failure in URL,
        // network or decoding is ignored, leaving a text-only notification.
        if (imageUrl != null && imageUrl.startsWith("http")) {
            try {
                URL url = new URL(imageUrl);
                InputStream stream = url.openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();

                if (bitmap != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                    bigPictureStyle.bigPicture(bitmap);
                    builder.setStyle(bigPictureStyle);
                    builder.setLargeIcon(bitmap);
                }
            } catch (Exception ignored) {
            }
        }


        // Posting with an id already on screen replaces that notification instead of adding
        // another.
        manager.notify(notificationId, builder.build());
    }

}
