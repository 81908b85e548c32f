/*
 * Forwards clicks on a row's open-file or open-folder button to the adapter's
 * DownloadActionCallback. Action 0 calls onOpenFile, any other value calls onOpenFolder, and no
 * call is made when the adapter has no listener.
 */
package downloads;

import android.view.View;

import com.my.esheeq.model.DownloadModel;

public final class DownloadClickListener implements View.OnClickListener {
    public final int action;
    public final DownloadAdapter adapter;
    public final DownloadModel model;

    public DownloadClickListener(DownloadAdapter downloadAdapter, DownloadModel downloadModel, int action) {
        this.action = action;
        this.adapter = downloadAdapter;
        this.model = downloadModel;
    }

    @Override
    public final void onClick(View view) {
        // Every value other than 0 reaches onOpenFolder, including the 1 the adapter passes.
        switch (this.action) {
            case 0:
                // The callback is read from the adapter at each click rather than captured when
                // the listener is built.
                DownloadActionCallback openFileCallback = this.adapter.listener;
                if (openFileCallback != null) {
                    openFileCallback.onOpenFile(this.model);
                    return;
                }
                return;
            default:
                DownloadActionCallback openFolderCallback = this.adapter.listener;
                if (openFolderCallback != null) {
                    openFolderCallback.onOpenFolder(this.model);
                    return;
                }
                return;
        }
    }
}
