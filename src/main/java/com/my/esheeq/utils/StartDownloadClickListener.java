/*
 * Starts a download of one chosen source. The click passes that source's label as the quality,
 * along with the stored URL, file name, known size and headers, to AppHelper.requestDownload. Mode
 * 0 passes false as the last argument and every other mode passes true; that is the only
 * difference between the branches.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.view.View;

import helpers.AppHelper;

import java.util.Map;

public final class StartDownloadClickListener implements View.OnClickListener {

    public final int mode;
    public final Context context;
    public final String url;
    public final String fileName;
    public final DownloadSource source;
    public final long totalSize;
    public final Map headers;

    public StartDownloadClickListener(Context context, String url, String fileName, DownloadSource downloadSource, long totalSize, Map headers, int mode) {
        this.mode = mode;
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.source = downloadSource;
        this.totalSize = totalSize;
        this.headers = headers;
    }

    @Override
    public final void onClick(View v) {
         switch (this.mode) {
             case 0:
               // source must not be null, since its label is read on every click.
               String quality = this.source.label;
                    AppHelper.requestDownload(this.context, this.url, this.fileName, quality, this.totalSize, this.headers, false);
                    break;
                default:
                    String quality2 = this.source.label;
                      AppHelper.requestDownload(this.context, this.url, this.fileName, quality2, this.totalSize, this.headers, true);
         }
    }
}
