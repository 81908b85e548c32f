/*
 * Runs one of two small jobs picked by kind and casts target to the type that job needs. Kind 5
 * notifies the DownloadHelper's listener; every other kind treats target as a DownloadModel and
 * deletes its file from disk. A target of the wrong type for its kind throws ClassCastException.
 */
package tasks;

import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;

import callbacks.DownloadListener;

import java.io.File;

/**
 * Kind 5 (a DownloadHelper, posted on the main thread): tells the helper's listener that the
 * downloads changed. Kind 6 (a DownloadModel, on the executor after a delete): removes its file.
 */
public final class IndexedRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5:
                // No listener means no downloads page is showing.
                DownloadListener listener = ((DownloadHelper) this.target).listener;
                if (listener != null) {
                    listener.onDownloadsChanged();
                }
                break;
            default:
                // A download deleted before it started has no file path yet.
                String filePath = ((DownloadModel) this.target).getFilePath();
                if (filePath != null) {
                    // File.delete reports failure by returning false, and that result is ignored,
                    // so a file that is already gone is not an error.
                    new File(filePath).delete();
                }
                break;
        }
    }
}
