/*
 * Callback that receives the current connectivity state whenever it is reported.
 */
package com.my.esheeq.utils;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
}
