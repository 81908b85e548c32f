package com.my.esheeq.notifications;

import a2.y_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.i_2;
import androidx.lifecycle.j0_2;

import i2.o_2;

import j2.f_2;

import java.util.LinkedHashSet;
import java.util.Set;

import x5.h;

import y5.j_2;

import z1.e;
import z1.k_2;
import z1.w_2;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // Cancel any previously named notification work
            try {
                y_2 workManager = y_2.b(context);
                k_2 tracer = workManager.b.m;
                String cancelName = "CancelWorkByName_".concat("EsheeqNotifications");
                androidx.room.y_2 serialExecutor = (androidx.room.y_2) workManager.d.d;
                h.d(tracer, cancelName, serialExecutor, new j0_2(5, workManager));
            } catch (Exception unused) {
            }
            Object defaultNetworkRequest = f_2.b;
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            f_2 networkRequest = new f_2(null);
            Set setCopy = j_2.t(linkedHashSet);
            e constraints = new e(
                    networkRequest,
                    2,
                    false,
                    false,
                    false,
                    false,
                    -1L,
                    -1L,
                    setCopy
            );
            i_2 builder = new i_2(NotificationWorker.class);
            ((o_2) builder.f).j = constraints;
            w_2 request = builder.j();
            y_2.b(context).a(2, request);
        }
    }
}
