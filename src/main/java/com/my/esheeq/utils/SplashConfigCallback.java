package com.my.esheeq.utils;

import app.screens.l_2;
import com.my.esheeq.R;
import com.my.esheeq.SplashActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Completion callback for a settings fetch. Kind 0 checks the snapshot and writes any missing
 * defaults before continuing. Any other kind applies whatever arrived and then releases the splash
 * wait.
 */
public final class SplashConfigCallback implements b3.b_2 {
    public final int kind;
    public final FirebaseManager manager;
    public final m0.e holder;

    public SplashConfigCallback(FirebaseManager manager, m0.e holder, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.holder = holder;
    }

    @Override
    public final void b(b3.l_2 task) {
        int kind = this.kind;
        m0.e holder = this.holder;
        FirebaseManager manager = this.manager;
        switch (kind) {
            case 0: {
                SplashActivity activity = (SplashActivity) holder.e;

                /*
                    نأخذ تحديثات من قاعدة البيانات, في حالة النجاح، نشغل الدالة
                */
                if (task.d()) {

                    // نحفظ التحديث
                    manager.configSnapshot = (n4.a_2) task.c();

                    // في حالة وجود تحديث
                    if (manager.configSnapshot != null && manager.configSnapshot.b()) {
                        n4.a_2 current = manager.configSnapshot;
                        n4.d_2 currentRef = current.b;
                        s4.f_2 parentPath = currentRef.b.v();
                        // the child path is validated differently for root and child references
                        if ((parentPath != null ? new n4.d_2(currentRef.a, parentPath) : null) == null) {
                            v4.l_2.b("app_settings");
                        } else {
                            v4.l_2.a("app_settings");
                        }

                        // في حالة وجود إعدادات
                        if (!current.a.d.j(new s4.f_2("app_settings")).isEmpty()
                                // و فيه قيمة
                                && manager.configSnapshot.a("app_settings/telegram_channel").b()
                                && manager.configSnapshot.a("app_settings/telegram_group").b()
                                && manager.configSnapshot.a("app_settings/notifications_api_url").b()) {

                            // ننفذ دالة تطبيق الإعدادات
                            manager.applySettings(manager.configSnapshot);

                            // ونقطع الإتصال
                            manager.goOffline();

                            // وإذا كان في انتظار
                            if (activity.waiting) {
                                activity.waiting = false;
                                activity.handler.postDelayed(new l_2(activity, 2), 500L);
                            }
                            return;
                        }
                    }

                    // وإلا ينشئ قاعدة بيانات جديدة
                    n4.a_2 existing = manager.configSnapshot;

                    // retry runs after the seeding write completes, or at once when nothing needs
                    // writing.
                    a2.g_2 retry = new a2.g_2(7, manager, holder);

                    final int defaultVersion = 16;
                    final String defaultVersionTitle =  "تحديث جديد متوفر";
                    final String defaultVersionDesc = "إمكانية المشاهدة والتحميل عبر مشغل CPlayer المتطور، بالإضافة إلى تحسينات عامة في الأداء والسرعة.";
                    final String defaultWebsiteUrl = "https://google.com";
                    final String defaultTelegramChannel = "https://t.me/s/sample_channel";
                    final String defaultTelegramGroup = "sample_group";
                    final String defaultVersionUrl = "https://google.com";

                    n4.f_2 database = n4.f_2.b();
                    database.a();

                    s4.f_2 rootPath = s4.f_2.g;

                    n4.d_2 dbRef = new n4.d_2(database.c, rootPath);

                    {
                        HashMap updates = new HashMap();

                        // A null or empty snapshot gets the full default set. Otherwise only
                        // absent keys are added, so values already on the server are never
                        // overwritten. The four version keys go in together whenever the version
                        // node is missing.
                        if (existing == null || !existing.b()) {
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
                            if (!existing.a("app_settings/version").b()) {
                                updates.put("app_settings/version/code", defaultVersion);
                                updates.put("app_settings/version/title", defaultVersionTitle);
                                updates.put("app_settings/version/description", defaultVersionDesc);
                                updates.put("app_settings/version/url", defaultVersionUrl);
                            }

                            if (!existing.a("app_settings/website").b())
                                updates.put("app_settings/website", defaultWebsiteUrl);
                            if (!existing.a("app_settings/adswebsite").b())
                                updates.put("app_settings/adswebsite", defaultWebsiteUrl);
                            if (!existing.a("app_settings/notifications_api_url").b())
                                updates.put("app_settings/notifications_api_url", defaultWebsiteUrl);
                            if (!existing.a("app_settings/telegram_channel").b())
                                updates.put("app_settings/telegram_channel", defaultTelegramChannel);
                            if (!existing.a("app_settings/telegram_group").b())
                                updates.put("app_settings/telegram_group", defaultTelegramGroup);
                        }

                        if (!updates.isEmpty()) {
                            // Each key is normalised and checked. A last segment of ".sv" or
                            // ".value" fails the whole update with n4.c_2. ".priority" becomes a
                            // priority node, and any other key becomes a plain value node.
                            Object newUpdates = w4.b_2.f(updates);
                            v4.k_2.c(newUpdates instanceof Map);
                            Map updateMap = (Map) newUpdates;
                            Pattern pattern = v4.l_2.a;
                            TreeMap treeMap = new TreeMap();
                            for (Map.Entry entry : (Set<Map.Entry>) updateMap.entrySet()) {
                                s4.f_2 path = new s4.f_2((String) entry.getKey());
                                Object obj = entry.getValue();

                                s4.f_2 path2 = rootPath.q(path);

                                a5.v_2 newNode;
                                b5.a_2 parsedPath = new b5.a_2();
                                parsedPath.a = new ArrayList();
                                parsedPath.b = 0;
                                p4.l_2 pathIterator = new p4.l_2(path2);
                                while (pathIterator.hasNext()) {
                                    a5.c_2 next = (a5.c_2) pathIterator.next();
                                    parsedPath.a.add(next.d);
                                }
                                // The size estimate starts at the segment count, with a minimum of
                                // 1, then adds b5.a_2.g of each segment. For app_settings/website
                                // the base is 2.
                                parsedPath.b = Math.max(1, parsedPath.a.size());
                                for (int index = 0; index < parsedPath.a.size(); index++) {
                                    parsedPath.b = b5.a_2.g((CharSequence) parsedPath.a.get(index)) + parsedPath.b;
                                }
                                parsedPath.c();
                                b5.a_2 pathValidator = parsedPath;
                                pathValidator.h(obj);
                                // An empty path has no last segment, so it gets "" and passes the
                                // name check.
                                String childKey = path.isEmpty() ? "" : path.t().d;
                                if (!childKey.equals(".sv") && !childKey.equals(".value")) {
                                    if (childKey.equals(".priority")) {
                                        newNode = j7.d_2.Y(path, obj);
                                    } else {
                                        newNode = a.a_2.a(obj, a5.n_2.h_2);
                                    }
                                    v4.l_2.c(obj);
                                    treeMap.put(path, newNode);
                                } else {
                                    throw new n4.c_2("Path '" + path + "' contains disallowed child name: " + childKey);
                                }
                            }
                            s4.f_2 path3 = null;
                            // TreeMap yields keys in sorted order, so each path must compare
                            // strictly after the previous one. A key that is an ancestor of the
                            // next one, such as app_settings/version next to
                            // app_settings/version/code, rejects the whole update.
                            for (s4.f_2 path4 : (Set<s4.f_2>) treeMap.keySet()) {
                                boolean ordered = true;
                                if (path3 != null && path3.r(path4) >= 0) {
                                    ordered = false;
                                }
                                v4.k_2.c(ordered);
                                if (path3 != null && path3.s(path4)) {
                                    throw new n4.c_2("Path '" + path3 + "' is an ancestor of '" + path4 + "' in an update.");
                                }
                                path3 = path4;
                            }
                            s4.b_2 temp = s4.b_2.t(treeMap);
                            b3.e taskSource = new b3.e();
                            v4.j_2 completionHandler = new v4.j_2(taskSource);

                            b3.l_2 updateTask = taskSource.a;
                            v4.f_2 completion = new v4.f_2(updateTask, completionHandler);

                            j.e updateAction = new j.e(dbRef, temp, completion, updateMap, 1);

                            // The write is queued on the repo's own queue, not run inline. retry
                            // hangs off the completion of the returned task.
                            dbRef.a.k(updateAction);

                            updateTask.a(new a2.v_2(2, retry));
                        } else {
                            retry.run();
                        }
                    }

                    /*
                        وإن فشلت نسجل الخطأ، ونبلغ المستخدم بفشل الإتصال، ونقطع الإتصال
                     */
                } else {
                    // The failure is recorded as code -11, which handleError treats as server
                    // full. The message is the stored -11 text followed by the stack trace.
                    Throwable error = task.b();

                    HashMap errorMessages = n4.b_2.c;
                    StringWriter stringWriter = new StringWriter();
                    error.printStackTrace(new PrintWriter(stringWriter));
                    String shahma = (String) n4.b_2.c.get(-11) + stringWriter.toString();

                    manager.handleError(new n4.b_2(-11, shahma)); // نحفظ الخطأ
                    manager.goOffline();

                    // وإذا كان في انتظار، يوقف الإنتظار
                    activity.waiting = false;

                    activity.getString(R.string.server_full_error);

                    SplashActivity.showError(activity); // يعرض رسالة خطأ
                }
                return;
            }
            default: {

                /*
                    نأخذ تحديثات من قاعدة البيانات, في حالة النجاح، نشغل الدالة
                 */
                if (task.d()) {
                    // Settings are applied only on success. Going offline and releasing the wait
                    // happen either way, so the splash continues even after a failed fetch.
                    manager.configSnapshot = (n4.a_2) task.c();
                    manager.applySettings(manager.configSnapshot);
                }

                manager.goOffline();

                SplashActivity activity = (SplashActivity) holder.e;
                // وإذا كان في انتظار
                if (activity.waiting) {
                    activity.waiting = false;
                    activity.handler.postDelayed(new l_2(activity, 2), 500L);
                }

                return;
            }
        }
    }
}
