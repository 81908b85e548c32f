/*
 * Gives each Robolectric test a fresh copy of the app's process state. A static block starts the
 * loopback probe responder once, when the class first loads. Before each test, it sets up a
 * connected and validated Wi-Fi network and creates every content provider the manifest declares,
 * as a device would at process start. After each test, it lets WorkManager's workers finish and
 * then nulls the singletons, so the next test's getInstance calls build new objects. The idle and
 * waitFor helpers advance background threads and the main looper together.
 */
package com.my.esheeq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.google.firebase.FirebaseApp;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;

import helpers.AppHelper;
import host.ProbeResponder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What every test shares: each test is a fresh start of the app's process on a phone whose
 * connectivity probe is answered by the loopback responder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        // A static initialiser cannot throw a checked exception, so a failure to start the
        // responder is rethrown unchecked and stops the class from loading.
        try {
            ProbeResponder.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Application app;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A phone online: a connected, validated network.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The network carries both INTERNET and VALIDATED capabilities, so code that asks for
        // validated internet sees the phone as online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        // The capabilities are attached to whatever network getActiveNetwork returns once the
        // Wi-Fi info has been set, so this call must come after the previous one.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // As a phone does: the manifest's content providers, WorkManager's initialisation among them.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Passing the ProviderInfo to create gives each provider its manifest authority;
            // asSubclass throws ClassCastException for a class that is not a ContentProvider.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    @After
    public void endProcess() throws Exception {
        // The process-wide state a new process would not have. Running workers finish first, in
        // the WorkManager they started in; then WorkManager and androidx.startup forget it.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        // The instance is null when no test code touched WorkManager, and then there are no
        // workers to wait for.
        if (workManager != null) {
            ExecutorService workers = (ExecutorService) workManager.getConfiguration().getExecutor();
            workers.shutdown();
            // The wait is capped at ten seconds and its result is ignored, so a worker still
            // running after that is not reported.
            workers.awaitTermination(10, TimeUnit.SECONDS);
        }
        // These static fields are cleared by reflection; a following WorkManager or AppInitializer
        // lookup then initialises again instead of reusing this test's instance.
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
        FirebaseApp.clearInstancesForTest();
        FirebaseManager.instance = null;
        // shutdownNow interrupts InternetManager's threads before the instance is dropped, so they
        // cannot post to a later test.
        if (InternetManager.instance != null) InternetManager.instance.executor.shutdownNow();
        InternetManager.instance = null;
        DownloadHelper.instance = null;
        MainActivity.isRunning = false;
        AppHelper.promoShown = false;
        AppHelper.promoDialog = null;
    }

    /**
     * Sets a static field to null whatever its visibility; it throws NoSuchFieldException if the
     * name is not declared on owner itself.
     */
    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Lets time pass: background threads work while the main looper runs what falls due. */
    public static void idle(long millis) {
        try {
            // The short real sleep lets other threads make progress, because idleFor only advances
            // the looper's simulated clock. With idle(0), this sleep still happens and the looper
            // then runs only tasks already due.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles in small steps until the condition holds; fails after ten seconds of real time. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is real time, not looper time. Each round costs about 20 ms of sleep and
        // advances 50 ms of simulated time. A condition that already holds returns at once,
        // without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            idle(50);
        }
    }
}
