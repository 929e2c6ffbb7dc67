/*
 * Hosts four screens as tabs (profile, wallet, transactions and settings) after applying the saved
 * language, and opens on the wallet tab. When started with transferSuccess set, it fetches the
 * latest 30 history entries through AQuery. It then writes the balance and the list straight into
 * static views of WalletActivity. The static tabHost lets other classes reach the tab host, and
 * Back presses on this screen are absorbed.
 */
package com.talmeria.o2olr;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MenuActivity extends TabActivity {

	Setting settingClass = new Setting();
	LoginActivity loginClass = new LoginActivity();
	WalletActivity WalletClass = new WalletActivity();
	
	ProgressDialog progress;
	private AQuery aq = new AQuery(this);
	/**
	 * Assigned in setTab and returned by getCurrentTabHost; it stays null until a MenuActivity has
	 * run setTab.
	 */
	public static TabHost tabHost;

	
	String token = LoginActivity.token;

	ArrayList<PurchaseHistory> PurchaseHistory = new ArrayList<PurchaseHistory>();
	ListAdapter customAdapter;
	ListView actualListView;
	LinkedList<String> mListItems = WalletActivity.mListItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_tab);
		
		SharedPreferences s = getSharedPreferences("language", MODE_PRIVATE);
		String languageToLoad = s.getString("languageToLoad", "en");

		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		progress = new ProgressDialog(this);
		
		// Styles the platform title bar: finds the title view, takes its parent FrameLayout and
		// centres, bolds and whitens that parent's first child.
		View v = getWindow().findViewById(android.R.id.title);
		FrameLayout titlebar = (FrameLayout) v.getParent();
		TextView txt = (TextView) titlebar.getChildAt(0);
		txt.setGravity(Gravity.CENTER);
		txt.setTextSize(18);
		txt.setTypeface(null, Typeface.BOLD);
		txt.setTextColor(getResources().getColor(R.color.white));

		setTab();
		// Index 1 is the wallet tab, following the order of the addTab calls in setTab.
		getTabHost().setCurrentTab(1);
		
		// Set by the success dialog in MPToMCoin; when true, the balance and history are
		// refreshed.
		Boolean transferSuccess = getIntent().getBooleanExtra("transferSuccess",false);

		if (transferSuccess){
			json();
		}
		
	}

	private void setTab() {
		tabHost = getTabHost();
		addTab(getString(R.string.profile), R.drawable.icon_profile_config,ProfileActivity.class);
		addTab(getString(R.string.wallet), R.drawable.icon_wallet_config, WalletActivity.class);
		addTab(getString(R.string.trx), R.drawable.icon_mcoin_config, McoinActivity.class);
		addTab(getString(R.string.setting), R.drawable.icon_setting_config, SettingActivity.class);

		// Highlights the tab that is current at start; the listener below handles every later
		// change.
		TextView tv = (TextView) tabHost.getCurrentTabView()
				.findViewById(R.id.title);
		tv.setTextColor(this.getResources().getColor(R.color.tabDark));

		String tabId = tv.getText().toString();

		setTitle(tabId);

		// Tab ids are the labels passed to addTab, so the title shows the chosen tab's label.
		// Every title is greyed first, then the current one is darkened.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTitle(tabId);
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					TextView tv = (TextView) tabHost.getTabWidget()
							.getChildAt(i).findViewById(R.id.title);
					tv.setTextColor(MenuActivity.this.getResources().getColor(
							R.color.fgray));
				}

				TextView tv = (TextView) tabHost.getCurrentTabView()
						.findViewById(R.id.title);
				tv.setTextColor(MenuActivity.this.getResources().getColor(
						R.color.tabDark));
			}
		});
	}

	private void addTab(String labelId, int drawableId, Class<?> c) {
		System.out.println("label id : " + labelId);
		Intent intent = new Intent().setClass(this, c);

		// The label comes from a localized string, so the profile extras are forwarded only when
		// that string reads "Profile" in the active language.
		if (labelId.equalsIgnoreCase("Profile")) {
			String phone = getIntent().getStringExtra("phone");
			String email = getIntent().getStringExtra("email");
			String name = getIntent().getStringExtra("name");
			intent.putExtra("phone", phone);
			intent.putExtra("email", email);
			intent.putExtra("name", name);
		}

		TabHost.TabSpec spec = tabHost.newTabSpec(labelId);
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		// Shadows the static field; both refer to this activity's tab host.
		TabHost tabHost = getTabHost();
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	public static TabHost getCurrentTabHost() {
		return tabHost;
	}

	/**
	 * Does not call super, so Back does nothing on this screen except write a log line.
	 */
	@Override
	public void onBackPressed() {
		Log.i("test", "123");
	}

	/**
	 * Requests up to 30 entries with an empty date, waiting at most 30000 ms. weakHandler finds
	 * historyJsonCallback by its name, so renaming that method breaks the callback.
	 */
	public void json() {

		progress.setMessage(getString(R.string.Loading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();
		progress.setCancelable(false);

		int historyLimit = 30;

		String history_url = Setting.base_url + Setting.History;

		Map<String, String> params = new HashMap<String, String>();
		params.put("mfcid", LoginActivity.mfcId);
		params.put("date", "");
		params.put("limit", String.valueOf(historyLimit));
		params.put("lang", LoginActivity.lang);

		try {
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.url(history_url).type(JSONObject.class)
					.weakHandler(this, "historyJsonCallback").timeout(30000)
					.params(params);
			// The header value is the URL-encoded token wrapped in square brackets.
			cb.header("token", "[" + URLEncoder.encode(LoginActivity.token, "UTF-8") + "]");
			aq.ajax(cb);

		} catch (UnsupportedEncodingException e) {
			Log.e("MenuActivity",e.getMessage(), e);
		}

	}

	/**
	 * A null json, or any status other than 200, ends in the timeout toast. The list is recreated
	 * on every call, so earlier entries are dropped.
	 */
	public void historyJsonCallback(String url, JSONObject json,
			AjaxStatus status) throws JSONException {

		PurchaseHistory = new ArrayList<PurchaseHistory>();
		customAdapter = new ListAdapter(MenuActivity.this,
				R.layout.purchase_history_listview, PurchaseHistory);

		if (json != null) {

			try {
				int history_valid = json.getInt("status");

				if (history_valid == 200) {

					// For example, 25.0 is shown as "25 MCoin" and 25.5 as "25.5 MCoin".
					double d = json.getDouble("balance");
					String balance;
					
					// Show whole balances without a decimal part
					if(d == (int) d)
						balance = String.format("%d", (int)d);
					else
						balance = String.format("%s", d);
					

					JSONArray history_data = json.getJSONArray("history");

					
					balance = balance + " MCoin";
					WalletActivity.total_coin_tab.setText(balance);
					

					// An entry that fails to parse is skipped with a stack trace; the remaining
					// entries are still added.
					for (int i = 0; i < history_data.length(); i++) {
						JSONObject insert_data = null;
						try {
							insert_data = history_data.getJSONObject(i);
							String remark = insert_data.getString("remark");
							String t_coin = insert_data.getString("total");
							String time = insert_data.getString("timestamp");
							// Keeps only the text before the first space, so a timestamp holding a
							// date and a time shows just the date.
							String[] parts = time.split(" ");
							String date = parts[0];

							PurchaseHistory.add(new PurchaseHistory(remark,
									t_coin, date));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// Ends the pull-to-refresh spinner on the wallet list.
					WalletActivity.mPullRefreshListView.onRefreshComplete();
					WalletActivity.customAdapter = new ListAdapter(this,
							R.layout.purchase_history_listview,
							PurchaseHistory);
					// The list view gets the adapter created at the top of this callback; it and
					// the new WalletActivity adapter both wrap the same list that the loop filled.
					WalletActivity.actualListView
							.setAdapter(customAdapter);
					progress.dismiss();

				} else {
					progress.dismiss();
					Toast.makeText(MenuActivity.this, getString(R.string.timeout),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				progress.dismiss();
				Toast.makeText(MenuActivity.this, getString(R.string.timeout),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			progress.dismiss();
			Toast.makeText(MenuActivity.this, getString(R.string.timeout),
					Toast.LENGTH_SHORT).show();
		}
	}
}
