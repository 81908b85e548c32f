package com.my.esheeq.utils;

import android.content.Context;
import android.view.View;

import downloads.DownloadActionCallback;
import downloads.DownloadAdapter;
import helpers.AppHelper;

import com.my.esheeq.model.DownloadModel;

import java.util.Map;

/**
 * Mode selects the casts: modes 0 and 1 need a Context and a header map, other modes a
 * DownloadAdapter and a DownloadModel. Mode 2: a download row's Pause/Resume/Retry button.
 */
public final class DownloadClickListener implements View.OnClickListener {

    public final int mode;
    public final Object context;
    public final String url;
    public final String fileName;
    public final Object payload;

    /**
     * The constructor takes mode last, unlike the field order.
     */
    public DownloadClickListener(Object context, String url, String fileName, Object payload, int mode) {
        this.mode = mode;
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            // Modes 0 and 1 differ only in the final flag passed to requestDownload.
            case 0:
                Context context = (Context) this.context;
                String url = this.url;
                String fileName = this.fileName;
                Map<String, String> headers = (Map<String, String>) this.payload;
                AppHelper.requestDownload(context, url, fileName, "Auto", 0L, headers, false);
                break;
            case 1:
                Context context2 = (Context) this.context;
                String url2 = this.url;
                String fileName2 = this.fileName;
                Map<String, String> headers2 = (Map<String, String>) this.payload;
                AppHelper.requestDownload(context2, url2, fileName2, "Auto", 0L, headers2, true);
                break;
            default:
                DownloadAdapter adapter = (DownloadAdapter) this.context;
                DownloadModel model = (DownloadModel) this.payload;
                DownloadActionCallback listener = adapter.listener;
                if (listener != null) {
                        // Equal url and fileName mean the Retry label; both go to onPauseResume. url
                        // must not be null in this mode.
                        if (this.url.equals(this.fileName)) {
                        listener.onPauseResume(model);
                    } else {
                        listener.onPauseResume(model);
                    }
                }
                break;
        }
    }
}
