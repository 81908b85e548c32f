package app.screens;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.v_2;

import app.home.HomeFragment;

import com.my.esheeq.R;

/**
 * kind 0 serves a WebPageFragment and kind 1 a HomeFragment. host is cast by kind, so the pair
 * must match.
 */
public final class CustomWebChromeClient extends WebChromeClient {
    public final int kind;
    public final v_2 host;

    public CustomWebChromeClient(int kind, v_2 v_2Var) {
        this.kind = kind;
        this.host = v_2Var;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        switch (this.kind) {
            case 0:
                return false;
            default:
                return false;
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onHideCustomView() {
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
                // while s() is true.
                if (progress >= 80 && webPageFragment.s()) {
                    View view = webPageFragment.loadingView;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    break;
                }
                break;
            default:
                HomeFragment homeFragment = (HomeFragment) this.host;
                if (progress >= 80 && homeFragment.s()) {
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
                homeFragment.customView = view;
                homeFragment.customViewCallback = customViewCallback;
                homeFragment.fullscreenContainer.addView(view);
                // Fullscreen video: flag 1024 is FLAG_FULLSCREEN, orientation 0 is landscape, and
                // the bottom navigation is hidden.
                homeFragment.fullscreenContainer.setVisibility(0);
                // When m() is null the window is left unchanged, but the custom view is still
                // added and shown.
                if (homeFragment.m() != null) {
                    homeFragment.m().getWindow().addFlags(1024);
                    homeFragment.m().setRequestedOrientation(0);
                    View bottomNav = homeFragment.m().findViewById(R.id.bottomNavView);
                    if (bottomNav != null) {
                        bottomNav.setVisibility(8);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onShowCustomView(view, customViewCallback);
                return;
        }
    }
}
