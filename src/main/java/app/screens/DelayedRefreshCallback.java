/*
 * Serves MainActivity in two roles: it receives a Boolean activity result and it listens to the
 * bottom navigation. A true result posts MainActivityRunnable kind 4 to the activity's handler to
 * run 2000 ms later; a false result does nothing.
 */
package app.screens;

import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.navigation.NavigationBarView;
import com.my.esheeq.MainActivity;
import com.my.esheeq.utils.MainActivityRunnable;

public final class DelayedRefreshCallback implements ActivityResultCallback<Boolean>, NavigationBarView.OnItemSelectedListener {
    public final MainActivity activity;

    public DelayedRefreshCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(Boolean result) {
        if (result) {
            MainActivity mainActivity = this.activity;
            mainActivity.handler.postDelayed(new MainActivityRunnable(mainActivity, 4), 2000L);
        }
    }

    /**
     * A bottom-nav item switches to its tab; the item is always shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        this.activity.switchFragment(item.getItemId());
        return true;
    }
}
