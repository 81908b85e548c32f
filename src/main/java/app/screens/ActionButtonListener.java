/*
 * Handles button clicks on a WebPageFragment by kind: kind 0 reloads the page when the device is
 * online, and any other kind opens the page's Telegram channel or group link. Each branch reads
 * the fragment's views and calls requireContext(), which throws if the fragment is not attached
 * when the click arrives.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.messages.MessageHelper;

import com.my.esheeq.R;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;

public final class ActionButtonListener implements View.OnClickListener {
    public final int kind;
    public final WebPageFragment owner;

    public ActionButtonListener(WebPageFragment webPageFragment, int kind) {
        this.kind = kind;
        this.owner = webPageFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        WebPageFragment webPageFragment = this.owner;
        switch (kind) {
            case 0:
                if (InternetManager.getInstance(webPageFragment.requireContext()).connected) {
                    View loadingView = webPageFragment.loadingView;
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    // The loading view is shown first and stays up until the chrome client hides
                    // it at 80% progress.
                    webPageFragment.webView.reload();
                    return;
                }
                MessageHelper.showMessage(webPageFragment.getContext(), webPageFragment.getString(R.string.no_internet_warning));
                return;
            default:
                // pageType 0 reads the channel link and any other pageType reads the group link,
                // both from the FirebaseManager singleton.
                String link = webPageFragment.pageType == 0 ? FirebaseManager.getInstance(webPageFragment.requireContext()).telegramChannel : FirebaseManager.getInstance(webPageFragment.requireContext()).telegramGroup;
                // A null or empty link means the remote values are not loaded yet, so nothing is
                // opened.
                if (link == null || link.isEmpty()) {
                    MessageHelper.showMessage(webPageFragment.getContext(), webPageFragment.getString(R.string.loading_data_wait));
                    return;
                }
                // A non-empty app link goes to openTelegramLink; an empty result falls through to
                // a plain ACTION_VIEW intent.
                String appLink = WebPageFragment.telegramAppLink(link);
                if (!appLink.isEmpty()) {
                    webPageFragment.openTelegramLink(appLink);
                    return;
                }
                try {
                    if (webPageFragment.pageType == 1 && !link.startsWith("http")) {
                        link = "https://t.me/".concat(link);
                    }
                    webPageFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    return;
                } catch (Exception e) {
                    MessageHelper.showMessage(webPageFragment.getContext(), webPageFragment.getString(R.string.telegram_not_installed));
                    return;
                }
        }
    }
}
