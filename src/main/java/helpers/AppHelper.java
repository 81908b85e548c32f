/*
 * Starts outside activities in two cases. One is the promoted app's store page, with a web
 * fallback. The other is a chosen player source, which is either queued with DownloadHelper or
 * handed to a video player app.
 */
package helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.messages.MessageHelper;

import com.my.esheeq.utils.DownloadHelper;

import java.util.Map;

/**
 * The promoted app's store page, and what a chosen source of the player dialog leads to.
 */
public final class AppHelper {
    public static final String PROMO_PACKAGE = "com.codasta.sudoku";
    /**
     * The promo is shown at most once per process.
     */
    public static boolean promoShown = false;
    public static Dialog promoDialog;

    public static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PROMO_PACKAGE));
        // NEW_TASK lets a context that is not an activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // No store app: the store's web page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + PROMO_PACKAGE))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * watch false queues the source for download under fileName with its quality; watch true
     * opens it in a video player with the headers the page was fetched with.
     */
    public static void requestDownload(Context context, String url, String fileName, String quality, long size, Map<String, String> headers, boolean watch) {
        // In download mode, only url, fileName and quality reach the helper.
        if (!watch) {
            DownloadHelper.getInstance().enqueueDownload(context, url, fileName, quality);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // Null or empty headers add no headers extra at all.
        if (headers != null && !headers.isEmpty()) {
            // Headers are flattened in the map's iteration order into key, value pairs; for
            // example, Referer r and Cookie c become Referer, r, Cookie, c.
            String[] pairs = new String[headers.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                pairs[i++] = header.getKey();
                pairs[i++] = header.getValue();
            }
            intent.putExtra("headers", pairs);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A missing player app is caught and reported with a toast instead of crashing.
            context.startActivity(intent);
        } catch (Exception e) {
            MessageHelper.showMessage(context, "لا يوجد مشغل فيديو لفتح هذا الرابط");
        }
    }
}
