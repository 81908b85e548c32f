/*
 * Builds and shows the promo dialog on a MainActivity passed in as a plain Object, and wires its
 * install button to open the store page and its close button to dismiss it. The kind field is
 * stored, but run never reads it, so every instance behaves the same. The dialog is also stored in
 * AppHelper.promoDialog before it is shown, so other code can tell that one is already up.
 */
package helpers;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.ActionClickListener;
import com.my.esheeq.utils.DialogDismissListener;

/**
 * Kind 1, the only kind: the promo dialog for the
 * promoted app, shown by MainActivityRunnable kind 5; its button opens the store page.
 */
public final class PromoDialogRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public PromoDialogRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The cast throws ClassCastException if target is anything other than a MainActivity.
        MainActivity activity = (MainActivity) this.target;
        Dialog dialog = new Dialog(activity);
        // Android accepts window features only before content is set, so this call must stay ahead
        // of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_promo);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Button btnInstall = dialog.findViewById(R.id.btnPromoInstall);
        Button btnClose = dialog.findViewById(R.id.btnPromoClose);
        if (btnInstall != null) {
            // Opens the store page, then dismisses the dialog.
            btnInstall.setOnClickListener(new ActionClickListener(1, activity, dialog));
        }
        if (btnClose != null) {
            btnClose.setOnClickListener(new DialogDismissListener(dialog, 2));
        }
        // Kept so MainActivityRunnable kind 5 does not stack a second promo over a showing one.
        AppHelper.promoDialog = dialog;
        dialog.show();
    }
}
