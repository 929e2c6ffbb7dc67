/*
 * Exercises the exchange screen, which each test opens from the trx tab after signing in. The
 * tests cover the confirm dialog, the input checks, the server's refusals and unreadable answers.
 * After each one they compare the MP held by the server.
 */
package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.talmeria.o2olr.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ExchangeTest extends AppCase {

	private static MPToMCoin openExchange() {
		MPToMCoin exchange = openFromTrxTab(signIn("alice", "alice123"), R.id.btn_exchange, MPToMCoin.class);
		TextView balance = exchange.findViewById(R.id.exchange_mp_balance);
		// Waiting for the balance "1000.0" makes sure the screen's first request has finished
		// before any input is entered.
		AppHost.idleUntil(() -> balance.getText().toString().equals("1000.0"));
		return exchange;
	}

	private static void request(MPToMCoin exchange, String mp, String epin) {
		fill(exchange, R.id.exchange_mp, mp);
		fill(exchange, R.id.exchange_password, epin);
		click(exchange, R.id.MP_exchange_btn);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void anExchangeOverTwoPriceTiersMovesMpToMcoinAndTheWalletReloads() {
		MPToMCoin exchange = openExchange();
		request(exchange, "150", "1234");
		AlertDialog confirm = awaitAlert("Please confirm");
		// 150 MP is split over two price tiers: 100 MP at price 20 gives 5.0 MCoin, and the
		// remaining 50 MP at price 25 gives 2.0 MCoin.
		assertEquals("100.0 MP will be converted to 5.0 MCoin (Price 20.0 )\n"
				+ "50.0 MP will be converted to 2.0 MCoin (Price 25.0 )\n", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitAlert("Exchange successful").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MenuActivity menu = AppHost.next(exchange, MenuActivity.class);
		// 127 is the 120 MCoin that MenuTest shows for this member, plus the 7 MCoin from the two
		// tiers.
		AppHost.idleUntil(() -> WalletActivity.total_coin_tab.getText().toString().equals("127 MCoin"));
		assertFalse(menu.progress.isShowing());
		// The server's MP drops from 1000 by the 150 exchanged, leaving 850.
		assertEquals("850", server.members.get("alice").mp.toPlainString());
		// containsAll checks that both calls were made, but not their order.
		assertTrue(server.accessLog.containsAll(Arrays.asList("POST /mobile/getStack", "POST /mobile/MPConvertMCoin")));
	}

	@Test
	public void oneTierShowsOneLineAndCancelSendsNothing() {
		MPToMCoin exchange = openExchange();
		request(exchange, "100", "1234");
		AlertDialog confirm = awaitAlert("Please confirm");
		assertEquals("100.0 MP will be converted to 5.0 MCoin (Price 20.0 )\n", message(confirm));
		// The negative button cancels. The dialog is awaited closed, and the unchanged 1000 MP
		// shows nothing was sent.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idleUntil(() -> !confirm.isShowing());
		assertEquals("1000", server.members.get("alice").mp.toPlainString());
	}

	@Test
	public void theAmountAndEpinAreCheckedBeforeSending() {
		MPToMCoin exchange = openExchange();
		// The toasts are read right after the click with no idling, so these checks run on the
		// click itself, and no spinner appears for any case.
		String[][] cases = {
				{"", "1234", "Please enter the MP amount"},
				{".", "1234", "MP must be a whole number"},
				{"1.", "1234", "MP must be a whole number"},
				{".5", "1234", "MP must be a whole number"},
				{"1.50", "1234", "MP must be a whole number"},
				{"0", "1234", "MP cannot be less than 1"},
				{"100", "", "ePin cannot be left blank"}};
		for (String[] c : cases) {
			request(exchange, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(exchange.progress.isShowing());
		}
	}

	@Test
	public void theServersRefusalsAreShownAndAWrongEpinAtTheExchangeShakesIt() {
		MPToMCoin exchange = openExchange();
		// Both refusals arrive as toasts before any confirm dialog: a wrong ePin first, then an
		// amount above the 1000 MP balance.
		request(exchange, "100", "9999");
		awaitToast("Invalid ePin");
		request(exchange, "5000", "1234");
		awaitToast("Not enough MP");

		request(exchange, "100", "1234");
		AlertDialog confirm = awaitAlert("Please confirm");
		// Changing the ePin on the server after the confirm dialog opens makes only the final
		// exchange call reject it.
		server.members.get("alice").epin = "4321";
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Invalid ePin !", message(awaitAlert("Exchange failed")));
		// A non-empty animation list on the password layout is how the shake is observed.
		assertFalse(shadowOf((android.view.View) exchange.findViewById(R.id.exchange_password_layout)).getAnimations().isEmpty());
		assertEquals("1000", server.members.get("alice").mp.toPlainString());
	}

	@Test
	public void anUnreadableAnswerShowsTheTimeoutAndClosesTheSpinner() {
		MPToMCoin exchange = openExchange();
		// errorPageAt makes the server answer this path with a page the app cannot read; first the
		// step before the confirm dialog is hit.
		server.errorPageAt = "/mobile/getStack";
		request(exchange, "100", "1234");
		awaitToast(TIMEOUT);
		assertFalse(exchange.progress.isShowing());

		server.errorPageAt = "/mobile/MPConvertMCoin";
		// Without the reset, the timeout toast from the first half would satisfy the next
		// awaitToast at once.
		ShadowToast.reset();
		request(exchange, "100", "1234");
		awaitAlert("Please confirm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(TIMEOUT);
		assertEquals("1000", server.members.get("alice").mp.toPlainString());
	}
}
