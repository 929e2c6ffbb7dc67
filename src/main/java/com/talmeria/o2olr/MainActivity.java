/*
 * Shows no layout. onCreate starts an AsyncTask that asks GCM for a registration id off the main
 * thread. Back on the main thread, a non-null id is stored together with the current app version,
 * and then LoginActivity starts and this activity finishes. The login screen opens whether or not
 * registration succeeded.
 */
package com.talmeria.o2olr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The launcher. Registers for a push id in the background and stores it, with the app version,
 * where LoginActivity reads it; then opens the login screen.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The background task uses the application context, not the activity.
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(context).register(Setting.sender_id);
				} catch (IOException e) {
					// A failed registration yields null, so nothing is written and any earlier
					// stored id stays.
					Log.e("MainActivity", e.getMessage(), e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String regid) {
				// onPostExecute runs on the main thread, so starting an activity here is allowed.
				if (regid != null) {
					storeRegistrationId(regid);
				}
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
				// finish removes the launcher from the back stack, so pressing back on the login
				// screen does not return here.
				finish();
			}
		}.execute();
	}

	private void storeRegistrationId(String regid) {
		// The preferences file is named after the class's simple name, "MainActivity"; any reader
		// must open the same name.
		SharedPreferences.Editor editor = getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE).edit();
		editor.putString(LoginActivity.PROPERTY_REG_ID, regid);
		editor.putInt(LoginActivity.PROPERTY_APP_VERSION, LoginActivity.getAppVersion(this));
		// commit writes synchronously, so the values are stored before LoginActivity is started.
		editor.commit();
	}
}
