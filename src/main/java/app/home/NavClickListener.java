package app.home;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.my.esheeq.R;
import com.my.esheeq.utils.ActionClickListener;
import com.my.esheeq.utils.DialogDismissListener;

public final class NavClickListener implements View.OnClickListener {
    public final int action;
    public final HomeFragment home;

    public NavClickListener(HomeFragment homeFragment, int n) {
        this.action = n;
        this.home = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment homeFragment = this.home;
        if (this.action != 0) {
            // Ask for confirmation before clearing cookies
            if (!homeFragment.isAdded()) return;
            if (homeFragment.getContext() == null) return;
            Dialog dialog = new Dialog(homeFragment.getContext());
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.dialog_clear_cookies);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.getWindow().setLayout(-1, -2);
            }
            TextView textView = (TextView) dialog.findViewById(R.id.clearCookiesTitle);
            TextView textView2 = (TextView) dialog.findViewById(R.id.clearCookiesMessage);
            Button button = (Button) dialog.findViewById(R.id.btnConfirmClear);
            Button button2 = (Button) dialog.findViewById(R.id.btnCancel);
            if (textView != null) {
                textView.setText(homeFragment.getString(R.string.dialog_clear_cookies_title));
            }
            if (textView2 != null) {
                textView2.setText(homeFragment.getString(R.string.dialog_clear_cookies_msg));
            }
            if (button != null) {
                button.setOnClickListener(new ActionClickListener(3, homeFragment, dialog));
            }
            if (button2 != null) {
                button2.setOnClickListener(new DialogDismissListener(dialog, 5));
            }
            dialog.show();
            return;
        }
        if (homeFragment.customView != null) {
            homeFragment.hideCustomView();
            return;
        }
        WebView webView = homeFragment.webView;
        if (webView == null) return;
        if (!webView.canGoBack()) return;
        homeFragment.webView.goBack();
    }
}
