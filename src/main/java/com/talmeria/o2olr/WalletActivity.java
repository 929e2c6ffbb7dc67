/*
 * Shows the user's wallet: MCoin and O2OLR balances, a tradable balance for merchants, and a
 * pull-to-refresh list of history entries that can be narrowed to one picked day. onCreate applies
 * the saved language, builds the view, seeds the balances and the list from a LoginActivity
 * instance, and wires up the date picker and the refresh listener. Both json overloads build a
 * history URL, fetch it on a background thread with the token header, and pass the parsed reply to
 * historyJsonCallback, which updates the balance label and rebuilds the adapter. The progress
 * dialog shown before a date or reload request is dismissed by that callback or by its error path.
 */
package com.talmeria.o2olr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talmeria.o2olr.http.HttpRequest;
import com.talmeria.o2olr.utils.TokenUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class WalletActivity extends ActionBarActivity
{
	ProgressDialog progress;
	public static PullToRefreshListView mPullRefreshListView;
	public static ListAdapter customAdapter;
	static final int DATE_DIALOG_ID = 0;
	ArrayList<PurchaseHistory> PurchaseHistory = new ArrayList<PurchaseHistory>();
	public Setting settingClass = new Setting();
	DatePickerDialog datePicker;
	public static ArrayAdapter<String> mAdapter;
	public static LinkedList<String> mListItems;
	public static TextView total_coin_tab,total_o2o_tab,total_tradable_tab; 
	TextView pPickDate;
	private AQuery aq = new AQuery(this);
	LoginActivity loginClass = new LoginActivity();
	/**
	 * These Strings are read once, when the activity object is built, so a later reassignment of
	 * the LoginActivity fields is not seen here.
	 */
	String token = loginClass.token,balance;
	ListView listView;
	public static ListView actualListView;
	/**
	 * historyLimit is sent as the limit query parameter of both history requests.
	 */
	int historyLimit = 30,historyUnLimit=0;
	private int pYear;
	private int pMonth;
	private int pDay;
	public String name = loginClass.mfcId,lang = loginClass.lang;
      
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Created before any request so the callback and error paths can always dismiss it, even
		// when it was never shown.
		progress = new ProgressDialog(this);
		
		//Get user selected language
		SharedPreferences getPrefs = getSharedPreferences("language", MODE_PRIVATE);
		// Falls back to English when no language has been saved.
		String languageToLoad = getPrefs.getString("languageToLoad", "en");
		
		//Import localized values
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// The locale is applied before setTheme and super.onCreate so that resources loaded while
		// the view is built use the saved language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	
		
		//initiate style
		setTheme(R.style.AppTheme);
		
		super.onCreate(savedInstanceState);
		
		//show activity
		initWalletView();
		
		pPickDate = (TextView) findViewById(R.id.pick_date);
		pPickDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onCreateDialog maps this id to the date picker.
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		// Seeds the picker with today's date until the user picks another day.
		final Calendar cal = Calendar.getInstance();
		pYear = cal.get(Calendar.YEAR);
		pMonth = cal.get(Calendar.MONTH);
		pDay = cal.get(Calendar.DAY_OF_MONTH);
		
		// The first list shows the history already held by LoginActivity, with no request made
		// here.
		PurchaseHistory = loginClass.PurchaseHistory;
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);					
				// GetDataTask starts the default history request and ends the refresh animation
				// after a fixed wait.
				new GetDataTask().execute();
			}
		});
	    	
		//get data from loginactivity
	    	balance=loginClass.getbalance();
	    	balance=balance + " MCoin";
	        total_coin_tab = (TextView) findViewById(R.id.total_coin);
		total_coin_tab.setText(balance);
		total_o2o_tab = (TextView) findViewById(R.id.total_o2o);
		total_o2o_tab.setText(loginClass.geto2obalance() + " O2OLR");
		
		// Only merchants see a tradable balance; for others the row is hidden with INVISIBLE,
		// which keeps its space in the layout.
		if(loginClass.isMerchant())
		{
			total_tradable_tab = (TextView) findViewById(R.id.total_tradable);
			total_tradable_tab.setText(LoginActivity.getTradable() + " O2OLR");
		}
		else
		{
			findViewById(R.id.tradable_row).setVisibility(View.INVISIBLE);
		}
	    	
	        // Set the adapter 
		actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mListItems = new LinkedList<String>();  
		customAdapter = new ListAdapter(WalletActivity.this, R.layout.purchase_history_listview, PurchaseHistory);
		// The adapter is bound to this list object; historyJsonCallback later creates a new list
		// and a new adapter rather than changing this one.
		actualListView.setAdapter(customAdapter);

	}
	
	public void initWalletView(){
		// requestWindowFeature must come before setContentView, or Android throws; findViewById
		// calls in onCreate rely on this layout being set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wallet);
	}
	
	public void json(){
		
		lang = Locale.getDefault().getLanguage();
		
		String history_url = Setting.base_url+Setting.History;
		// The unfiltered request sends an empty date and no type, with the limit of 30.
		final String history_url_params = history_url+String.format("?mfcid=%s&date=&limit=%s&lang=%s", Uri.encode(name),String.valueOf(historyLimit),lang);
		
		AsyncTask<String,String,String[]> asyncTask = new AsyncTask<String,String,String[]>()
		{
			@Override
			protected String[] doInBackground(String... params) {
				Map<String, String> headers = new HashMap<>();
				headers.put("token",TokenUtil.format(token));

				// HttpRequest returns null when the exchange throws, which the callback treats as
				// a timeout.
				String respContent = HttpRequest.it().get(history_url_params,headers);
				String[] resp = new String[]{history_url_params,respContent};
				return resp;
			}

			@Override
			protected void onPostExecute(String[] result) {
				// An error body that is not JSON makes the JSONObject constructor throw, so it
				// also ends in the timeout toast.
				try {
					// a failed request yields no body; pass null so the timeout message is shown
					historyJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
				}catch (Exception e){
					Log.e("LoginActivity",e.getMessage(),e);
					progress.dismiss();
					Toast.makeText(WalletActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
			}
		};
		asyncTask.execute();
	}        
	
	public void json(int year,int month,int date){
		
		lang = Locale.getDefault().getLanguage();
	
		String history_url = Setting.base_url+Setting.History;
		// Adds the O2OLR type and the day as year/month/day; the month arrives already 1-based
		// from the date listener.
		final String history_url_params = history_url+String.format("?mfcid=%s&type=%s&date=%s&limit=%s&lang=%s", Uri.encode(name),TransferActivity.TYPE_O2OLR,year+"/"+month+"/"+date,String.valueOf(historyLimit),lang);

		AsyncTask<String,String,String[]> asyncTask = new AsyncTask<String,String,String[]>()
		{
			@Override
			protected String[] doInBackground(String... params) {
				Map<String, String> headers = new HashMap<>();
				headers.put("token",TokenUtil.format(token));

				String respContent = HttpRequest.it().get(history_url_params,headers);
				String[] resp = new String[]{history_url_params,respContent};
				return resp;
			}

			@Override
			protected void onPostExecute(String[] result) {
				try {
					// a failed request yields no body; pass null so the timeout message is shown
					historyJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
				}catch (Exception e){
					Log.e("LoginActivity",e.getMessage(),e);
					progress.dismiss();
					Toast.makeText(WalletActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
			}
		};
		asyncTask.execute();
	}	
        
	public void historyJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException{
	
		progress.dismiss();
		// A fresh list is built on each reply; the adapter still shows the old one until it is
		// replaced further down.
		PurchaseHistory = new ArrayList<PurchaseHistory>();
		final RelativeLayout spinnerLayout = (RelativeLayout) findViewById(R.id.tableRow3);
		final RelativeLayout getLatestHistory = (RelativeLayout) findViewById(R.id.tableRow5);

		if(json != null){
		 	
		 	// A status other than 200 leaves the balance, list and rows unchanged after the dialog
		 	// is dismissed.
		 	int valid = json.getInt("status");
		 	
			if(valid == 200){
			
				double total_balance = json.getDouble("balance");
				
				// Whole balances print without decimals, so 12.0 shows "12 MCoin" while 12.5 shows
				// "12.5 MCoin".
				if(total_balance == (int)total_balance)
				{
					balance = String.format("%d", (int)total_balance);		
				}
				else
				{
					balance = String.format("%s", total_balance);
				}
				total_coin_tab.setText(balance + " MCoin");

				JSONArray history = json.getJSONArray("history");
				
				// With no entries, the "get latest" row replaces the list row, and tapping it
				// reloads the unfiltered history and resets the date label.
				if(history.length()==0)
				{
					getLatestHistory.setVisibility(RelativeLayout.VISIBLE);
					
					TextView latestHistory = (TextView) findViewById(R.id.get_latest);
					latestHistory.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
					
							progress.setMessage(getString(R.string.Loading)); 
							progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progress.setIndeterminate(true);
							progress.show();		
							progress.setCancelable(false);
							
							json();
							defaultDisplay();
						}
					});
					spinnerLayout.setVisibility(RelativeLayout.INVISIBLE);
				}
				else
				{
					spinnerLayout.setVisibility(RelativeLayout.VISIBLE);
					getLatestHistory.setVisibility(RelativeLayout.INVISIBLE);
				
					for (int i = 0; i < history.length(); i++)
					{
						try{
					
							JSONObject history_array = history.getJSONObject(i);
							String remark = history_array.getString("remark");			
							String t_coin = history_array.getString("total");
							String date_str = history_array.getString("timestamp");
							
							//split yyyy/mm/dd time
							String [] separated = date_str.split(" ");

							// Only the text before the first space of the timestamp is kept, so
							// "yyyy/mm/dd hh:mm:ss" becomes the date part alone.
							PurchaseHistory.add(new PurchaseHistory(remark,t_coin,separated[0]));
							
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Ends the pull-to-refresh indicator when the reply comes from a pull.
					mPullRefreshListView.onRefreshComplete();
					customAdapter = new ListAdapter(WalletActivity.this, R.layout.purchase_history_listview, PurchaseHistory);
					actualListView.setAdapter(customAdapter);
					customAdapter.notifyDataSetChanged();
				}
			      
			}
		}
		else
		{
			progress.dismiss();
			Toast.makeText(this, getString(R.string.timeout),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs the default history request and completes the pull indicator after a 4-second wait; the
	 * reply is handled separately by historyJsonCallback, whether or not it arrives within that
	 * wait.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				json();
				// An interrupted sleep only shortens the wait before the indicator is cleared.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
		}
		return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			mPullRefreshListView.onRefreshComplete();
			
			super.onPostExecute(result);
		}
	}
	
	//date picker
	private DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {					
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				
				pYear = year;
				pMonth = monthOfYear;
				pDay = dayOfMonth;
				updateDisplay();
				progress.setMessage(getString(R.string.Loading)); 
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setIndeterminate(true);
				progress.show();		
				progress.setCancelable(false);
				// DatePicker months are 0-based, so choosing the first month gives monthOfYear 0,
				// which is sent as 1.
				json(pYear,pMonth+1,pDay);
		}
	};
	
	private void updateDisplay() {
		// Shows day/month/year with the same 1-based month and a trailing space.
		pPickDate.setText(new StringBuilder().append(pDay).append("/")
	            .append(pMonth + 1).append("/").append(pYear).append(" "));
	}
	
	private void defaultDisplay()
	{
		pPickDate.setText(getString(R.string.select_date));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    // Opens on the last picked day, or today before any pick.
	    case DATE_DIALOG_ID: DatePickerDialog dialog = new DatePickerDialog(this,AlertDialog.THEME_HOLO_LIGHT,pDateSetListener, pYear,pMonth, pDay);
	    		
	    		return dialog;
	    }
	    return null;
	}	
    
}
