package com.my.esheeq.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Trace;

import com.my.esheeq.model.DownloadModel;

/**
 * One class for two tasks; mode, fixed by the constructor used, decides what the untyped fields
 * hold.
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
                    // The size lookup runs here, and results are handed to the handler rather than
                    // applied on this thread.
                    long contentLength = DownloadHelper.fetchContentLength(downloadKey);
                    String formattedSize = DownloadHelper.formatBytes(contentLength);
                    handler.post(new DownloadCompletionRunnable(downloadHelper, model, contentLength, formattedSize, title, context, downloadKey));
                } catch (Exception e) {
                    // The key is released on failure so the same download can be requested again;
                    // status mode 0 marks the download failed.
                    downloadHelper.activeUrls.remove(downloadKey);
                    handler.post(new DownloadStatusRunnable(downloadHelper, model, context, 0));
                }
                break;
            default:
                // Runs the operation inside an optional trace section and reports its outcome.
                z1.k_2 operation = (z1.k_2) this.manager;
                String key = this.downloadKey;
                j6.a_2 block = (j6.a_2) this.fileName;
                androidx.lifecycle.y_2 state = (androidx.lifecycle.y_2) this.model;
                r.i_2 completer = (r.i_2) this.context;
                // Read once so begin and end stay paired even if the setting changes mid-run.
                boolean tracing = a.a_2.z();
                try {
                    if (tracing) {
                        Trace.beginSection(a.a_2.N(key));
                    }
                    try {
                        // Throwable is caught so errors also reach both state and completer; state
                        // is always updated before completer.
                        block.a();
                        z1.y_2 success = z1.k_2.c;
                        state.e(success);
                        completer.a(success);
                    } catch (Throwable th) {
                        state.e(new z1.x_2(th));
                        completer.b(th);
                    }
                } finally {
                    // Runs even if reporting throws, so the trace section is always closed.
                    if (tracing) {
                        Trace.endSection();
                    }
                }
                break;
        }
    }

    /**
     * In this mode fileName holds the block, model the state and context the completer.
     */
    public DownloadRunnable(z1.k_2 operation, String key, j6.a_2 block, androidx.lifecycle.y_2 state, r.i_2 completer) {
        this.mode = 1;
        this.manager = operation;
        this.downloadKey = key;
        this.fileName = block;
        this.model = state;
        this.context = completer;
    }
}
