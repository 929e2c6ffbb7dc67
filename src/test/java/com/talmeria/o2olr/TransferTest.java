package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.talmeria.o2olr.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import walletserver.WalletServer;

public class TransferTest extends AppCase {

	private static void send(TransferActivity transfer, String member, String amount, String remark, String epin) {
		fill(transfer, R.id.transfer_member_id, member);
		fill(transfer, R.id.transfer_total_coin, amount);
		fill(transfer, R.id.transfer_remark, remark);
		fill(transfer, R.id.transfer_password, epin);
		click(transfer, R.id.transfer_btn);
	}

	@Test
	public void theTrxTabOpensTheTransferScreenWhoseBackReturns() {
		TransferActivity transfer = openFromTrxTab(signIn("alice", "alice123"), R.id.btn_transfer, TransferActivity.class);
		click(transfer, R.id.back_btn);
		assertTrue(transfer.isFinishing());
	}

	@Test
	public void anO2olrTransferMovesTheBalanceAndTheMenuReloadsTheHistory() {
		TransferActivity transfer = openFromTrxTab(signIn("alice", "alice123"), R.id.btn_transfer, TransferActivity.class);
		send(transfer, "bob", "25", "Lunch", "1234");
		awaitAlert("Transfer successful").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MenuActivity menu = AppHost.next(transfer, MenuActivity.class);
		AppHost.idleUntil(() -> !menu.progress.isShowing());
		PurchaseHistory latest = (PurchaseHistory) WalletActivity.actualListView.getAdapter().getItem(1);
		assertEquals("Lunch -25", latest.getRemark() + " " + latest.getTotal());
		WalletServer.Member alice = server.members.get("alice"), bob = server.members.get("bob");
		assertEquals("475 105", alice.o2olr.toPlainString() + " " + bob.o2olr.toPlainString());
		assertEquals("25", bob.history.get(bob.history.size() - 1).total);
		assertTrue(server.accessLog.contains("POST /mobile/transferMcoin"));
	}

	@Test
	public void anExpiredSessionWhenTheMenuReloadsShowsTheTimeoutAndClosesTheSpinner() {
		TransferActivity transfer = openFromTrxTab(signIn("alice", "alice123"), R.id.btn_transfer, TransferActivity.class);
		send(transfer, "bob", "25", "Lunch", "1234");
		AlertDialog done = awaitAlert("Transfer successful");
		LoginActivity.token = "expired";
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MenuActivity menu = AppHost.next(transfer, MenuActivity.class);
		awaitToast(TIMEOUT);
		assertFalse(menu.progress.isShowing());
	}

	@Test
	public void aTransferIsCheckedBeforeSendingAndTheServersRefusalsAreShown() {
		TransferActivity transfer = openFromTrxTab(signIn("alice", "alice123"), R.id.btn_transfer, TransferActivity.class);
		send(transfer, "", "25", "", "1234");
		assertEquals("Member ID cannot be left blank", ShadowToast.getTextOfLatestToast());
		send(transfer, "bob", "0.001", "", "1234");
		assertEquals("Amount cannot be less than 0.01", ShadowToast.getTextOfLatestToast());
		send(transfer, "bob", "25", "", "");
		assertEquals("ePin cannot be left blank", ShadowToast.getTextOfLatestToast());
		assertFalse(transfer.progress.isShowing());

		send(transfer, "bob", "10000", "", "1234");
		awaitToast("Not enough balance");
		send(transfer, "nobody", "25", "", "1234");
		awaitToast("Member ID not found");
		send(transfer, "bob", "25", "", "9999");
		awaitToast("Invalid ePin");
		send(transfer, "alice", "25", "", "1234");
		assertEquals("Cannot transfer to yourself", shadowOf(awaitAlert("Transfer failed")).getMessage().toString());
		server.errorPageAt = "/mobile/transferMcoin";
		send(transfer, "bob", "25", "", "1234");
		awaitToast(TIMEOUT);
		assertFalse(transfer.progress.isShowing());
		assertEquals("500", server.members.get("alice").o2olr.toPlainString());
	}

	@Test
	public void theOtpNoticeShowsOnlyWhenTheMembersOtpIsOff() {
		openFromTrxTab(signIn("alice", "alice123"), R.id.btn_transfer, TransferActivity.class);
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("OTP is off for your account. Turn it on to protect your transfers.\n",
				AppHost.screenText(notice.getWindow().getDecorView()));

		MenuActivity bob = signIn("bob", "bob12345");
		ShadowDialog.reset();
		openFromTrxTab(bob, R.id.btn_transfer, TransferActivity.class);
		long until = System.currentTimeMillis() + 1500;
		AppHost.idleUntil(() -> System.currentTimeMillis() > until);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
