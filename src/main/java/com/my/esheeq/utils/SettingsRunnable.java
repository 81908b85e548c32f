/*
 * Runs three remote-settings tasks chosen by kind, casting first and second to that kind's types.
 * It either tells listeners the server is full, fetches the whole database again for the splash,
 * or builds and shows the What's New dialog. Any kind other than 6 or 7 takes the dialog branch,
 * so first must then be a MainActivity and second a String.
 */
package com.my.esheeq.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;

import java.util.ArrayList;

import screens.ConfigListener;

/**
 * Runnables around the remote settings; kind picks the task. Kind 6 (FirebaseManager, message): tells each of the
 * manager's listeners that the server is full. Kind 7 (FirebaseManager, SplashRequest): fetches the
 * settings again after seeding and hands them to SplashConfigCallback's other kind. Kind 18
 * (MainActivity, versionName): the What's New dialog.
 */
public final class SettingsRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public SettingsRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6: {
                FirebaseManager manager = (FirebaseManager) this.first;
                String message = (String) this.second;
                // Called over a copy, so a listener that removes itself cannot break the loop.
                ArrayList listeners = new ArrayList(manager.listeners);
                for (int index = 0; index < listeners.size(); index++) {
                    ((ConfigListener) listeners.get(index)).onServerFull(message);
                }
                return;
            }
            case 7: {
                FirebaseManager manager = (FirebaseManager) this.first;
                SplashRequest holder = (SplashRequest) this.second;
                // getReference with no path is the database root, so the whole tree is fetched.
                // SplashConfigCallback kind 1 receives the result together with the same request.
                manager.database.getReference().get().addOnCompleteListener(new SplashConfigCallback(manager, holder, 1));
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.first;
                String versionName = (String) this.second;
                Dialog dialog = new Dialog(activity);
                // The title bar is removed before setContentView, because Dialog accepts window
                // features only before content is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_whats_new);
                if (dialog.getWindow() != null) {
                    // A transparent window background lets the layout's own background show. The
                    // width fills the screen while the height wraps the content.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                TextView versionText = dialog.findViewById(R.id.whatsNewVersion);
                TextView descriptionText = dialog.findViewById(R.id.whatsNewDescription);
                Button btnClose = dialog.findViewById(R.id.btnWhatsNewClose);
                // Each view is checked for null, so a layout without one of these IDs still shows
                // the dialog.
                if (versionText != null) {
                    // version_prefix formats the version name; for example, 2.1 is inserted into
                    // that string.
                    versionText.setText(activity.getString(R.string.version_prefix, versionName));
                }
                // The remote version description replaces the layout's own text when the settings
                // carry it.
                DataSnapshot configSnapshot = FirebaseManager.getInstance(activity).configSnapshot;
                if (configSnapshot != null) {
                    // The description is read from app_settings/version/description; a missing,
                    // null or empty value leaves the layout text in place.
                    DataSnapshot versionNode = configSnapshot.child("app_settings/version");
                    String description = versionNode.child("description").getValue(String.class);
                    if (descriptionText != null && description != null && !description.isEmpty()) {
                        descriptionText.setText(description);
                    }
                }
                if (btnClose != null) {
                    btnClose.setOnClickListener(new DialogDismissListener(dialog, 1));
                }
                dialog.show();
                return;
            }
        }
    }
}
