/*
 * Applies one add or remove to InternetManager's listener list when run, after being posted to its
 * main looper.
 */
package com.my.esheeq.utils;

public final class ListenerTask implements Runnable {
    public final int kind;
    public final InternetManager owner;
    public final ConnectivityListener listener;

    public ListenerTask(InternetManager internetManager, ConnectivityListener connectivityListener, int kind) {
        this.kind = kind;
        this.owner = internetManager;
        this.listener = connectivityListener;
    }

    @Override
    public final void run() {
        // Kind 0 removes. Any other kind adds the listener once, ignoring duplicates, and
        // immediately reports the current state so a new listener does not wait for a change.
        switch (this.kind) {
            case 0:
                this.owner.listeners.remove(this.listener);
                return;
            default:
                InternetManager internetManager = this.owner;
                ConnectivityListener connectivityListener = this.listener;
                if (!internetManager.listeners.contains(connectivityListener)) {
                    internetManager.listeners.add(connectivityListener);
                    connectivityListener.onConnectivityChanged(internetManager.connected);
                }
                return;
        }
    }
}
