/*
 * Handles the result of a settings read made for the splash screen. Kind 0 checks that the
 * required settings exist, applies them and lets the splash continue. When any are missing, it
 * writes defaults for just the missing keys and leaves the next step to a SettingsRunnable chained
 * on that write. Any other kind applies whatever was read and continues whether or not the read
 * succeeded. A failed read under kind 0 stops the splash and reports the error instead.
 */
package com.my.esheeq.utils;

import screens.SplashRunnable;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.my.esheeq.SplashActivity;

import java.util.HashMap;

public final class SplashConfigCallback implements OnCompleteListener<DataSnapshot> {
    public final int kind;
    public final FirebaseManager manager;
    public final SplashRequest holder;

    public SplashConfigCallback(FirebaseManager manager, SplashRequest holder, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.holder = holder;
    }

    @Override
    public final void onComplete(Task<DataSnapshot> task) {
        int kind = this.kind;
        SplashRequest holder = this.holder;
        FirebaseManager manager = this.manager;
        switch (kind) {
            case 0: {
                // The holder's target is cast to SplashActivity, and any other target throws
                // ClassCastException here.
                SplashActivity activity = (SplashActivity) holder.target;

                /*
                    نأخذ تحديثات من قاعدة البيانات, في حالة النجاح، نشغل الدالة
                */
                if (task.isSuccessful()) {

                    // نحفظ التحديث
                    manager.configSnapshot = task.getResult();

                    // في حالة وجود تحديث
                    if (manager.configSnapshot != null && manager.configSnapshot.exists()) {
                        // Only the three children checked below are required. website, adswebsite
                        // and version may be absent: applySettings keeps their cached strings,
                        // while a missing version resets latestVersion to 0.
                        DataSnapshot current = manager.configSnapshot;

                        // في حالة وجود إعدادات
                        if (current.hasChild("app_settings")
                                // و فيه قيمة
                                && manager.configSnapshot.child("app_settings/telegram_channel").exists()
                                && manager.configSnapshot.child("app_settings/telegram_group").exists()
                                && manager.configSnapshot.child("app_settings/notifications_api_url").exists()) {

                            // ننفذ دالة تطبيق الإعدادات
                            manager.applySettings(manager.configSnapshot);

                            // ونقطع الإتصال
                            manager.goOffline();

                            // وإذا كان في انتظار
                            if (activity.proceeding) {
                                // proceeding is cleared before the delayed step is posted, so a
                                // second arrival here while the step is pending does not post it
                                // again.
                                activity.proceeding = false;
                                activity.handler.postDelayed(new SplashRunnable(activity, 2), 500L);
                            }
                            return;
                        }
                    }

                    // وإلا ينشئ قاعدة بيانات جديدة
                    DataSnapshot existing = manager.configSnapshot;

                    // Built with the holder before the write so it can be chained to the write's
                    // completion, or run directly when there is nothing to write.
                    SettingsRunnable retry = new SettingsRunnable(7, manager, holder);

                    // Default values for the database. adswebsite and notifications_api_url both
                    // take defaultWebsiteUrl, and defaultVersionUrl is used only for version/url.
                    final int defaultVersion = 16;
                    final String defaultVersionTitle =  "تحديث جديد متوفر";
                    final String defaultVersionDesc = "إمكانية المشاهدة والتحميل عبر مشغل CPlayer المتطور، بالإضافة إلى تحسينات عامة في الأداء والسرعة.";
                    final String defaultWebsiteUrl = "https://google.com";
                    final String defaultTelegramChannel = "https://t.me/s/sample_channel";
                    final String defaultTelegramGroup = "sample_group";
                    final String defaultVersionUrl = "https://google.com";

                    // Uses a fresh getInstance call rather than manager.database, and writes from
                    // the root reference, so each update key is a full path from the root.
                    FirebaseDatabase database = FirebaseDatabase.getInstance();

                    DatabaseReference dbRef = database.getReference();

                    {
                        HashMap updates = new HashMap();

                        // With no snapshot, every key is written. Otherwise each key is added only
                        // when absent, so existing server values are kept. Example: app_settings
                        // holding only website and version gets four keys: adswebsite,
                        // notifications_api_url, telegram_channel and telegram_group.
                        if (existing == null || !existing.exists()) {
                            updates.put("app_settings/version/code", defaultVersion);
                            updates.put("app_settings/version/title", defaultVersionTitle);
                            updates.put("app_settings/version/description", defaultVersionDesc);
                            updates.put("app_settings/version/url", defaultVersionUrl);

                            updates.put("app_settings/website", defaultWebsiteUrl);
                            updates.put("app_settings/adswebsite", defaultWebsiteUrl);
                            updates.put("app_settings/notifications_api_url", defaultWebsiteUrl);
                            updates.put("app_settings/telegram_channel", defaultTelegramChannel);
                            updates.put("app_settings/telegram_group", defaultTelegramGroup);
                        } else {
                            // The four version paths are added together only when the whole
                            // version node is absent. A partly filled version node that exists is
                            // left untouched.
                            if (!existing.child("app_settings/version").exists()) {
                                updates.put("app_settings/version/code", defaultVersion);
                                updates.put("app_settings/version/title", defaultVersionTitle);
                                updates.put("app_settings/version/description", defaultVersionDesc);
                                updates.put("app_settings/version/url", defaultVersionUrl);
                            }

                            if (!existing.child("app_settings/website").exists())
                                updates.put("app_settings/website", defaultWebsiteUrl);
                            if (!existing.child("app_settings/adswebsite").exists())
                                updates.put("app_settings/adswebsite", defaultWebsiteUrl);
                            if (!existing.child("app_settings/notifications_api_url").exists())
                                updates.put("app_settings/notifications_api_url", defaultWebsiteUrl);
                            if (!existing.child("app_settings/telegram_channel").exists())
                                updates.put("app_settings/telegram_channel", defaultTelegramChannel);
                            if (!existing.child("app_settings/telegram_group").exists())
                                updates.put("app_settings/telegram_group", defaultTelegramGroup);
                        }

                        if (!updates.isEmpty()) {
                            // Each key is normalised and checked. A last segment of ".sv" or
                            // ".value" fails the whole update with DatabaseException, and so does a
                            // key that is an ancestor of another one, such as app_settings/version
                            // next to app_settings/version/code.
                            Task<Void> updateTask = dbRef.updateChildren(updates);

                            // The write is queued, not run inline. retry hangs off the completion
                            // of the returned task.
                            updateTask.addOnCompleteListener(new TaskCompleteListener(2, retry));
                        } else {
                            retry.run();
                        }
                    }

                    /*
                        وإن فشلت نسجل الخطأ، ونبلغ المستخدم بفشل الإتصال، ونقطع الإتصال
                     */
                } else {
                    // A failed read does not move to the next splash step. The error is recorded,
                    // the connection closed, proceeding cleared and SplashActivity.showError
                    // called.
                    Throwable error = task.getException();

                    manager.handleError(DatabaseError.fromException(error)); // نحفظ الخطأ
                    manager.goOffline();

                    // وإذا كان في انتظار، يوقف الإنتظار
                    activity.proceeding = false;

                    SplashActivity.showError(activity); // يعرض رسالة خطأ
                }
                return;
            }
            default: {

                /*
                    نأخذ تحديثات من قاعدة البيانات, في حالة النجاح، نشغل الدالة
                 */
                if (task.isSuccessful()) {
                    // No check here: any successful read is applied, and only non-empty strings
                    // replace cached ones.
                    manager.configSnapshot = task.getResult();
                    manager.applySettings(manager.configSnapshot);
                }

                // Runs whether or not the read succeeded, and the splash continues below either
                // way. On failure, the manager keeps the values loaded from preferences.
                manager.goOffline();

                SplashActivity activity = (SplashActivity) holder.target;
                // وإذا كان في انتظار
                if (activity.proceeding) {
                    activity.proceeding = false;
                    activity.handler.postDelayed(new SplashRunnable(activity, 2), 500L);
                }

                return;
            }
        }
    }
}
