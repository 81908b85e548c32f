package app.screens;

import com.my.esheeq.MainActivity;
import com.my.esheeq.utils.MainActivityRunnable;

public final class DelayedRefreshCallback implements d.b_2, t3.i_2 {
    public final MainActivity activity;

    public DelayedRefreshCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void a(Object result) {
        Boolean granted = (Boolean) result;
        boolean statusFlag = MainActivity.statusFlag;
        // Only a true result schedules kind 4 of MainActivityRunnable, 2000 ms later on the
        // activity's handler. False does nothing.
        if (granted.booleanValue()) {
            MainActivity mainActivity = this.activity;
            mainActivity.handler.postDelayed(new MainActivityRunnable(mainActivity, 4), 2000L);
        }
    }
}
