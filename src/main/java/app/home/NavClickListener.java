/*
 * Click handler for HomeFragment's two buttons: code 0 is the back button and any other code is
 * the clear-cookies button. Back first closes a full-screen custom view if one is shown, otherwise
 * steps the WebView back when history exists. Clear-cookies opens a confirmation dialog; its
 * confirm button gets an ActionClickListener with code 3, the fragment and the dialog, and its
 * cancel button gets a DialogDismissListener with code 5.
 */
package app.home;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.my.esheeq.R;
import com.my.esheeq.utils.ActionClickListener;
import com.my.esheeq.utils.DialogDismissListener;

public final class NavClickListener implements View.OnClickListener {
    public final int action;
    public final HomeFragment home;

    public NavClickListener(HomeFragment homeFragment, int action) {
        this.action = action;
        this.home = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment homeFragment = this.home;
        // Any nonzero code opens the dialog, and only 0 means back.
        if (this.action != 0) {
            // Ask for confirmation before clearing cookies
            if (!homeFragment.isAdded()) return;
            if (homeFragment.getContext() == null) return;
            Dialog dialog = new Dialog(homeFragment.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_clear_cookies);
            if (dialog.getWindow() != null) {
                // A transparent window background lets the layout draw its own shape, and the
                // width fills the screen while the height wraps the content.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            TextView titleView = dialog.findViewById(R.id.clearCookiesTitle);
            TextView messageView = dialog.findViewById(R.id.clearCookiesMessage);
            Button btnConfirm = dialog.findViewById(R.id.btnConfirmClear);
            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            // Each view is null-checked, so a layout without one of these ids still shows the
            // dialog instead of crashing.
            if (titleView != null) {
                titleView.setText(homeFragment.getString(R.string.dialog_clear_cookies_title));
            }
            if (messageView != null) {
                messageView.setText(homeFragment.getString(R.string.dialog_clear_cookies_msg));
            }
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new ActionClickListener(3, homeFragment, dialog));
            }
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new DialogDismissListener(dialog, 5));
            }
            dialog.show();
            return;
        }
        // An open custom view takes priority over page history: one press only closes it.
        if (homeFragment.customView != null) {
            homeFragment.hideCustomView();
            return;
        }
        WebView webView = homeFragment.webView;
        if (webView == null) return;
        // Without history the press does nothing.
        if (!webView.canGoBack()) return;
        homeFragment.webView.goBack();
    }
}
