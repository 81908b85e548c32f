/*
 * Tests the player dialog against a local HTTP server that serves a packed embed page, an HLS
 * master playlist and a two-segment variant playlist. One test follows a page link through the
 * player bridge and checks the title, the quality lists, the queued download, and the watch intent
 * with its cookie header. The other test opens a relative link that cannot be requested and
 * expects the no-sources status.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.home.HomeFragment;
import app.home.PlayerBridge;

import com.my.esheeq.AppTestBase;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PlayerDialogTest extends AppTestBase {

    // A packed player setup whose master URL appears only once unpacked (radix 11: "a" is word 10).
    static final String PAGE = "<script>eval(function(p,a,c,k,e,d){return p}('0({1:\"2://3/4/5.6\",7:\"8\",9:\"a\"})',11,11,"
            + "'setup|file|http|HOST|hls|master|m3u8|label|auto|title|مشاهدة فيلم الرحلة'.split('|'),0,{}))</script>";
    /**
     * Two variants, 360p at 800,000 bit/s and 1080p at 2,800,000 bit/s, are listed lowest first so
     * the test can see them reordered.
     */
    static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1920x1080\nhigh.m3u8\n";

    @Test
    public void embedLinkListsQualitiesBestFirstToDownloadOrWatch() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths starting with /embed get the page with HOST filled in, master.m3u8 gets the
            // master playlist, and every other path, both variants included, gets two 10-second
            // segments.
            String body = path.startsWith("/embed") ? PAGE.replace("HOST", host) : path.endsWith("master.m3u8") ? MASTER : "#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n";
            // Only the embed page sets a cookie, so sid=7 reaching the watch intent later shows
            // that cookies from the page fetch are carried on to playback.
            if (path.startsWith("/embed")) ex.getResponseHeaders().add("Set-Cookie", "sid=7; Path=/");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from_splash", true)).setup().get();
            HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("1");
            PlayerBridge bridge = (PlayerBridge) shadowOf(home.webView).getJavascriptInterface("AndroidCPlayer");
            bridge.openCPlayerDialog("http://" + host + "/embed-1.html", "عنوان الصفحة");
            // A short idle lets the dialog appear; the lists fill in from background fetches,
            // hence the wait for more than one child.
            idle(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ViewGroup downloads = dialog.findViewById(R.id.player_download_list);
            ViewGroup watch = dialog.findViewById(R.id.player_watch_list);
            waitFor(() -> downloads.getChildCount() > 1);

            // The title comes from the unpacked setup, not from the title the bridge was given,
            // and it has lost its first word.
            assertEquals("فيلم الرحلة", ((TextView) dialog.findViewById(R.id.player_title)).getText().toString());
            // The sizes match each bandwidth times the 20 s variant: 2,800,000 × 20 / 8 =
            // 7,000,000 bytes ≈ 6.7 MiB, and 800,000 × 20 / 8 = 2,000,000 bytes ≈ 1.9 MiB. Entries
            // run best first, then the multi-quality and auto entries.
            String[] expected = {"1080p (6.7 MB)", "360p (1.9 MB)", "جودات متعددة", app.getString(R.string.player_auto)};
            assertArrayEquals(expected, texts(downloads));
            assertArrayEquals(expected, texts(watch));

            String high = "http://" + host + "/hls/high.m3u8";
            // Child 1 is the first and best entry, so the 1080p variant's absolute URL is what
            // gets queued.
            downloads.getChildAt(1).performClick();
            waitFor(() -> !DownloadHelper.getInstance().downloads.isEmpty());
            DownloadModel queued = DownloadHelper.getInstance().downloads.get(0);
            assertEquals(high, queued.getUrl());
            assertEquals("1080p", queued.getQuality());

            shadowOf(app).clearNextStartedActivities();
            watch.getChildAt(1).performClick();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(high, view.getDataString());
            // Headers come as a flat name, value array, so the cookie value sits right after the
            // Cookie name.
            List<String> headers = Arrays.asList(view.getStringArrayExtra("headers"));
            assertEquals("sid=7", headers.get(headers.indexOf("Cookie") + 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void linkThatCannotBeFetchedShowsStatus() {
        // A page may hand over its href as written; a relative one cannot be requested at all.
        PlayerLauncher.open(new ContextThemeWrapper(app, R.style.Theme_Esheeq), "/embed-1.html", "x");
        // The theme wrapper lets the application context inflate the dialog; the status text is
        // set after the background fetch fails, so the test waits for it.
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.player_status);
        waitFor(() -> app.getString(R.string.player_no_sources).equals(status.getText().toString()));
    }

    static String[] texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        // Starts at 1, skipping the list's first child, so only the option rows are compared.
        for (int i = 1; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts.toArray(new String[0]);
    }
}
