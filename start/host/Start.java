/*
 * Launches the app from its launcher activity and steps simulated time in 100 ms slices. At each
 * step it follows one activity intent aimed at the app's own package and prints the screen and any
 * shown dialogs whenever their text changes. Before the first activity, it sets up either the
 * probe responder or a proxy that refuses connections, then loads any Firebase settings, then
 * creates the manifest's content providers.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app from its launcher activity under Robolectric, the host, as a
 * phone would (each activity the app starts is started with its intent, posted and delayed work runs
 * as time passes, background work finishes) and prints what the user sees at each step.
 * Run it with `mvn -q test -Pstart`; `-Dsettings=file.json` loads remote settings into the Firebase
 * stand-in first, `-Doffline` starts with no connectivity responder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The loop stops SETTLE_MS after the last change of screen text, or at LIMIT_MS at the latest;
     * with a last change at 1000 ms it ends when time reaches 7000.
     */
    private static final long STEP_MS = 100, SETTLE_MS = 6000, LIMIT_MS = 30000;

    @Test
    public void start() throws Exception {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        if (System.getProperty("offline") == null) {
            ProbeResponder.start();
        } else {
            // Offline: the proxy points at a loopback port nothing listens on.
            int closedPort;
            // Binding to port 0 and closing the socket at once leaves a loopback port that has no
            // listener, so connections to it are refused.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = socket.getLocalPort();
            }
            // These standard properties send plain HTTP URL connections in this JVM through that
            // refusing port.
            System.setProperty("http.proxyHost", loopback);
            System.setProperty("http.proxyPort", String.valueOf(closedPort));
        }
        String settings = System.getProperty("settings", "");
        if (!settings.isEmpty()) {
            String json = new String(Files.readAllBytes(Paths.get(settings)), StandardCharsets.UTF_8);
            // Gson reads the JSON object as a Map, which updateChildren writes at the database
            // root; run(500) then gives the write simulated time before the app starts.
            FirebaseDatabase.getInstance().getReference().updateChildren(new Gson().fromJson(json, Map.class));
            run(500);
        }

        Application app = RuntimeEnvironment.getApplication();
        // As a phone does before the app runs: the manifest's content providers (WorkManager's
        // initialisation among them).
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Class.forName throws if a provider named in the manifest is not on the classpath,
            // which ends the run.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        String last = "";
        int toasts = 0;
        long idleSince = 0;
        // Neither bound resets idleSince by itself, so a screen that keeps changing still ends at
        // LIMIT_MS.
        for (long time = 0; time < LIMIT_MS && time - idleSince < SETTLE_MS; time += STEP_MS) {
            if (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("== " + screen.getSimpleName());
                // Each new activity replaces top, so only the newest one is described; earlier
                // ones stay created but are no longer printed.
                top = Robolectric.buildActivity(screen, intent).setup().get();
            }
            run(STEP_MS);
            // getNextStartedActivity removes the intent from the queue, so if several activities
            // start in one step they are followed one per step.
            intent = shadowOf(app).getNextStartedActivity();
            // An intent with no component, or one for another package, cannot be built here, so it
            // is printed and dropped.
            if (intent != null && (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("   opens outside the app: " + intent);
                intent = null;
            }
            // Toasts are compared by count, so when several appear in one step only the latest is
            // printed.
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            String now = screenText(top);
            if (!now.equals(last)) {
                System.out.print(now);
                last = now;
                // Only a change of text resets idleSince, which is what makes SETTLE_MS a quiet
                // period.
                idleSince = time;
            }
        }
    }

    /** Lets time pass: background threads work while the main looper runs what falls due. */
    private static void run(long millis) throws InterruptedException {
        // The short real sleep gives background threads time to post their results before the main
        // looper runs.
        Thread.sleep(20);
        // Advances the main looper's clock by millis and runs every task that falls due within it,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String screenText(Activity top) {
        StringBuilder text = new StringBuilder();
        List<String> screen = new ArrayList<>();
        describe(top.getWindow().getDecorView(), screen);
        text.append("   screen: ").append(String.join(" | ", screen)).append('\n');
        // The shown list keeps dialogs that were dismissed later, so isShowing filters them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> lines = new ArrayList<>();
            describe(dialog.getWindow().getDecorView(), lines);
            text.append("   dialog: ").append(String.join(" | ", lines)).append('\n');
        }
        return text.toString();
    }

    /** What a user reads on a view tree: texts, [buttons], the selected tab and the WebView's page. */
    private static void describe(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            // The WebView gives its last loaded URL instead of page text, and its children are
            // still walked below.
            out.add("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof BottomNavigationView) {
            BottomNavigationView nav = (BottomNavigationView) view;
            MenuItem item = nav.getMenu().findItem(nav.getSelectedItemId());
            out.add("tab: " + (item != null ? item.getTitle() : ""));
            // Returning here keeps the labels inside the bar from being printed again as plain
            // texts.
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String label = ((TextView) view).getText().toString();
            // Button extends TextView, so buttons land in this branch and are marked by the
            // brackets.
            out.add(view instanceof Button ? "[" + label + "]" : label);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
