package com.my.esheeq.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Kind 0 drives InternetManager. Any other kind feeds network state to the g2.g_2 tracker.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object owner;

    public NetworkChangeCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        switch (this.kind) {
            case 0:
                ((InternetManager) this.owner).checkConnectivity();
                return;
            default:
                super.onAvailable(network);
                return;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (this.kind) {
            case 0:
                ((InternetManager) this.owner).checkConnectivity();
                return;
            default:
                z1.v_2.d().a(g2.h.a, "Network capabilities changed: " + networkCapabilities);
                g2.g_2 tracker = (g2.g_2) this.owner;
                e2.g_2 networkState;
                // From API 28 the state is read from the capabilities: 12 internet, 16 validated,
                // 11 not metered (negated here to mean metered), 18 not roaming. Older releases
                // re-read the state from tracker.f.
                if (Build.VERSION.SDK_INT >= 28) {
                    boolean hasInternet = networkCapabilities.hasCapability(12);
                    boolean validated = networkCapabilities.hasCapability(16);
                    boolean metered = !networkCapabilities.hasCapability(11);
                    boolean notRoaming = networkCapabilities.hasCapability(18);
                    networkState = new e2.g_2(hasInternet, validated, metered, notRoaming);
                } else {
                    networkState = g2.h.a(tracker.f);
                }
                tracker.b(networkState);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                InternetManager internetManager = (InternetManager) this.owner;
                // Losing a network is reported as offline at once, with no probe, on the main
                // thread.
                internetManager.mainHandler.post(new UiUpdateTask(internetManager, false, 0));
                return;
            default:
                z1.v_2.d().a(g2.h.a, "Network connection lost");
                g2.g_2 tracker = (g2.g_2) this.owner;
                tracker.b(g2.h.a(tracker.f));
                return;
        }
    }
}
