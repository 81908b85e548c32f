/*
 * Queues a download from the main thread on behalf of a Home page bridge. run takes the context
 * from the bridge's home fragment and passes url, title and quality to
 * DownloadHelper.enqueueDownload.
 */
package app.tasks;

import app.home.DownloadBridge;

import com.my.esheeq.utils.DownloadHelper;

/**
 * Work a Home page bridge posts to the main thread. Kind 1 (from DownloadBridge) queues the link
 * for download with its title and quality, using the home fragment's context.
 */
public final class DownloadTask implements Runnable {
    public final int kind;
    public final DownloadBridge bridge;
    public final String url;
    public final String title;
    public final String quality;

    public DownloadTask(DownloadBridge downloadBridge, String url, String title, String quality, int kind) {
        this.kind = kind;
        this.bridge = downloadBridge;
        this.url = url;
        this.title = title;
        this.quality = quality;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // requireContext throws once the home fragment is detached, so the task must run while the
        // fragment is attached.
        DownloadHelper.getInstance().enqueueDownload(this.bridge.home.requireContext(), this.url, this.title, this.quality);
    }
}
