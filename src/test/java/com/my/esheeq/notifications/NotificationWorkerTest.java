/*
 * Runs NotificationWorker through WorkManager against a local HTTP server that serves a JSON feed
 * and an image. With the permission granted, a started main screen schedules the unique
 * "EsheeqNotifications" work; waitFor then blocks until that run has fetched the feed and left a
 * follow-up enqueued. The test checks each notification's title, intent and picture, and a second
 * run over the same feed posts nothing. Two more tests cover the feed client's certificate check
 * and the boot broadcast scheduling the work with a CONNECTED constraint.
 */
package com.my.esheeq.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.my.esheeq.AppTestBase;
import com.my.esheeq.MainActivity;
import com.my.esheeq.utils.FirebaseManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationWorkerTest extends AppTestBase {

    /**
     * These bytes are the body served for any .png path, so the episode's image URL gets a
     * picture.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    List<WorkInfo> work() {
        try {
            // The future is awaited on the calling thread, and checked failures are rethrown
            // unchecked so the method can be used inside waitFor's lambda.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("EsheeqNotifications").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The run that fetched the API has ended and put its 5-minute successor in its place. */
    boolean ranAndRescheduled(AtomicInteger fetches, int count) {
        List<WorkInfo> work = work();
        // All three must hold: the expected number of feed fetches, no work still RUNNING, and at
        // least one ENQUEUED run.
        return fetches.get() == count && work.stream().noneMatch(w -> w.getState() == WorkInfo.State.RUNNING)
                && work.stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void eachNewItemIsNotifiedOnceAndOpensTheApp() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // Items without a link are known by their title, commas and all.
        String json = "{\"status\":true,\"episodes\":[{\"title\":\"E1\",\"link\":\"https://x.example/e1\",\"image\":\"" + base + "/e1.png\"}],"
                + "\"movies\":[{\"title\":\"M1, part 1\",\"link\":null},{\"title\":\"M2\",\"link\":null}],\"matches\":[{\"id\":7,\"title\":\"A - B\"}]}";
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? PNG : json.getBytes(StandardCharsets.UTF_8);
            // Only feed requests are counted, so fetches counts worker runs and not image
            // downloads.
            if (!ex.getRequestURI().getPath().endsWith(".png")) fetches.incrementAndGet();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // The API URL is set on the shared FirebaseManager before the main screen schedules
            // the work that reads it.
            FirebaseManager.getInstance(app).notificationsApiUrl = base + "/api";
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from_splash", true)).setup().get();
            waitFor(() -> ranAndRescheduled(fetches, 1));

            NotificationManager manager = app.getSystemService(NotificationManager.class);
            TreeMap<String, Notification> byTitle = new TreeMap<>();
            for (Notification n : shadowOf(manager).getAllNotifications()) byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
            // The TreeMap sorts the titles. The four keys show that every item was notified once
            // and that "M1, part 1" kept its comma rather than being split.
            assertEquals("[A - B, E1, M1, part 1, M2]", byTitle.keySet().toString());
            Intent episode = shadowOf(byTitle.get("E1").contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), episode.getComponent().getClassName());
            // The episode's content intent opens MainActivity with the item's link as its data.
            assertEquals("https://x.example/e1", episode.getDataString());
            assertNotNull(byTitle.get("E1").extras.get(Notification.EXTRA_PICTURE));
            // A match item is routed by its id, so id 7 becomes nav_target "match/7".
            assertEquals("match/7", shadowOf(byTitle.get("A - B").contentIntent).getSavedIntent().getStringExtra("nav_target"));

            manager.cancelAll();
            // Scheduling again leads to a second fetch of the same feed. No notifications after
            // cancelAll shows that items already seen are not notified again.
            main.scheduleNotifications();
            waitFor(() -> ranAndRescheduled(fetches, 2));
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feedClientChecksServerCertificates() {
        X509TrustManager trust = NotificationWorker.createHttpClient().x509TrustManager();
        // An empty certificate chain is rejected with IllegalArgumentException, so the client's
        // trust manager checks chains rather than accepting all of them.
        assertThrows(IllegalArgumentException.class, () -> trust.checkServerTrusted(new X509Certificate[0], "RSA"));
    }

    @Test
    public void bootSchedulesTheWorkForWhenANetworkIsUp() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        String id = work().get(0).getId().toString();
        // The work spec is looked up on a pool thread rather than the test thread, and join waits
        // for the result.
        WorkSpec spec = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id)).join();
        assertEquals(NotificationWorker.class.getName(), spec.workerClassName);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
    }
}
