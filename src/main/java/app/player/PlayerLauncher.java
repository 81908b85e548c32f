/*
 * Builds the player bottom sheet for a video page. open shows the dialog at once and parses the
 * page on a worker thread. It then widens, measures and sorts the sources found and posts them to
 * showSources on the main thread, which fills both button lists through addButton. The headers map
 * created in open is shared: parseVideoPage fills it, and every button listener receives that same
 * map. The title shown first is the cleaned caller title, replaced later by the page's own title
 * when it has one.
 */
package app.player;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.my.esheeq.R;
import com.my.esheeq.utils.DownloadClickListener;
import com.my.esheeq.utils.DownloadDialogViews;
import com.my.esheeq.utils.DownloadSource;
import com.my.esheeq.utils.SortComparator;
import com.my.esheeq.utils.StartDownloadClickListener;
import com.my.esheeq.utils.VideoUtils;

import model.ParseResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The player dialog: every quality found in a video page, to download (left list) or to watch
 * (right list), plus the "Auto" pair that hands over the page URL itself.
 */
public final class PlayerLauncher {

    /**
     * Shows the dialog at once and parses the page on VideoUtils.threadPool; the buttons come
     * back on the main thread.
     */
    public static void open(Context context, String url, String title) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.dialog_player);
        TextView titleView = dialog.findViewById(R.id.player_title);
        DownloadDialogViews views = new DownloadDialogViews(dialog, dialog.findViewById(R.id.player_loading), dialog.findViewById(R.id.player_sources), dialog.findViewById(R.id.player_status_group), titleView, context, dialog.findViewById(R.id.player_download_list), dialog.findViewById(R.id.player_watch_list), dialog.findViewById(R.id.player_status));
        titleView.setText(VideoUtils.cleanVideoTitle(title));
        dialog.show();
        // parseVideoPage fills these with the headers and cookies the page was fetched with.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // Everything up to the final post runs off the main thread, so no view is touched inside
        // this block.
        VideoUtils.threadPool.execute(() -> {
            ParseResult res = VideoUtils.parseVideoPage(url, headers);
            List<DownloadSource> sources = res.sources;
            // Variants are added before sizes are resolved and before sorting, so each added
            // quality is measured and ordered with the rest.
            VideoUtils.expandHlsVariants(sources);
            VideoUtils.expandUrlsetVariants(sources);
            VideoUtils.resolveFileSizes(sources);
            Collections.sort(sources, new SortComparator(0));
            // An empty parsed title falls back to the title given to open, and either one is
            // cleaned again.
            String name = VideoUtils.cleanVideoTitle(res.title.isEmpty() ? title : res.title);
            VideoUtils.mainHandler.post(() -> showSources(views, url, name, sources, headers));
        });
    }

    /**
     * One button per quality in each list, then "Auto"; with no source, the status text instead.
     */
    public static void showSources(DownloadDialogViews views, String url, String name, List<DownloadSource> sources, LinkedHashMap<String, String> headers) {
        views.titleView.setText(name);
        // With no source, no button is added, not even the Auto pair, so the status text is all
        // the dialog shows.
        if (sources.isEmpty()) {
            views.showStatus(views.context.getString(R.string.player_no_sources));
            return;
        }
        for (DownloadSource source : sources) {
            // For example, label 720p with sizeText 12 MB gives "720p (12 MB)", while an empty
            // sizeText gives just "720p".
            String text = source.sizeText.isEmpty() ? source.label : source.label + " (" + source.sizeText + ")";
            // The last argument picks the list: 0 for the download list on the left, 1 for the
            // watch list on the right.
            addButton(views.leftContainer, text, new StartDownloadClickListener(views.context, source.url, name, source, source.size, headers, 0));
            addButton(views.rightContainer, text, new StartDownloadClickListener(views.context, source.url, name, source, source.size, headers, 1));
        }
        String auto = views.context.getString(R.string.player_auto);
        // Auto passes the page URL rather than a parsed source, with the same name and headers.
        addButton(views.leftContainer, auto, new DownloadClickListener(views.context, url, name, headers, 0));
        addButton(views.rightContainer, auto, new DownloadClickListener(views.context, url, name, headers, 1));
        // primaryView is swapped for secondaryView only after every button is in place.
        views.primaryView.setVisibility(View.GONE);
        views.secondaryView.setVisibility(View.VISIBLE);
    }

    public static void addButton(LinearLayout container, String text, View.OnClickListener listener) {
        Button button = new Button(container.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        container.addView(button);
    }
}
