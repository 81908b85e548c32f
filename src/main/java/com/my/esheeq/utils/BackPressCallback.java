/*
 * Handles the system back press for two screens, picked by kind, and casts target to that screen's
 * activity.
 */
package com.my.esheeq.utils;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import app.home.HomeFragment;
import app.screens.ActionClickListener;

import com.my.esheeq.MainActivity;
import com.my.esheeq.SplashActivity;

/**
 * Back-press callbacks; kind picks the screen. Kind 1, MainActivity: a fullscreen video in
 * Home is closed first, then the Home WebView goes back while Home is the active tab and it has
 * history; otherwise the app exits with the exit toast. Kind 2, SplashActivity: leaves the splash.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final Object target;
    public final int kind;

    public BackPressCallback(Object target, int kind) {
        // Passing true enables the callback as soon as it is built, so it receives back presses
        // once registered.
        super(true);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                // The instanceof check also rules out a null homeFragment, so without Home the
                // press goes straight to the exit path.
                if (activity.homeFragment instanceof HomeFragment) {
                    HomeFragment home = (HomeFragment) activity.homeFragment;
                    if (home.customView != null) {
                        home.hideCustomView();
                        return;
                    }
                    WebView webView = home.webView;
                    // Going back only while Home is the active tab keeps a back press on another
                    // tab from moving Home's page.
                    if (activity.activeFragment == home && webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }
                }
                // Reuses the exit action's click handler, passing no view.
                new ActionClickListener(1, activity).onClick(null);
                return;
            }
            // Every kind other than 1 lands here, so target must then be a SplashActivity.
            default:
                ((SplashActivity) this.target).finish();
                return;
        }
    }
}
