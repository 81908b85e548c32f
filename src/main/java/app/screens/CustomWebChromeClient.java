/*
 * Connects WebView chrome events to one of two host fragments, chosen by kind: a WebPageFragment
 * for kind 0 and a HomeFragment otherwise. The host is cast on each call, so kind and host type
 * must match. Progress updates hide the host's loading indicator. For kind 1, a fullscreen custom
 * view is stored on the HomeFragment and added to its fullscreenContainer, and the exit from
 * fullscreen is handed to hideCustomView(). Requests for new windows are refused for every kind.
 */
package app.screens;

import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.home.HomeFragment;

import com.my.esheeq.R;

public final class CustomWebChromeClient extends WebChromeClient {
    public final int kind;
    /**
     * A WebPageFragment or a HomeFragment, matching kind.
     */
    public final Fragment host;

    public CustomWebChromeClient(int kind, Fragment fragment) {
        this.kind = kind;
        this.host = fragment;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // Returning false for every kind tells WebView that no new window was created, so
        // window.open or target=_blank requests open no window.
        switch (this.kind) {
            case 0:
                return false;
            default:
                return false;
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onHideCustomView() {
        // Only kind 1 hands the exit from fullscreen to the fragment; other kinds keep the default
        // handling.
        switch (this.kind) {
            case 1:
                ((HomeFragment) this.host).hideCustomView();
                break;
            default:
                super.onHideCustomView();
                break;
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView webView, int progress) {
        switch (this.kind) {
            case 0:
                WebPageFragment webPageFragment = (WebPageFragment) this.host;
                // The loading view hides from 80% progress instead of waiting for 100, and only
                // while isAdded() is true.
                if (progress >= 80 && webPageFragment.isAdded()) {
                    View view = webPageFragment.loadingView;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    break;
                }
                break;
            default:
                // Other kinds use the same 80% threshold, but go through setLoadingVisible(false)
                // instead of setting a view directly.
                HomeFragment homeFragment = (HomeFragment) this.host;
                if (progress >= 80 && homeFragment.isAdded()) {
                    homeFragment.setLoadingVisible(false);
                    break;
                }
                break;
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        switch (this.kind) {
            case 1:
                HomeFragment homeFragment = (HomeFragment) this.host;
                // The view and its callback are kept on the fragment so they can be reached after
                // this call returns, when fullscreen ends.
                homeFragment.customView = view;
                homeFragment.customViewCallback = customViewCallback;
                homeFragment.fullscreenContainer.addView(view);
                // Fullscreen video: the window goes fullscreen and landscape, and the bottom
                // navigation is hidden.
                homeFragment.fullscreenContainer.setVisibility(View.VISIBLE);
                // When getActivity() is null the window is left unchanged, but the custom view is still
                // added and shown.
                if (homeFragment.getActivity() != null) {
                    homeFragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    homeFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    View bottomNav = homeFragment.getActivity().findViewById(R.id.bottomNavView);
                    if (bottomNav != null) {
                        bottomNav.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Kinds other than 1 leave fullscreen requests to the default WebChromeClient
                // handling.
                super.onShowCustomView(view, customViewCallback);
                return;
        }
    }
}
