/*
 * Connects the start command and the tests to the app running under Robolectric. startServer
 * launches the wallet server replacement and rewrites Setting's static URLs, so it must run before
 * any screen sends a request. launch builds MainActivity, then uses next to build the screen it
 * starts. next waits through idleUntil until an activity has queued a start, then builds that
 * activity from the queued intent. idleUntil alternates main-looper idling with real sleeps, so
 * answers produced by background threads get handled.
 */
package com.talmeria.o2olr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmeria.o2olr.Setting;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import walletserver.WalletServer;

/**
 * Runs the app in its host, Robolectric, against the wallet server replacement: used by the start
 * command (AppStart) and by the tests.
 */
public final class AppHost {

    /**
     * Private constructor: the class only holds static helpers.
     */
    private AppHost() {
    }

    /** Starts a wallet server replacement on a free port and points Setting's URLs at it. */
    public static WalletServer startServer() throws Exception {
        // Port 0 lets the server pick a free port, read back through port(), so parallel or
        // repeated runs never clash on a fixed port.
        WalletServer server = WalletServer.start(0, "target/wallet-server.p12", "stubs/server/wallet-data.txt");
        Setting.serverip = "localhost:" + server.port();
        Setting.mcoin_url = "https://" + Setting.serverip;
        Setting.base_url = Setting.mcoin_url + "/mobile/";
        Setting.mp_balance = "https://" + Setting.serverip + "/api/mcoin/balance/en_us";
        Setting.QR_DECODE_URL = Setting.mcoin_url + "/QR/decode";
        return server;
    }

    /** Runs the main looper, its clock and the app's background work until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time, not of the looper's simulated clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advancing the shadow main looper by 10 ms runs posted messages, and delayed ones due
            // within that span, such as an AsyncTask's onPostExecute.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked only after idling, so even a condition that already holds
            // still idles the looper once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The real sleep gives background threads, such as requests to the server, time to
                // finish before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity on the next
        // line removes it.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A start of any other activity fails the run and names the class that was started.
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // setup() drives create, start, resume and visible, so the returned screen is ready for
        // clicks.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher's way in: MainActivity, which opens the login screen. */
    public static <T extends Activity> T launch(Class<T> firstScreen) {
        return next(Robolectric.buildActivity(com.talmeria.o2olr.MainActivity.class).setup().get(), firstScreen);
    }

    /** The texts a person sees on a screen, one line each. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE contributes nothing, including its children, and a TextView
        // with empty text is skipped. Order is depth-first: a group's own text comes before its
        // children's, and children follow index order.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(screenText(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
