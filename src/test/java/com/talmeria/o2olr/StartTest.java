package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class StartTest extends AppCase {

	@Test
	public void startReachesTheLoginScreenWithAStoredPushIdThatSignInSends() {
		LoginActivity login = start();
		SharedPreferences prefs = login.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		String regid = prefs.getString(LoginActivity.PROPERTY_REG_ID, "");
		assertFalse(regid.isEmpty());
		assertEquals(1, prefs.getInt("appVersion", 0));

		submitLogin(login, "alice", "alice123");
		com.talmeria.o2olr.host.AppHost.next(login, MenuActivity.class);
		assertEquals(regid, server.members.get("alice").pushNotificationId);
	}
}
