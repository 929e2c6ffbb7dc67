/*
 * Shows the stored profile (name, phone and email) in the saved language. onCreate reads the
 * language and profile preferences and applies the locale before the layout is inflated. It then
 * selects tab 1 of the tab host returned by MenuActivity and copies each stored value into its
 * TextView.
 */
package com.talmeria.o2olr;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

public class ProfileActivity extends ActionBarActivity  {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        SharedPreferences languagepref = getSharedPreferences("language", MODE_PRIVATE);
        SharedPreferences profilepref = getSharedPreferences("profile", MODE_PRIVATE);
        String languageToLoad = languagepref.getString("languageToLoad", "en");  // <== read preferences
        Locale locale = new Locale(languageToLoad);
        // Both the JVM default locale and the base context's resources are switched, so strings
        // loaded afterwards resolve in the chosen language, including those in the layout that
        // initProfileView inflates. A missing preference falls back to "en".
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());		
		super.onCreate(savedInstanceState);
		initProfileView();
		this.setTitle("My new title  1");
		MenuActivity.getCurrentTabHost().setCurrentTab(1);
		
		// Missing keys default to an empty string, so a profile that was never saved shows blank
		// fields instead of failing.
		String name = profilepref.getString("name", "");
		String phone = profilepref.getString("phone", "");
		String email = profilepref.getString("email", "");
		
		TextView name_tab = (TextView) findViewById(R.id.name);
		name_tab.setText(name);
		
		TextView phone_tab = (TextView) findViewById(R.id.phone);
		phone_tab.setText(phone);
		
		TextView email_tab = (TextView) findViewById(R.id.email);
		email_tab.setText(email);

	}
	
	public void initProfileView() {
		// requestWindowFeature must run before setContentView, which is why the two calls sit
		// together here.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_profile);
	}
	

}
