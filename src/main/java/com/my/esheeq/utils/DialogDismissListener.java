package com.my.esheeq.utils;

import android.app.Dialog;
import android.view.View;

import com.my.esheeq.MainActivity;
import com.my.esheeq.SplashActivity;

/**
 * Every kind ends in dismiss(), so the choice of kind does not change the result.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    public DialogDismissListener(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Dialog dialog = this.dialog;
        switch (kind) {
            case 0:
                dialog.dismiss();
                return;
            case 1: {
                // Reading this static value has no effect on the dismissal.
                boolean mainActive = MainActivity.isRunning;
                dialog.dismiss();
                return;
            }
            case 2: {
                boolean mainActive = MainActivity.isRunning;
                dialog.dismiss();
                return;
            }
            case 3: {
                int splashState = SplashActivity.DEFAULT_VALUE;
                dialog.dismiss();
                return;
            }
            case 4:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
