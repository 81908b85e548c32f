/*
 * Runs one of seven MainActivity tasks chosen by mode. These are: switching to the downloads tab,
 * showing the update dialog, reloading saved downloads, clearing the switching flag, scheduling
 * notifications, showing the promo dialog, or pre-adding the downloads and news fragments as
 * hidden. Several modes read or write the activity's own fields directly, such as
 * updateDialogShown, isSwitching, downloadsFragment and newsFragment. Every mode above 5 takes the
 * fragment pre-add branch.
 */
package com.my.esheeq.utils;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import helpers.AppHelper;
import helpers.PromoDialogRunnable;
import downloads.DownloadsFragment;
import app.screens.NewsFragment;
import app.screens.ActionClickListener;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;

public final class MainActivityRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.selectTab(R.id.navDownloads);
                break;
            case 1: {
            try {
                Dialog dialog = new Dialog(this.activity);
                // No title bar: the layout carries its own.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_app_update);
                // With cancelable off, neither back press nor a tap outside closes the dialog.
                dialog.setCancelable(false);
                if (dialog.getWindow() != null) {
                    // Transparent background and a full-width, wrap-height window:
                    // MATCH_PARENT by WRAP_CONTENT.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                View btnUpdate = dialog.findViewById(R.id.btnUpdate);
                if (btnUpdate != null) {
                     // This ActionClickListener is the app.screens one with a two-argument
                     // constructor, not the four-mode listener in this package.
                     btnUpdate.setOnClickListener(new ActionClickListener(0, this.activity));
                }
                dialog.show();
            } catch (Exception unused) {
                // On any failure the flag is set back to false, since no dialog appeared.
                this.activity.updateDialogShown = false;
            }
            break;
            }
            case 2: {
            DownloadHelper.getInstance().loadDownloads(this.activity);
            break;
            }
            case 3:
                MainActivity mainActivity2 = this.activity;
                // Clears the switching flag that switchFragment set.
                mainActivity2.isSwitching = false;
                break;
            case 4: {
            this.activity.scheduleNotifications();
            break;
            }
            case 5: {
            // The activity must be alive and the static promoShown flag unset; a promo dialog that
            // is already showing also skips the check.
            if (!this.activity.isFinishing() && !this.activity.isDestroyed() && !AppHelper.promoShown) {
                Dialog promoDialog = AppHelper.promoDialog;
                if (promoDialog == null || !promoDialog.isShowing()) {
                    // The promo is shown only when the Sudoku app is not installed.
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is absent,
                        // so the catch is the not-installed branch; promoShown is set before
                        // posting, so a second run does not queue another dialog.
                        this.activity.getPackageManager().getPackageInfo(AppHelper.PROMO_PACKAGE, PackageManager.GET_ACTIVITIES);
                    } catch (Exception unused) {
                        AppHelper.promoShown = true;
                        this.activity.runOnUiThread(new PromoDialogRunnable(this.activity, 1));
                        return;
                    }
                    Log.d("PromoHelper", "Sudoku game is already installed on this device, skipping promo.");
                }
            }
            break;
            }
            default: {
            // A finishing activity takes no new fragments, so nothing is done.
            if (this.activity.isFinishing()) return;

            if (this.activity.downloadsFragment == null) {
                this.activity.downloadsFragment = new DownloadsFragment();
            }
            if (this.activity.newsFragment == null) {
                this.activity.newsFragment = new NewsFragment();
            }

            try {
                // Each fragment is added, under tag 5 or 6, only when it is not added yet.
                FragmentTransaction transaction = this.activity.fragmentManager.beginTransaction();
                  boolean pageAdded = this.activity.downloadsFragment.isAdded();
                  // Each added fragment is capped at STARTED, so it is created and started while
                  // hidden but does not reach RESUMED until the cap is raised.
                  Lifecycle.State initState = Lifecycle.State.STARTED;

                if (!pageAdded) {
                    transaction.add(R.id.frameLayout, this.activity.downloadsFragment, "5");
                    transaction.hide(this.activity.downloadsFragment);
                        transaction.setMaxLifecycle(this.activity.downloadsFragment, initState);
                }
                if (!this.activity.newsFragment.isAdded()) {
                    transaction.add(R.id.frameLayout, this.activity.newsFragment, "6");
                    transaction.hide(this.activity.newsFragment);
                    transaction.setMaxLifecycle(this.activity.newsFragment, initState);
                }
                // commitAllowingStateLoss commits even after the activity has saved its state, and
                // accepts that the transaction may be lost on restore rather than throwing.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("MainActivity", "Background fragment pre-add error: " + e.getMessage());
            }
            break;
            }
        }
    }
}
