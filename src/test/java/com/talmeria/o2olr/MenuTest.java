/*
 * Checks the tabbed menu after sign-in: the tab labels, icons and title, which tab label is
 * highlighted, the profile tab's fields and the wallet tab's balances and history.
 */
package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmeria.o2olr.host.AppHost;

import org.junit.Test;

public class MenuTest extends AppCase {

	/**
	 * Reads the text color of the title label inside the tab at this index.
	 */
	private static int labelColor(MenuActivity menu, int tab) {
		return ((TextView) menu.getTabWidget().getChildAt(tab).findViewById(R.id.title)).getCurrentTextColor();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theMenuOpensOnTheWalletTabAndSwitchesTabs() {
		MenuActivity menu = signIn("alice", "alice123");
		assertEquals("Profile\nWallet\nTrx\nSetting\n", AppHost.screenText(menu.getTabWidget()));
		for (int i = 0; i < 4; i++) {
			assertNotNull(((ImageView) menu.getTabWidget().getChildAt(i).findViewById(R.id.icon)).getDrawable());
		}
		assertEquals("Wallet", menu.getTitle().toString());
		// dark marks the selected tab's label and gray the others.
		int dark = menu.getResources().getColor(R.color.tabDark), gray = menu.getResources().getColor(R.color.fgray);
		// Index 1, the wallet tab, is selected right after sign-in.
		assertEquals(dark, labelColor(menu, 1));

		menu.getTabWidget().getChildAt(2).performClick();
		assertEquals("Trx", menu.getTitle().toString());
		assertTrue(menu.getLocalActivityManager().getCurrentActivity() instanceof McoinActivity);
		assertEquals(dark, labelColor(menu, 2));
		assertEquals(gray, labelColor(menu, 1));

		// Back on the menu leaves it open.
		menu.onBackPressed();
		assertFalse(menu.isFinishing());
	}

	@Test
	public void theProfileTabShowsTheMember() {
		MenuActivity menu = signIn("alice", "alice123");
		menu.getTabWidget().getChildAt(0).performClick();
		Activity profile = menu.getLocalActivityManager().getCurrentActivity();
		assertEquals("Alice Tan", text(profile, R.id.name));
		assertEquals("012-3456789", text(profile, R.id.phone));
		assertEquals("alice@example.com", text(profile, R.id.email));
	}

	@Test
	public void theWalletTabShowsBalancesAndHistoryButTradableOnlyForAMerchant() {
		Activity wallet = signIn("alice", "alice123").getLocalActivityManager().getCurrentActivity();
		assertEquals("120 MCoin", text(wallet, R.id.total_coin));
		assertEquals("500 O2OLR", text(wallet, R.id.total_o2o));
		// For a member who is not a merchant, the tradable row is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, wallet.findViewById(R.id.tradable_row).getVisibility());
		// customAdapter and actualListView are static fields of WalletActivity and hold the wallet
		// screen created last.
		assertEquals(2, WalletActivity.customAdapter.getCount());
		assertTrue(AppHost.screenText(WalletActivity.actualListView).contains("Welcome bonus\n120\n2026/12/01\n"));

		// A second sign-in in the same test replaces the wallet screen, this time as a merchant
		// whose tradable row shows.
		Activity merchant = signIn("shop01", "shop1234").getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, merchant.findViewById(R.id.tradable_row).getVisibility());
		assertEquals("300 O2OLR", text(merchant, R.id.total_tradable));
	}
}
