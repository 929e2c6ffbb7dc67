/*
 * Wires two buttons through toLogin, which differ only in the boolean sent as the EXIT extra.
 */
package com.talmeria.o2olr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The setting tab: log out (back to the login screen) and exit (LoginActivity finishes at once
 * when it is started with the "EXIT" extra). Both clear the task.
 */
public class SettingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		toLogin(R.id.btn_logout, false);
		toLogin(R.id.btn_exit, true);
	}

	private void toLogin(int buttonId, final boolean exit) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
				// NEW_TASK together with CLEAR_TASK removes MenuActivity and every other activity
				// in the task before LoginActivity starts, so back cannot return to the signed-in
				// tabs.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Logout sends false and exit sends true; SettingTest checks that only true makes
				// the login screen finish.
				intent.putExtra("EXIT", exit);
				startActivity(intent);
			}
		});
	}
}
