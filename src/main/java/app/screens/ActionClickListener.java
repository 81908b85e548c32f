/*
 * Dispatches clicks by kind, casting target to whatever that kind expects. Kind 0 opens the update
 * URL stored in the AppPrefs preferences, kind 1 shows an exit toast and finishes the
 * MainActivity, and any other kind dismisses a ProgressDialog. A target of the wrong type for its
 * kind throws a ClassCastException on click.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.common.ToastRunnable;
import android.app.ProgressDialog;
import app.messages.MessageHelper;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Held as Object because its type depends on kind: a MainActivity for kinds 0 and 1, and a
     * ProgressDialog otherwise.
     */
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        final Object target = this.target;
        switch (kind) {
            case 0:
                Context context = (MainActivity) target;
                // A missing key yields the empty default, so a missing value and an empty stored
                // value both reach the unavailable message below.
                String updateUrl = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("update_url", "");
                if (updateUrl != null && !updateUrl.isEmpty()) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                        return;
                    } catch (Exception e) {
                        MessageHelper.showMessage(context, "فشل فتح رابط التحديث المجلوب");
                        return;
                    }
                }
                MessageHelper.showMessage(context, "رابط التحديث غير متوفر حالياً");
                return;
            case 1:
                final MainActivity activity = (MainActivity) target;
                String exitMessage = activity.getString(R.string.exit_toast);
                if (exitMessage != null && !exitMessage.isEmpty()) {
                    // The toast is posted to the main looper before finish(), so it is queued
                    // separately from the activity closing.
                    new Handler(Looper.getMainLooper()).post(new ToastRunnable(1, activity, exitMessage));
                }
                activity.finish();
                return;
            default:
                ((ProgressDialog) target).dismiss();
                return;
        }
    }
}
