/*
 * Bundles the views of a download bottom sheet so that a later result can switch the sheet to its
 * status state through showStatus. All fields are fixed at construction. showStatus acts only
 * while the dialog is showing, so a result that arrives after the sheet is dismissed changes
 * nothing.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DownloadDialogViews {

    public final BottomSheetDialog dialog;
    public final View primaryView;
    public final View secondaryView;
    public final View optionalView;
    public final TextView titleView;
    public final Context context;
    public final LinearLayout leftContainer;
    public final LinearLayout rightContainer;
    public final TextView statusView;

    public DownloadDialogViews(BottomSheetDialog dialog, View primaryView, View secondaryView, View optionalView, TextView titleView, Context context, LinearLayout leftContainer, LinearLayout rightContainer, TextView statusView) {
        this.dialog = dialog;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.optionalView = optionalView;
        this.titleView = titleView;
        this.context = context;
        this.leftContainer = leftContainer;
        this.rightContainer = rightContainer;
        this.statusView = statusView;
    }

    public final void showStatus(String message) {
        if (this.dialog.isShowing()) {
            // The loading view and the source lists are hidden, and the status group is shown.
            this.primaryView.setVisibility(View.GONE);
            this.secondaryView.setVisibility(View.GONE);
            View view = this.optionalView;
            // optionalView may be null; then the other two views are still hidden but no status
            // appears. message must not be null, and an empty message keeps whatever text
            // statusView already holds.
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                TextView textView = this.statusView;
                if (textView != null && !message.isEmpty()) {
                    textView.setText(message);
                }
            }
        }
    }
}
