/*
 * Relays system network events to an owner object chosen by kind.
 */
package com.my.esheeq.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Kind 0 drives InternetManager.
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
            // Availability and capability changes only request a fresh reachability check. The
            // check-in-progress flag drops requests while one is pending.
            case 0:
                ((InternetManager) this.owner).checkConnectivity();
                return;
            default:
                // For other kinds, onAvailable keeps the framework default and the other two
                // methods do nothing.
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
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                InternetManager internetManager = (InternetManager) this.owner;
                // A lost network is treated as disconnected at once, with no probe. A kind 0
                // UiUpdateTask carrying false goes to the main looper.
                internetManager.mainHandler.post(new UiUpdateTask(internetManager, false, 0));
                return;
        }
    }
}
