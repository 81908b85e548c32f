/*
 * Moves from the splash to MainActivity on the Downloads tab; kind is stored, but onClick never
 * reads it.
 */
package screens;

import android.content.Intent;
import android.view.View;

import com.my.esheeq.MainActivity;
import com.my.esheeq.SplashActivity;

/**
 * Kind 0, the only one built: the splash's Downloads button, which opens MainActivity on the
 * Downloads tab and closes the splash.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final SplashActivity activity;
    public final int kind;

    public ButtonClickListener(SplashActivity splashActivity, int kind) {
        this.activity = splashActivity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        SplashActivity activity = this.activity;
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("nav_target", "downloads");
        // Without this extra MainActivity would route straight back to the splash.
        intent.putExtra("from_splash", true);
        activity.startActivity(intent);
        // Finishing takes the splash off the back stack, so Back from MainActivity does not return
        // to it.
        activity.finish();
    }
}
