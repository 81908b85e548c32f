/*
 * Receives the actions a download row triggers and its progress updates, each call carrying the
 * affected DownloadModel.
 */
package downloads;

import com.my.esheeq.model.DownloadModel;

public interface DownloadActionCallback {
    void onDelete(DownloadModel downloadModel);

    void onOpenFile(DownloadModel downloadModel);

    void onOpenFolder(DownloadModel downloadModel);

    void onPauseResume(DownloadModel downloadModel);

    void onProgressChanged(DownloadModel downloadModel, int progress);
}
