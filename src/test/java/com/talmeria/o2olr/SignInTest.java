/*
 * Covers sign-in: a successful path, checks on the input before sending, the server's refusals, an
 * unreachable server, and unreadable answers at each request step.
 */
package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppCase {

	@Test
	public void aMemberSignsInAndReachesTheWalletTabWithTheProfileSaved() {
		MenuActivity menu = signIn("alice", "alice123");
		// The login request is always the first the server sees; the later profile and history
		// requests follow it.
		assertEquals("POST /api/auth/login/en_us", server.accessLog.get(0));
		// The menu opens on tab index 1, the wallet tab.
		assertEquals(1, menu.getTabHost().getCurrentTab());
		SharedPreferences profile = menu.getSharedPreferences("profile", Context.MODE_PRIVATE);
		assertEquals("Alice Tan", profile.getString("name", ""));
		assertEquals("012-3456789", profile.getString("phone", ""));
		assertEquals("alice@example.com", profile.getString("email", ""));
	}

	@Test
	public void blankOrShortInputShowsItsMessageAndSendsNothing() {
		LoginActivity login = start();
		// When both fields fail, the toast joins their messages with a newline, member ID first.
		String[][] cases = {
				{"", "", "Member ID cannot be left blank\nPassword cannot be left blank"},
				{"", "alice123", "Member ID cannot be left blank"},
				{"alice", "", "Password cannot be left blank"},
				{"a", "abc", "Member ID is too short\nPassword must be at least 4 characters"},
				{"a", "alice123", "Member ID is too short"},
				{"alice", "abc", "Password must be at least 4 characters"}};
		for (String[] c : cases) {
			submitLogin(login, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// No dialog at all means no progress dialog was ever shown, so no request was sent for
			// any case.
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void aRefusedSignInShowsTheServersMessageOrTheAppsOwn() {
		LoginActivity login = start();
		submitLogin(login, "alice", "wrong-password");
		// A wrong password shows the server's own message; an unknown member gets the app's
		// fallback message.
		awaitToast("Wrong password");
		submitLogin(login, "nobody", "whatever");
		awaitToast("Invalid member ID or password");
		assertFalse(login.progress.isShowing());
		assertTrue(nothingStarted(login));
	}

	@Test
	public void anUnreachableServerShowsTheTimeoutAndClosesTheSpinner() {
		LoginActivity login = start();
		// With the server stopped before the click, the connection fails and the timeout text is
		// shown.
		server.stop();
		submitLogin(login, "alice", "alice123");
		awaitToast("Connection timed out. Please try again.");
		assertFalse(login.progress.isShowing());
	}

	@Test
	public void anUnreadableAnswerAtAnyStepShowsTheTimeoutAndClosesTheSpinner() {
		LoginActivity login = start();
		// Each path in turn returns an unreadable page; null breaks no path and instead leaves out
		// the balance in the history answer.
		for (String path : new String[] {"/api/auth/login/en_us", "/api/member/profile/en-us/", "/mobile/history", null}) {
			server.errorPageAt = path;
			if (path == null) {
				server.members.get("alice").mcoin = null; // the history answer then lacks a balance
			}
			// This clears the toast left by the previous round, so awaitToast waits for this
			// round's own timeout.
			ShadowToast.reset();
			submitLogin(login, "alice", "alice123");
			awaitToast(TIMEOUT);
			assertFalse(login.progress.isShowing());
			// Every failing step leaves the login screen in place without starting the menu.
			assertTrue(nothingStarted(login));
		}
	}
}
