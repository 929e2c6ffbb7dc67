/*
 * Base class for the app tests. @Before and @After give each test its own server, and the static
 * helpers drive screens by view id. signIn runs launch, fill, click and then waits for
 * MenuActivity. The await helpers poll through AppHost.idleUntil, because the app's answers come
 * from background work.
 */
package com.talmeria.o2olr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.talmeria.o2olr.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import walletserver.WalletServer;

/** Each test runs the app from its start against a fresh wallet server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * The text the app shows when the server cannot be reached or its answer cannot be read.
	 */
	protected static final String TIMEOUT = "Connection timed out. Please try again.";
	protected WalletServer server;

	@Before
	public void startServer() throws Exception {
		// This runs before each test, so Setting always points at that test's port.
		server = AppHost.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The view with this id must be an EditText, or the cast throws.
	 */
	protected static void fill(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		// performClick runs the listener at once; any request it starts still needs idling before
		// its answer shows.
		screen.findViewById(id).performClick();
	}

	protected static LoginActivity start() {
		return AppHost.launch(LoginActivity.class);
	}

	protected static void submitLogin(LoginActivity login, String id, String password) {
		fill(login, R.id.et_id, id);
		fill(login, R.id.et_pw, password);
		click(login, R.id.btn_login);
	}

	protected static MenuActivity signIn(String id, String password) {
		LoginActivity login = start();
		submitLogin(login, id, password);
		// This fails if the login screen starts anything other than MenuActivity, or starts
		// nothing within 20 seconds.
		return AppHost.next(login, MenuActivity.class);
	}

	/** Waits for the app's answer to show as a toast with this text. */
	protected static void awaitToast(String text) {
		// Only the latest toast is compared, so a toast with the same text from an earlier step
		// satisfies this at once. That is why tests call ShadowToast.reset() before repeating a
		// step.
		AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for an alert with this title to show. */
	protected static AlertDialog awaitAlert(String title) {
		// The alert must be an AlertDialog, be showing and have a matching title. String.valueOf
		// turns a null title into "null" rather than throwing.
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the trx tab and, from it, the screen behind the given button. */
	protected static <T extends Activity> T openFromTrxTab(MenuActivity menu, int button, Class<T> screen) {
		// Index 2 is the trx tab. The tab switch happens during the click, so the current activity
		// can be read on the next line.
		menu.getTabWidget().getChildAt(2).performClick();
		Activity trx = menu.getLocalActivityManager().getCurrentActivity();
		click(trx, button);
		return AppHost.next(trx, screen);
	}

	protected static boolean nothingStarted(Activity screen) {
		// peek does not consume the queued intent, so a later next call still sees it.
		return shadowOf(screen).peekNextStartedActivity() == null;
	}
}
