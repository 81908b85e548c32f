/*
 * Shows the download-finished toast from a posted Runnable, formatting the download's title into
 * the download_finished_toast string with the stored context.
 */
package callbacks;

import android.content.Context;

import app.messages.MessageHelper;

import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

/**
 * Kind 5 (the only one built), posted on the main thread after a download completes: tells the
 * user which download finished.
 */
public final class DownloadCompleteRunnable implements Runnable {

    public final int kind;
    public final Context context;
    public final DownloadModel download;

    public DownloadCompleteRunnable(int kind, Context context, DownloadModel download) {
        this.kind = kind;
        this.context = context;
        this.download = download;
    }

    @Override
    public final void run() {
        // This runs whatever kind holds, and only the title is read from the download.
        MessageHelper.showMessage(context, context.getString(R.string.download_finished_toast, download.getTitle()));
    }
}
