/*
 * Tracks whether the device can actually reach the internet and tells registered
 * ConnectivityListeners when that changes. A system network callback triggers checkConnectivity,
 * which queues a ConnectionStatusRunnable on a single background thread. Listener bookkeeping is
 * posted to the main looper, so the listeners list is changed there. checkInternetAccess is a
 * blocking HTTP probe.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InternetManager {

    public static InternetManager instance;
    public volatile boolean connected;
    public final ArrayList listeners = new ArrayList();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean checkInProgress = new AtomicBoolean(false);

    public InternetManager(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts optimistic: listeners added before any check finishes are told they are
        // connected.
        connected = true;
        try {
            // Only networks advertising the INTERNET capability reach the callback. If
            // registration throws, the startup check below still runs, but no later network events
            // arrive.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            NetworkChangeCallback networkChangeCallback = new NetworkChangeCallback(0, this);
            cm.registerNetworkCallback(request, networkChangeCallback);
        } catch (Exception e) {
            Log.e("InternetManager", "Callback registration failed", e);
        }
        checkConnectivity();
    }

    public static synchronized InternetManager getInstance(Context context) {
        if (instance == null) {
            instance = new InternetManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(ConnectivityListener listener) {
        ListenerTask listenerTask = new ListenerTask(this, listener, 1);
        mainHandler.post(listenerTask);
    }

    public void checkConnectivity() {
        // getAndSet claims the flag atomically. The first caller while it is false queues a check,
        // and calls made while it is set return without queuing another.
        if (checkInProgress.getAndSet(true)) {
            return;
        }
        ConnectionStatusRunnable task = new ConnectionStatusRunnable(8, this);
        executor.execute(task);
    }

    public static boolean checkInternetAccess() {
        HttpURLConnection conn = null;
        boolean result = false;
        try {
            conn = (HttpURLConnection) new URL("http://clients3.google.com/generate_204").openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            // Only an exact 204 counts, and redirects are not followed, so a redirect or login
            // page gives false. Any IOException, including the 3 second connect or read timeout,
            // also leaves false.
            result = (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (IOException e) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }
}
