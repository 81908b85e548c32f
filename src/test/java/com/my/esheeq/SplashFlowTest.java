package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.my.esheeq.utils.FirebaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashFlowTest extends AppTestBase {

    @Test
    public void firstRunSeedsDefaultsAppliesThemAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_splash", false));
        assertEquals(16, FirebaseManager.getInstance(app).latestVersion);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void secondTestStartsCleanToo() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
