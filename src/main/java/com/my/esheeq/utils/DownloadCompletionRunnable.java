/*
 * Applies the result of a download's size lookup on the main thread. It stores the size and its
 * text form on the model, sets the title, then saves and announces the change. It frees the URL
 * key and queues the actual transfer on the helper's executor.
 */
package com.my.esheeq.utils;

import android.content.Context;

import com.my.esheeq.model.DownloadModel;

public final class DownloadCompletionRunnable implements Runnable {

    public final DownloadHelper manager;
    public final DownloadModel model;
    public final long size;
    public final String totalSizeText;
    public final String title;
    public final Context context;
    public final String downloadKey;

    public DownloadCompletionRunnable(DownloadHelper manager, DownloadModel model, long size, String totalSizeText, String title, Context context, String downloadKey) {
        this.manager = manager;
        this.model = model;
        this.size = size;
        this.totalSizeText = totalSizeText;
        this.title = title;
        this.context = context;
        this.downloadKey = downloadKey;
    }

    @Override
    public final void run() {
        model.setTotalBytes(size);
        model.setTotalSize(totalSizeText);

        String quality = model.getQuality();
        // Example: title "Clip" with quality "720p" becomes "Clip - 720p"; a null or empty quality
        // leaves the title bare.
        if (quality != null && !quality.isEmpty()) {
            model.setTitle(title + " - " + quality);
        } else {
            model.setTitle(title);
        }

        manager.saveDownloads(context);
        manager.notifyDownloadsChanged();
        // The key is released before the transfer is queued; mode 1 of DownloadStatusRunnable then
        // calls runDownload on the executor, off the main thread.
        manager.activeUrls.remove(downloadKey);

        manager.executor.execute(new DownloadStatusRunnable(manager, context, model, 1));
        manager.updateService(context);
    }
}
