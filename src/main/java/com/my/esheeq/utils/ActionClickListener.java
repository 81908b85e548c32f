/*
 * Runs one of four click actions chosen by the mode given at construction, casting the two stored
 * arguments to the types that mode needs. Modes 0 and 1 open the store page through AppHelper and
 * then close the dialog. Mode 2 hands the clicked download row to the adapter's callback. Any
 * other mode clears WebView cookies and closes the dialog. The three fields are final, so one
 * instance gives the same result on every click.
 */
package com.my.esheeq.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;

import androidx.recyclerview.widget.RecyclerView;

import downloads.DownloadActionCallback;
import downloads.DownloadAdapter;
import downloads.DownloadViewHolder;
import helpers.AppHelper;
import app.home.CacheClearCallback;
import app.home.HomeFragment;

import com.my.esheeq.MainActivity;

import androidx.appcompat.app.AppCompatDialog;

/**
 * One listener for several click targets; mode decides how firstArg and secondArg are cast, so
 * each mode must be built with matching argument types. Mode 2: a download row's Delete button
 * (DownloadAdapter, DownloadViewHolder). Mode 3: the clear-cookies dialog's confirm button
 * (HomeFragment, Dialog).
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; every value other than 0, 1 and 2 falls to the
     * cookie-clearing branch.
     */
    public final int mode;
    public final Object firstArg;
    public final Object secondArg;

    public ActionClickListener(int mode, Object firstArg, Object secondArg) {
        this.mode = mode;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            // Mode 0 expects a Context and a BottomSheetDialog.
            case 0:
                Context context = (Context) this.firstArg;
                AppCompatDialog appDialog = (com.google.android.material.bottomsheet.BottomSheetDialog) this.secondArg;
                AppHelper.openStorePage(context);
                appDialog.dismiss();
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) this.firstArg;
                Dialog dialog = (Dialog) this.secondArg;
                AppHelper.openStorePage(mainActivity);
                dialog.dismiss();
                break;
            case 2:
                    DownloadAdapter adapter = (DownloadAdapter) this.firstArg;
                DownloadViewHolder holder = (DownloadViewHolder) this.secondArg;
                DownloadActionCallback listener = adapter.listener;
                if (listener != null) {
                        // The position is read at click time, not captured at bind time, so a row
                        // that has moved still maps to its current item; NO_POSITION (-1) is
                        // returned while the row is being removed or not yet laid out, and
                        // indexing items with it would throw.
                        int clickAdapterPosition = holder.getAbsoluteAdapterPosition();
                        if (clickAdapterPosition != RecyclerView.NO_POSITION) {
                        listener.onDelete(adapter.items.get(clickAdapterPosition));
                    }
                }
                break;
            default:
                HomeFragment home = (HomeFragment) this.firstArg;
                Dialog dialog2 = (Dialog) this.secondArg;
                try {
                    // removeAllCookies runs asynchronously and reports to the CacheClearCallback;
                    // flush then writes the cookie store to disk. Any exception is swallowed so
                    // the dialog below is still dismissed.
                    CookieManager.getInstance().removeAllCookies(new CacheClearCallback(home));
                    CookieManager.getInstance().flush();
                } catch (Exception unused) {}
                dialog2.dismiss();
                break;
        }
    }
}
