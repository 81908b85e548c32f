/*
 * Task object whose mode picks one of four operations on the shared DownloadHelper and a single
 * download model. The two constructors take the same values with context and model swapped, so
 * either argument order builds the same state. DownloadCompletionRunnable queues mode 1 on the
 * helper's executor, and DownloadRunnable posts mode 0 to the main handler.
 */
package com.my.esheeq.utils;

import android.content.Context;

import app.messages.MessageHelper;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

/**
 * Mode 0: the size lookup failed, so the download is marked failed. Modes 1 and 2: run the
 * download. Mode 3: add a new download at the top of the list and switch to the downloads tab.
 */
public final class DownloadStatusRunnable implements Runnable {

    public final int mode;
    public final DownloadHelper manager;
    public final Context context;
    public final DownloadModel model;

    public DownloadStatusRunnable(DownloadHelper manager, Context context, DownloadModel model, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.context = context;
        this.model = model;
    }

    public DownloadStatusRunnable(DownloadHelper manager, DownloadModel model, Context context, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.model = model;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                model.setStatus(3);
                manager.notifyDownloadsChanged();
                MessageHelper.showMessage(context, context.getString(R.string.connection_failed));
                break;
            case 1:
                // runDownload receives the application context, not the given one, so it is never
                // handed an activity.
                manager.runDownload(context.getApplicationContext(), model);
                break;
            case 2:
                manager.runDownload(context.getApplicationContext(), model);
                break;
            default:
                // Index 0 puts the newest download first; the list is saved before listeners are
                // notified, so a reload already contains the new entry.
                manager.downloads.add(0, model);
                manager.saveDownloads(context);
                manager.notifyDownloadsChanged();
                MessageHelper.showMessage(context, context.getString(R.string.starting_download));
                // The tab switch happens only when the context is MainActivity, and it is posted
                // to the UI thread as MainActivityRunnable mode 0.
                if (context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 0));
                    break;
                }
                break;
        }
    }
}
