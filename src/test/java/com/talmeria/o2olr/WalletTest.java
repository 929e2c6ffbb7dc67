package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talmeria.o2olr.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import java.time.LocalDateTime;

import walletserver.WalletServer;

public class WalletTest extends AppCase {

	private static String firstRemark() {
		return ((PurchaseHistory) WalletActivity.actualListView.getAdapter().getItem(1)).getRemark();
	}

	private static void pickDate(Activity wallet, int year, int month, int day) {
		wallet.findViewById(R.id.pick_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void pullingTheListReloadsTheHistory() {
		signIn("alice", "alice123");
		WalletServer.Entry refund = new WalletServer.Entry();
		refund.kind = "30"; refund.remark = "Refund"; refund.total = "15"; refund.time = LocalDateTime.now();
		server.members.get("alice").history.add(refund);
		server.members.get("alice").mcoin = new BigDecimal("135");

		View list = WalletActivity.mPullRefreshListView;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 200; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 200, 0));

		AppHost.idleUntil(() -> WalletActivity.mPullRefreshListView.isRefreshing());
		AppHost.idleUntil(() -> !WalletActivity.mPullRefreshListView.isRefreshing());
		assertEquals(3, WalletActivity.customAdapter.getCount());
		assertEquals("Refund", firstRemark());
		assertEquals("135 MCoin", WalletActivity.total_coin_tab.getText().toString());
	}

	@Test
	public void aPickedDateShowsThatDaysO2olrHistoryAndAnEmptyDayOffersTheLatest() {
		Activity wallet = signIn("alice", "alice123").getLocalActivityManager().getCurrentActivity();
		TextView label = wallet.findViewById(R.id.pick_date);
		pickDate(wallet, 2026, 10, 28);
		AppHost.idleUntil(() -> WalletActivity.customAdapter.getCount() == 1);
		assertEquals("Top up", firstRemark());
		assertEquals("28/11/2026 ", label.getText().toString());

		// that day's only entry is an MCoin one, so its O2OLR history is empty
		pickDate(wallet, 2026, 11, 1);
		View latest = wallet.findViewById(R.id.tableRow5);
		AppHost.idleUntil(() -> latest.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, wallet.findViewById(R.id.tableRow3).getVisibility());

		wallet.findViewById(R.id.get_latest).performClick();
		AppHost.idleUntil(() -> WalletActivity.customAdapter.getCount() == 2);
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.tableRow3).getVisibility());
		assertEquals(View.INVISIBLE, latest.getVisibility());
		assertEquals("Select date", label.getText().toString());
	}

	@Test
	public void anUnreadableHistoryAnswerShowsTheTimeoutAndClosesTheSpinner() {
		WalletActivity wallet = (WalletActivity) signIn("alice", "alice123").getLocalActivityManager().getCurrentActivity();
		pickDate(wallet, 2026, 11, 1);
		View latest = wallet.findViewById(R.id.tableRow5);
		AppHost.idleUntil(() -> latest.getVisibility() == View.VISIBLE);
		server.errorPageAt = "/mobile/history";
		wallet.findViewById(R.id.get_latest).performClick();
		awaitToast(TIMEOUT);
		assertFalse(wallet.progress.isShowing());

		ShadowToast.reset();
		pickDate(wallet, 2026, 10, 28);
		awaitToast(TIMEOUT);
		assertFalse(wallet.progress.isShowing());
	}
}
