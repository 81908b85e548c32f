/*
 * A single-method callback that the Downloads tab implements to refresh its list.
 */
package callbacks;

/**
 * What DownloadHelper.listener holds: told on the main thread whenever the downloads change.
 */
public interface DownloadListener {
    void onDownloadsChanged();
}
