/*
 * Runs DownloadHelper against a local HTTP server whose paths act differently. DATA is 200 000
 * fixed pseudo-random bytes, and HALF marks where stalled or short responses stop. Every request
 * is logged as method, path and Range header, and the release latch frees the handlers that wait.
 * As the assertions use them, status 1 means downloading, 4 paused, 2 complete and 3 failed. The
 * tests cover pause and resume with a Range request, title cleaning and numbering, stream ends,
 * the foreground service's lifetime, and restoring saved downloads at the splash.
 */
package com.my.esheeq.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.Gson;
import com.my.esheeq.AppTestBase;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.SplashActivity;
import com.my.esheeq.model.DownloadModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class DownloadHelperTest extends AppTestBase {
    static final byte[] DATA = new byte[200_000];
    static final int HALF = 80_000;
    /**
     * Server handler threads append to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The latch opens once and stays open, so every handler waiting on it proceeds from then on.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    DownloadHelper helper;
    NotificationManager nm;

    @Before
    public void serve() throws IOException {
        // DATA is static but refilled from the same seed before each test, so every test sees
        // identical bytes.
        new Random(1).nextBytes(DATA);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // endProcess nulls the singleton, so each test gets a new helper with an empty list and a
        // new executor.
        helper = DownloadHelper.getInstance();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() throws InterruptedException {
        // The latch is released before the executor is drained; otherwise downloads blocked on
        // /hold or /slow would hold up the shutdown.
        release.countDown();
        helper.executor.shutdown();
        helper.executor.awaitTermination(10, TimeUnit.SECONDS);
        server.stop(0);
    }

    /**
     * /bad answers 500; /slow serves DATA, honours "bytes=N-" and stalls a whole GET at HALF; /hold
     * answers a GET only once released; /short ends an unsized GET at HALF; /nohead refuses HEAD.
     */
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().toString(), range = ex.getRequestHeaders().getFirst("Range");
        // A missing Range header is logged as "null", which is what assertions such as "GET /bad/c
        // null" match.
        requests.add(ex.getRequestMethod() + " " + path + " " + range);
        boolean head = ex.getRequestMethod().equals("HEAD");
        // Only a GET to /hold waits; a HEAD is answered at once, so length lookups are not held
        // up.
        if (path.startsWith("/hold") && !head) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        if (path.startsWith("/short") && !head) {
            // Length 0 means the body length is not announced. Writing only HALF bytes and then
            // closing makes the stream end early with no size for the client to compare.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(DATA, 0, HALF);
        } else if (path.startsWith("/nohead")) {
            // HEAD is refused with 405. A GET returns 2 bytes whose Content-Range gives the full
            // size, which fetchContentLength must fall back to.
            ex.getResponseHeaders().set("Content-Range", "bytes 0-1/" + DATA.length);
            ex.sendResponseHeaders(head ? 405 : 206, head ? -1 : 2);
            if (!head) ex.getResponseBody().write(DATA, 0, 2);
        } else if (path.startsWith("/bad")) {
            ex.sendResponseHeaders(500, -1);
        } else if (path.startsWith("/chunked")) {
            // Without a Range header, the whole of DATA is sent with no announced length, so only
            // the end of the stream marks completion.
            ex.sendResponseHeaders(200, range == null ? 0 : -1);
            ex.getResponseBody().write(DATA);
        } else if (head) {
            // Every other HEAD reports the full length of DATA.
            ex.getResponseHeaders().set("Content-Length", "" + DATA.length);
            ex.sendResponseHeaders(200, -1);
        } else {
            // The start offset comes from "bytes=N-"; for example "bytes=80000-" gives 80000, and
            // the reply is a 206 with 200000 - 80000 = 120000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            OutputStream out = ex.getResponseBody();
            if (range == null) {
                // A GET without Range announces the full length but sends only HALF bytes and
                // flushes them, so the client sees exactly 80 000 bytes before the stall.
                out.write(DATA, 0, HALF);
                out.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // After release, the rest is sent from HALF, so the total still matches the
                // announced length.
                from = HALF;
            }
            out.write(DATA, from, DATA.length - from);
        }
        ex.close();
    }

    static String[] titles(Notification n) {
        return Arrays.stream(n.actions).map(a -> a.title.toString()).toArray(String[]::new);
    }

    @Test
    public void downloadShowsProgressPausesResumesWithRangeCompletesAndDeletes() throws Exception {
        // The enqueued title together with the "_720" in the file name becomes "Ep - 720p", as
        // asserted below.
        helper.enqueueDownload(app, base + "/slow/video_720.mp4", "تحميل Ep - قصة عشق", null);
        // The wait ends when the client has received exactly HALF bytes and the server is holding
        // back the rest.
        waitFor(() -> !helper.downloads.isEmpty() && helper.downloads.get(0).getDownloadedBytes() == HALF);
        DownloadModel d = helper.downloads.get(0);
        assertEquals("Ep - 720p", d.getTitle());
        assertEquals(1, d.getStatus());
        Notification progress = shadowOf(nm).getNotification(d.getId());
        assertArrayEquals(new String[]{app.getString(R.string.action_pause_notification), app.getString(R.string.btn_delete)}, titles(progress));

        // The progress notification's first action pauses the download.
        progress.actions[0].actionIntent.send();
        waitFor(() -> d.getStatus() == 4);
        release.countDown();
        // Releasing the stalled response does not grow the file past HALF, which shows the paused
        // download wrote no more data.
        waitFor(() -> new File(d.getFilePath()).length() == HALF);
        assertEquals(app.getString(R.string.action_resume), titles(shadowOf(nm).getNotification(d.getId()))[0]);
        // Resuming sends a new GET with Range "bytes=80000-", as the request log checks below.
        shadowOf(nm).getNotification(d.getId()).actions[0].actionIntent.send();
        String finished = app.getString(R.string.download_finished_toast, d.getTitle());
        waitFor(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, d.getStatus());
        File file = new File(d.getFilePath());
        assertEquals("Ep - 720p.mp4", file.getName());
        // The finished file is named from the title plus ".mp4" and matches DATA byte for byte, so
        // the resumed part was appended at offset HALF.
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("GET /slow/video_720.mp4 bytes=" + HALF + "-", requests.get(requests.size() - 1));
        assertNull(shadowOf(nm).getNotification(d.getId()));
        // The progress notification is gone, and completion posts a separate one with id + 1000
        // that opens MainActivity on the downloads tab.
        Intent open = shadowOf(shadowOf(nm).getNotification(d.getId() + 1000).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("downloads", open.getStringExtra("nav_target"));

        // The delete action of the old progress notification still works after completion,
        // removing both the entry and its file.
        progress.actions[1].actionIntent.send();
        waitFor(() -> helper.downloads.isEmpty() && !file.exists());
    }

    @Test
    public void enqueueCleansNumbersInfersReportsResumesAndFails() {
        String[] urls = {base + "/bad/a", base + "/bad/b", base + "/bad/c"};
        for (int i = 0; i < 3; i++) {
            DownloadModel m = new DownloadModel("Ep - 720p", urls[i]);
            // The three existing entries share their URLs with the enqueues below and have
            // statuses 1, 2 and 3 in turn.
            m.setStatus(i + 1);
            helper.downloads.add(m);
        }
        int[] said = {R.string.download_already_in_progress, R.string.file_already_downloaded, R.string.resuming_download};
        for (int i = 0; i < 3; i++) {
            helper.enqueueDownload(app, urls[i], "x", null);
            // No entry is added for a URL already listed; instead each status gets its own toast,
            // and a failed entry (status 3) is resumed, which leads to the GET on /bad/c.
            assertEquals(app.getString(said[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, helper.downloads.size());
        waitFor(() -> requests.contains("GET /bad/c null"));

        helper.enqueueDownload(app, base + "/bad/video_720.mp4", " تحميل Ep - قصة عشق ", null);
        // The short idles keep the four enqueues in order, and each new entry goes to the front of
        // the list.
        idle(10);
        helper.enqueueDownload(app, base + "/bad/v", "Ep", "1080p");
        idle(10);
        helper.enqueueDownload(app, base + "/bad/n1", "تحميل", null);
        idle(10);
        helper.enqueueDownload(app, base + "/bad/n2", null, null);
        // All four new entries fail on /bad and end with status 3.
        waitFor(() -> helper.downloads.size() == 7 && helper.downloads.subList(0, 4).stream().allMatch(m -> m.getStatus() == 3));
        String video = app.getString(R.string.video_new);
        // Newest first: a null title and the bare prefix word both become video_new, the later one
        // numbered " (1)"; "Ep - 720p" already exists, so the 720p enqueue becomes "Ep (1)" and
        // the 1080p one "Ep (2)", numbered across qualities.
        assertEquals(Arrays.asList(video + " (1)", video, "Ep (2) - 1080p", "Ep (1) - 720p"),
                helper.downloads.subList(0, 4).stream().map(DownloadModel::getTitle).collect(Collectors.toList()));
        // A failed download leaves no notification behind.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void streamEndCompletesAnUnknownLengthAndFailsAShortOne() {
        helper.enqueueDownload(app, base + "/chunked", "Ep", null);
        waitFor(() -> helper.downloads.size() == 1 && helper.downloads.get(0).getStatus() == 2);
        // With no announced length, the end of the stream completes the download at the full 200
        // 000 bytes.
        assertEquals(DATA.length, new File(helper.downloads.get(0).getFilePath()).length());
        helper.enqueueDownload(app, base + "/short", "Short", null);
        // The newest entry, "Short", fails because its stream ended at HALF.
        waitFor(() -> helper.downloads.size() == 2 && helper.downloads.get(0).getStatus() == 3);
        // The failed status is set before the progress notification is cancelled.
        waitFor(() -> shadowOf(nm).getNotification(helper.downloads.get(0).getId()) == null);
        // With HEAD refused, the total length is taken from the Content-Range of a GET.
        assertEquals(DATA.length, DownloadHelper.fetchContentLength(base + "/nohead"));
    }

    @Test
    public void pauseWhileConnectingHoldsAndASecondResumeIsIgnored() throws Exception {
        helper.enqueueDownload(app, base + "/hold", "Held", null);
        waitFor(() -> requests.contains("GET /hold null"));
        DownloadModel held = helper.downloads.get(0);
        // The pause comes while the GET is still held by the server; after release, the download
        // stays paused with status 4.
        helper.pauseDownload(app, held);
        release.countDown();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "esheeq/Part.mp4");
        // A partial file of HALF bytes is placed where a download titled "Part" is kept, so
        // resuming continues from that offset.
        Files.write(file.toPath(), Arrays.copyOf(DATA, HALF));
        DownloadModel part = new DownloadModel("Part", base + "/slow");
        part.setStatus(4);
        helper.downloads.add(part);
        helper.resumeDownload(app, part);
        // The second resume is ignored: the file still ends up equal to DATA with nothing written
        // twice.
        helper.resumeDownload(app, part);
        // Shutting down and awaiting the executor makes sure every queued task has finished before
        // the assertions.
        helper.executor.shutdown();
        assertTrue(helper.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(4, held.getStatus());
        assertEquals(2, part.getStatus());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serviceIsForegroundWhileAPendingDownloadExistsAndStopsAfter() {
        DownloadModel d = new DownloadModel("Ep", base + "/bad");
        d.setId(7);
        helper.downloads.add(d);
        // The entry's status is not set, so it counts as pending and the service is started.
        helper.updateService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // The service runs in the foreground with the download's own id, 7, as its notification
        // id.
        assertEquals(7, shadowOf(service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        d.setStatus(2);
        // With no download pending, updateService stops the service, and a later start command
        // makes it stop itself.
        helper.updateService(app);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void splashRestoresSavedDownloadsPausingUnfinishedOnes() {
        DownloadModel running = new DownloadModel("Ep", base + "/slow"), done = new DownloadModel("Ep (1)", base + "/bad");
        running.setStatus(1);
        running.setId(5);
        done.setStatus(2);
        done.setId(9);
        app.getSharedPreferences("EsheeqDownloads", Context.MODE_PRIVATE).edit()
                .putString("downloads_list", new Gson().toJson(Arrays.asList(running, done))).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(2, helper.downloads.size());
        // The unfinished download comes back paused (status 4) with a resume notification under
        // its id 5; the finished one keeps status 2 and gets no notification, so only one is
        // posted.
        assertEquals(4, helper.downloads.get(0).getStatus());
        assertEquals(2, helper.downloads.get(1).getStatus());
        assertEquals(app.getString(R.string.action_resume), titles(shadowOf(nm).getNotification(5))[0]);
        assertEquals(1, shadowOf(nm).size());
        // The id counter continues from the highest saved id, 9.
        assertEquals(9, helper.idCounter.get());
    }
}
