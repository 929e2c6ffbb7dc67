/*
 * Checks the setting tab's logout and exit buttons. Both return to a login screen started with
 * CLEAR_TASK; only exit makes it finish.
 */
package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talmeria.o2olr.host.AppHost;

import org.junit.Test;

public class SettingTest extends AppCase {

	private static Activity settingTab(MenuActivity menu) {
		// Index 3 is the setting tab.
		menu.getTabWidget().getChildAt(3).performClick();
		return menu.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void logOutReturnsToAnEmptyLoginScreenWhereANewSignInWorks() {
		Activity setting = settingTab(signIn("alice", "alice123"));
		click(setting, R.id.btn_logout);
		LoginActivity login = AppHost.next(setting, LoginActivity.class);
		// The intent that started the new login screen carries CLEAR_TASK, so the tabs are gone
		// from the task.
		assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Logout sends EXIT as false, so the login screen stays open for a new sign-in.
		assertFalse(login.isFinishing());
		assertEquals("", ((android.widget.EditText) login.findViewById(R.id.et_id)).getText().toString());

		submitLogin(login, "bob", "bob12345");
		AppHost.next(login, MenuActivity.class);
		// The profile preferences are overwritten by the second sign-in, so they hold that
		// member's name.
		assertEquals("Bob Lee", login.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("name", ""));
	}

	@Test
	public void exitClearsTheTaskAndTheLoginScreenFinishes() {
		Activity setting = settingTab(signIn("alice", "alice123"));
		click(setting, R.id.btn_exit);
		LoginActivity login = AppHost.next(setting, LoginActivity.class);
		assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Exit sends EXIT as true, so the login screen finishes at once.
		assertTrue(login.isFinishing());
	}
}
