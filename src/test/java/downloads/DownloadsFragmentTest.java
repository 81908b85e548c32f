/*
 * Drives the downloads tab of MainActivity under Robolectric with six rows in DownloadHelper's
 * shared list and checks each row's status text, which of its four buttons show, the intents the
 * open buttons send, pause and resume, and delete. Every row's URL points at a loopback socket
 * that accepts connections but never answers, so a resumed row stays pending instead of finishing
 * or failing. start prepares permissions, the socket and the helper before the test. stop waits
 * for the helper's executor so that no work started by the clicks outlives the test.
 */
package downloads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.my.esheeq.AppTestBase;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A 3000dp-tall screen lets the RecyclerView lay out all six rows at once, so row finds a view
 * holder for every position.
 */
@Config(qualifiers = "h3000dp")
public class DownloadsFragmentTest extends AppTestBase {
    /** Accepts connections and never answers, so a resumed row stays pending. */
    ServerSocket silent;
    DownloadHelper helper;

    @Before
    public void start() throws Exception {
        // Granted before the activity is built, so its permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        // Port 0 picks any free port; the backlog of 50 lets resumed rows connect even though
        // nothing ever calls accept.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // This is the instance the tab reads, so rows added to its downloads list are the ones
        // shown.
        helper = DownloadHelper.getInstance();
        // As after the splash: the saved list is already restored.
        helper.restored = true;
    }

    @After
    public void stop() throws Exception {
        silent.close();
        // Waits up to 10 seconds for tasks started by the clicks, so none of them run into the
        // next test.
        helper.executor.shutdown();
        helper.executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    View row(RecyclerView list, int position, int id) {
        // Throws NullPointerException if the row at position has no laid-out holder.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void tabListsRowsByStatusAndItsButtonsAct() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "esheeq/Ep.mp4");
        // As on a phone, the public Download folder lies in the storage root the FileProvider reads.
        ShadowEnvironment.setExternalStorageDirectory(file.getParentFile().getParentFile().getParentFile().toPath());
        // FileProvider keeps its path roots in a static cache by authority; clearing it makes the
        // provider created next read its roots under the storage directory just set.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider("com.my.esheeq.fileprovider", 0));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        // Statuses 0 to 4 show as waiting, downloading, completed, failed and paused; the sixth
        // row repeats 2 but has no file, so it shows as file missing.
        for (int status : new int[]{0, 1, 2, 3, 4, 2}) {
            DownloadModel d = new DownloadModel("Ep", "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/" + status);
            d.setStatus(status);
            // downloads.size() is 2 only while the third row is added, so only that row gets the
            // real file and every other row gets a path ending in .gone that does not exist.
            d.setFilePath(helper.downloads.size() == 2 ? file.getPath() : file.getPath() + ".gone");
            helper.downloads.add(d);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("from_splash", true).putExtra("nav_target", "downloads")).setup().get();
        idle(500);
        RecyclerView list = activity.findViewById(R.id.recyclerDownloads);
        assertTrue(list.isShown());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            shown.add(((TextView) row(list, i, R.id.textStatusType)).getText()
                    + " " + row(list, i, R.id.btnPauseResume).getVisibility() + row(list, i, R.id.btnOpenFile).getVisibility() + row(list, i, R.id.btnOpenFolder).getVisibility() + row(list, i, R.id.btnDelete).getVisibility());
        }
        // Each digit is a visibility in the order pause/resume, open file, open folder, delete,
        // where 0 is VISIBLE and 8 is GONE; so the completed row shows only the last three
        // buttons, and every other row shows only pause/resume and delete.
        String gone = " 0880";
        assertEquals(Arrays.asList(app.getString(R.string.status_waiting) + gone,
                app.getString(R.string.status_downloading) + gone,
                app.getString(R.string.status_completed) + " 8000",
                app.getString(R.string.status_failed) + gone,
                app.getString(R.string.status_paused) + gone,
                app.getString(R.string.status_file_missing) + gone), shown);

        row(list, 2, R.id.btnOpenFile).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected content URI names the file through the provider's downloads root, relative
        // to the storage directory set above.
        assertEquals("content://com.my.esheeq.fileprovider/downloads/" + Environment.DIRECTORY_DOWNLOADS + "/esheeq/Ep.mp4", open.getDataString());
        assertEquals("video/*", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        row(list, 2, R.id.btnOpenFolder).performClick();
        open = shadowOf(app).getNextStartedActivity();
        // The folder opens as a document of the external storage provider with id
        // primary:Download/esheeq, URL-encoded.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fesheeq", open.getDataString());

        // Row 0 (waiting) pauses to status 4 and row 3 (failed) is queued again as status 0; the
        // silent socket keeps row 3 from moving past 0.
        row(list, 0, R.id.btnPauseResume).performClick();
        row(list, 3, R.id.btnPauseResume).performClick();
        idle(100);
        assertEquals(4, helper.downloads.get(0).getStatus());
        assertEquals(0, helper.downloads.get(3).getStatus());
        assertEquals(app.getString(R.string.status_paused), ((TextView) row(list, 0, R.id.textStatusType)).getText());

        row(list, 2, R.id.btnDelete).performClick();
        // Polled because the file and the row go away after the click returns.
        waitFor(() -> !file.exists() && list.getChildCount() == 5);
        assertEquals(5, helper.downloads.size());
    }
}
