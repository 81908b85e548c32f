package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messages.MessageHelper;

import com.my.esheeq.R;
import com.my.esheeq.utils.ConnectivityListener;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ListenerTask;
import com.my.esheeq.utils.UiUpdateTask;

/**
 * One page of the News tab: pageType 0 shows the Telegram channel and 1 the Telegram group. The
 * page type comes from the arguments under "pageType".
 */
public class WebPageFragment extends Fragment implements ConnectivityListener {
    /**
     * Stays 0 unless the arguments set it; loadContent reads it to choose the channel link or the
     * group link.
     */
    public int pageType;
    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    public View loadingView;
    public View offlineView;
    /**
     * Bound to the main looper, so every task posted on it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The tg:// app link for a t.me link: t.me/+code and t.me/joinchat/code join by invite,
     * t.me/name (or t.me/s/name) resolves the name, and t.me/name/123 opens that post. Any other
     * link has none, so "" is returned.
     */
    public static String telegramAppLink(String link) {
        if (link == null) {
            return "";
        }
        // Only the first t.me/ in the link is examined.
        int start = link.indexOf("t.me/");
        // t.me must start the link or follow "/" or ".", so chat.me/name is no Telegram link.
        if (start < 0 || start > 0 && Character.isLetterOrDigit(link.charAt(start - 1))) {
            return "";
        }
        String path = link.substring(start + 5);
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // The -1 limit keeps trailing empty parts, so t.me/name/ splits into name and an empty
        // part and still resolves only the name.
        String[] parts = path.split("/", -1);
        // A leading s is skipped only when something follows it, so t.me/s alone resolves the name
        // s.
        int first = parts.length > 1 && parts[0].equals("s") ? 1 : 0;
        if (parts.length == 0 || parts[first].isEmpty()) {
            return "";
        }
        String name = parts[first];
        if (name.startsWith("+")) {
            return name.length() > 1 ? "tg://join?invite=" + name.substring(1) : "";
        }
        if (name.equals("joinchat")) {
            return parts.length > first + 1 && !parts[first + 1].isEmpty() ? "tg://join?invite=" + parts[first + 1] : "";
        }
        if (parts.length > first + 1 && !parts[first + 1].isEmpty()) {
            return "tg://resolve?domain=" + name + "&post=" + parts[first + 1];
        }
        return "tg://resolve?domain=" + name;
    }

    // Opens an app link in the Telegram app. When nothing handles it, telegram_not_installed is
    // shown.
    public final void openTelegramLink(String appLink) {
        // The catch is broad, so any failure to start the activity shows the same message.
        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (Exception e) {
            MessageHelper.showMessage(this.getContext(), this.getString(R.string.telegram_not_installed));
        }
    }

    // Loads the page's Telegram link: the channel as stored, the group with the t.me base in front
    // when it has no http scheme. An empty link loads nothing.
    public final void loadContent() {
        FirebaseManager firebaseManager = FirebaseManager.getInstance(this.requireContext());
        String link = this.pageType == 0 ? firebaseManager.telegramChannel : firebaseManager.telegramGroup;
        if (link == null || link.isEmpty()) {
            return;
        }
        if (this.pageType == 1 && !link.startsWith("http")) {
            link = "https://t.me/".concat(link);
        }
        this.webView.loadUrl(link);
    }

    @Override
    public final void onConnectivityChanged(boolean connected) {
        // The update is posted rather than run here, so it happens on the main thread and is
        // dropped if onDestroyView clears the handler first.
        this.handler.post(new UiUpdateTask(this, connected, 2));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments, pageType stays 0, which is the channel page.
        if (this.getArguments() != null) {
            this.pageType = this.getArguments().getInt("pageType");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_web_page, viewGroup, false);
        this.webView = root.findViewById(R.id.webView);
        this.swipeRefresh = root.findViewById(R.id.swipeRefresh);
        this.loadingView = root.findViewById(R.id.loadingView);
        this.offlineView = root.findViewById(R.id.offlineView);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The clients and listeners all get this fragment and reach its views through the fields
        // set above.
        this.webView.setWebViewClient(new WebPageClient(0, this));
        this.webView.setWebChromeClient(new CustomWebChromeClient(0, this));
        this.swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        // Two separate RefreshListener instances serve as the refresh listener and as the
        // scroll-up check.
        this.swipeRefresh.setOnChildScrollUpCallback(new RefreshListener(this));
        root.findViewById(R.id.reloadButton).setOnClickListener(new ActionButtonListener(this, 0));
        root.findViewById(R.id.telegramButton).setOnClickListener(new ActionButtonListener(this, 1));
        return root;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        InternetManager.getInstance(this.requireContext()).addListener(this);
    }

    // A page not loaded yet loads once it is shown: the pager keeps the page beside it only
    // started, so its first load waits for its first resume.
    @Override
    public final void onResume() {
        super.onResume();
        // A null URL means nothing has been loaded into this WebView yet; a page already loaded
        // gets only the kind 0 task.
        if (this.webView.getUrl() == null) {
            this.handler.post(new DeferredRunnable(this, 1));
        }
        this.handler.post(new DeferredRunnable(this, 0));
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.webView.onPause();
    }

    @Override
    public final void onDestroyView() {
        // Stopping before destroy ends any load in progress. Callbacks are removed afterwards, so
        // nothing posted touches the destroyed WebView.
        this.webView.stopLoading();
        this.webView.destroy();
        this.handler.removeCallbacksAndMessages(null);
        InternetManager internetManager = InternetManager.getInstance(this.requireContext());
        // The ListenerTask for this fragment runs later on the manager's own handler, not inline.
        internetManager.mainHandler.post(new ListenerTask(internetManager, this, 0));
        super.onDestroyView();
    }
}
