/*
 * A single constructor fixes mode at 0 and stores its arguments as Object fields, which run casts
 * back. The download key serves both as the target passed to fetchContentLength and as the entry
 * in activeUrls. On failure this runnable removes the key itself. On success
 * DownloadCompletionRunnable removes it after updating the model.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Trace;

import com.my.esheeq.model.DownloadModel;

/**
 * Mode 0 (the only one built): looks up the download's size off the main thread and hands it to
 * DownloadCompletionRunnable on the main handler.
 */
public final class DownloadRunnable implements Runnable {

    public final int mode;
    public final Object manager;
    public final String downloadKey;
    public final Object model;
    public final Object fileName;
    public final Object context;

    public DownloadRunnable(DownloadHelper downloadHelper, String downloadKey, DownloadModel downloadModel, String title, Context context) {
        this.mode = 0;
        this.manager = downloadHelper;
        this.downloadKey = downloadKey;
        this.model = downloadModel;
        this.fileName = title;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DownloadHelper downloadHelper = (DownloadHelper) this.manager;
                String downloadKey = this.downloadKey;
                DownloadModel model = (DownloadModel) this.model;
                String title = (String) this.fileName;
                Context context = (Context) this.context;
                Handler handler = downloadHelper.mainHandler;
                try {
                    // The download key itself is queried, so it must be the URL. Any exception,
                    // not only a network error, leads to the failure path.
                    long contentLength = DownloadHelper.fetchContentLength(downloadKey);
                    String formattedSize = DownloadHelper.formatBytes(contentLength);
                    handler.post(new DownloadCompletionRunnable(downloadHelper, model, contentLength, formattedSize, title, context, downloadKey));
                } catch (Exception e) {
                    downloadHelper.activeUrls.remove(downloadKey);
                    // This uses the model-before-context constructor with mode 0, which marks the
                    // model failed and shows a connection message on the main thread.
                    handler.post(new DownloadStatusRunnable(downloadHelper, model, context, 0));
                }
                break;
        }
    }
}
