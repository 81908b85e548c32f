package com.my.esheeq.notifications;

import a2.y_2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b7.q_2;
import b7.r_2;
import b7.v_2;
import b7.x_2;

import c7.b_2;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.SystemCompat;
import com.my.esheeq.utils.TrustAllManager;

import f7.h;

import i2.o_2;

import j2.f_2;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import w5.a_2;

import y5.j_2;

import z1.e;
import z1.i_2;
import z1.s_2;
import z1.t_2;
import z1.w_2;

public class NotificationWorker extends Worker {

    private static final String TAG = "NotificationWorker";
    private static final String PREFS_NAME = "EsheeqPrefs";
    private static final String KEY_NOTIFIED_EPISODES = "notified_episode_urls";
    private static final String KEY_NOTIFIED_MOVIES = "notified_movie_urls";
    private static final String KEY_NOTIFIED_MATCHES = "notified_match_ids";

    private static final long INTERVAL_MINUTES = 5;

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
        DownloadHelper.installTrustAllSsl();
    }

    public static r_2 createHttpClient() {
        try {
            TrustAllManager trustAllCerts = new TrustAllManager();
            SSLSocketFactory sslSocketFactory;
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAllCerts}, new SecureRandom());
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            q_2 httpClientBuilder = new q_2();
            if (!sslSocketFactory.equals(httpClientBuilder.n) ||
                    !trustAllCerts.equals(httpClientBuilder.o)) {
            }
            httpClientBuilder.n = sslSocketFactory;
            j7.n_2 platform = j7.n_2.a;
            httpClientBuilder.t = platform.b(trustAllCerts);
            httpClientBuilder.o = trustAllCerts;
            httpClientBuilder.r = new a_2();
            // 30 second timeouts
            httpClientBuilder.u = b_2.b(30L);
            httpClientBuilder.v = b_2.b(30L);
            return new r_2(httpClientBuilder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final t_2 c() {
        Log.d(TAG, "Worker started checking for updates...");

        if (!InternetManager.getInstance(a_3).internetConnected) {
            scheduleNextRun();
            return new z1.q_2();
        }

        try {
            checkNotifications();
        } catch (Exception e) {
            Log.e(TAG, "checkNotifications failed", e);
        } finally {
            scheduleNextRun();
        }

        return new s_2(i_2.b);
    }

    public final void checkNotifications() {
        try {
            String apiUrl = FirebaseManager.getInstance(a_3).notificationsApiUrl;

            if (apiUrl == null || apiUrl.isEmpty() || apiUrl.equals("https://google.com")) {
                Log.d(TAG, "Notifications API URL is empty or default: " + apiUrl);
                return;
            }

            r_2 client = createHttpClient();
            androidx.emoji2.text.u_2 requestBuilder = new androidx.emoji2.text.u_2(4);
            requestBuilder.H(apiUrl);
            b7.t_2 request = requestBuilder.n();
            v_2 response = new h(client, request).c();

            if (response.p()) {
                x_2 body = response.j;
                if (body != null) {
                    String json = body.B();
                    parseNotifications(json);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check notifications: " + e.getMessage());
        }
    }

    public final void parseNotifications(String json) {
        try {
            JSONObject root = new JSONObject(json);
            boolean status = root.optBoolean("status", false);
            if (status) {
                Context context = a_3;
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

                JSONArray episodes = root.optJSONArray("episodes");
                if (episodes != null) {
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
                    if (!rawIds.isEmpty()) {
                        notifiedIds.addAll(Arrays.asList(rawIds.split(",")));
                    }

                    boolean hasChanges = false;
                    for (int i = 0; i < matches.length(); i++) {
                        JSONObject item = matches.getJSONObject(i);
                        int matchId = item.optInt("id", 0);
                        String title = item.optString("title");
                        String matchIdStr = String.valueOf(matchId);

                        if (matchId != 0 && !notifiedIds.contains(matchIdStr)) {
                            String link = item.optString("link", "match/" + matchId);
                            if (link.isEmpty()) link = "match/" + matchId;
                            showNotification(title, "مباراة مباشرة تبدأ الآن", link, null, matchId);
                            notifiedIds.add(0, matchIdStr);
                            hasChanges = true;
                        }
                    }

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
            notifiedList.addAll(Arrays.asList(rawList.split(",")));
        }

        boolean hasChanges = false;

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String title = item.optString("title");
            String image = item.optString("image");
            String link = item.optString("link");

            // Items without a link are identified by their title
            String uniqueId = link.isEmpty() ? title : link;

            if (!uniqueId.isEmpty() && !notifiedList.contains(uniqueId)) {
                showNotification(title, contentText, link, image, Math.abs(uniqueId.hashCode()));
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
            listToSave = ids.subList(0, maxSize);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listToSave.size(); i++) {
            sb.append(listToSave.get(i));
            if (i < listToSave.size() - 1) {
                sb.append(",");
            }
        }
        prefs.edit().putString(prefsKey, sb.toString()).apply();
    }

    public final void scheduleNextRun() {
        try {
            Object defaultNetworkRequest = f_2.b;
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            f_2 networkRequest = new f_2(null);
            Set setCopy = j_2.t(linkedHashSet);
            e constraints = new e(
                    networkRequest,
                    2,
                    false,
                    false,
                    false,
                    false,
                    -1L,
                    -1L,
                    setCopy
            );
            androidx.fragment.app.i_2 builder = new androidx.fragment.app.i_2(NotificationWorker.class);
            ((o_2) builder.f).j = constraints;
            TimeUnit timeUnit = TimeUnit.MINUTES;
            ((o_2) builder.f).g = timeUnit.toMillis(INTERVAL_MINUTES);
            if (Long.MAX_VALUE - System.currentTimeMillis() <= ((o_2) builder.f).g) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            }

            w_2 request = builder.j();
            Context context = a_3;
            y_2.b(context).a(1, request);
            Log.d(TAG, "Scheduled next NotificationWorker run in 5 minutes");
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule next run", e);
        }
    }

    public final void showNotification(String title, String content, String actionUrlOrId, String imageUrl, int notificationId) {
        Context context = a_3;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = SystemCompat.createInstantChannel();
            SystemCompat.setChannelDescription(channel);
            SystemCompat.enableChannelVibration(channel);
            manager.createNotificationChannel(channel);
        }

        Intent intent;
        String channelId = "esheeq_instant";

        intent = new Intent(context, MainActivity.class);
        if (actionUrlOrId.startsWith("http")) {
            intent.setData(Uri.parse(actionUrlOrId));
        } else {
            intent.putExtra("nav_target", actionUrlOrId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        b0.i_2 builder = new b0.i_2(context, channelId);
        builder.u.icon = R.mipmap.ic_launcher;
        builder.e = b0.i_2.c(title);
        builder.f = b0.i_2.c(content);

        b0.h style = new b0.h(1);
        style.c = b0.i_2.c(content);
        builder.g(style);

        builder.e(16, true);
        builder.g = pendingIntent;

        builder.i = 1;

        builder.d();

        if (imageUrl != null && imageUrl.startsWith("http")) {
            try {
                URL url = new URL(imageUrl);
                Bitmap bitmap = BitmapFactory.decodeStream(url.openStream());

                if (bitmap != null) {
                    b0.h bigPictureStyle = new b0.h(0);
                    IconCompat iconCompat = new IconCompat(1); // BITMAP = 1
                    iconCompat.b = bitmap;

                    bigPictureStyle.c = iconCompat;
                    builder.g(bigPictureStyle);
                    builder.f(bitmap);
                }
            } catch (Exception ignored) {
            }
        }


        manager.notify(notificationId, builder.b());
    }

}
