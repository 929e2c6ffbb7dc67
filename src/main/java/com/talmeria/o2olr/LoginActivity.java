/*
 * Signs a user in and loads their account before opening the main menu. The login button checks
 * the typed credentials, then runs three requests in a chain: a form-encoded login POST that
 * returns a token, a profile GET with that token, and a history GET that also returns balances.
 * Each step's onPostExecute calls the next callback, and the single progress dialog stays up until
 * the last step succeeds or any step fails. Results go into static fields and the static
 * PurchaseHistory list, so they persist beyond this activity instance. A language picker changes
 * the app locale and restarts the screen.
 */
package com.talmeria.o2olr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talmeria.o2olr.http.HttpRequest;
import com.talmeria.o2olr.utils.TokenUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener  {
	/**
	 * Raw history array from the last history response; PurchaseHistory holds the parsed rows.
	 */
	public static JSONArray history;
	public static String name;
	public static String phone;
	public static String email;
	/**
	 * Token from the login response, sent as-is to the profile request and through
	 * TokenUtil.format to the history request.
	 */
	public static String token;
	public static String balance;
	private AQuery aq = null;
	/**
	 * Static list, so onCreate and historyJsonCallback both clear it; without that, rows from an
	 * earlier login would remain after a new one.
	 */
	public static ArrayList<PurchaseHistory> PurchaseHistory = new ArrayList<PurchaseHistory>();
	/**
	 * Counts onItemSelected callbacks so the first one, fired when the selection is first set
	 * rather than by the user, does not change the locale. It is an instance field, so each
	 * restarted activity starts again at 0.
	 */
	private int avoid_language_change_at_start = 0;
	public static double exchange_rate = 0.25;
	String username;
	/**
	 * Copy of the typed username, sent as the mfcid query parameter of the history request.
	 */
	public static String mfcId;
	String password;
	ProgressDialog progress;
	Setting settingClass = new Setting();
	String server_ip = Setting.serverip;
	String login_url;
	/**
	 * Sent as the limit parameter of the history request.
	 */
	int historyLimit = 30;
	AlertDialog.Builder exit_popout;
	private PopupWindow mpopup;
	String regid;
	public static boolean isMerchant;
	Context context;
	public static String tradable;
	public static String lang;
	public static String o2oBalance;
	
	public static String getTradable(){
		return tradable;
	}

	
	/**
	 * Builds the screen, resets static profile state left by an earlier session, and wires the
	 * login button. initExitWindow runs first so the back-button dialog exists before any input
	 * arrives. The login POST runs off the main thread. If doInBackground catches an exception it
	 * returns null, so result[0] throws in onPostExecute; that catch dismisses the progress dialog
	 * and shows the timeout toast. A null response body instead reaches signInJsonCallback as a
	 * null JSONObject, which shows the same toast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initExitWindow();
		this.aq = new AQuery(this);
		login_url = "https://" + server_ip + "/api/auth/login/en_us";
		progress=new ProgressDialog(this);
		initLoginView();
   		context = getApplicationContext();
        // Empty when no ID is stored or it was saved under another app version; the empty value is
        // still sent as pushNotificationId.
        regid  = getRegistrationId(context);
        PurchaseHistory.clear();
        name = "";
        phone = "";
        email = "";
        balance = "";
		popupMenu2();
		
   		// A caller can start this activity with EXIT=true to close it at once. Setup above has
   		// already run by then.
   		if(getIntent().getBooleanExtra("EXIT", false)) {
		        	finish();
		}
		
		
		Button btn_transfer = (Button) findViewById(R.id.btn_login);
		btn_transfer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				boolean signInValidated = signInValidated();
				
				if (signInValidated){
					
					progress.setMessage(getString(R.string.Loading));
			        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        progress.setIndeterminate(true);
			        progress.show();
			        // Non-cancelable, so every path below must call dismiss itself.
			        progress.setCancelable(false);
					
					Boolean isOnline = isOnline();
					if (isOnline) {
		                new AsyncTask<String, String, String[]>() {
							@Override
							protected String[] doInBackground(String... params) {
								String[] ss = null;
								try {
									// URL-encoding keeps '&' or '=' in a credential from splitting
									// the form body. For example, password "a&b" is sent as
									// "a%26b".
									String username_str = URLEncoder.encode(username, "utf-8");
									String password_str = URLEncoder.encode(password, "utf-8");
									String regid_str = URLEncoder.encode(regid, "utf-8");
									String login_body = "userName=" + username_str 
																		+ "&password=" + password_str 
																		+ "&pushNotificationId=" + regid_str;
									Map<String, String> headers = new HashMap<String, String>();
									headers.put("User-Agent", Setting.clientKey);
									headers.put("client-version", "3.1");
									headers.put("client-type", "Android");
									// Returns {url, body} so onPostExecute can pass the URL on to
									// the callback.
									ss = new String[]{login_url, HttpRequest.it().post(login_url, login_body, headers)};
								} catch (Exception e){
									Log.e("LoginActivity", e.getMessage(), e);
								}
								return ss;
							}

							@Override
							protected void onPostExecute(String[] result) {
								try {
									signInJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
								} catch (Exception e){
									Log.e("LoginActivity", e.getMessage(), e);
									progress.dismiss();
									Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
								}
							}
		               }.execute();
					} else {
						// No connection: release the non-cancelable progress dialog
						progress.dismiss();
						Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
 	}
		
		/**
		 * requestWindowFeature must run before setContentView, or Android rejects the call. lang
		 * is set from the current default locale and saved to the "language" preferences on every
		 * create. After changeLanguage restarts the activity, this therefore picks up the newly
		 * chosen language.
		 */
		public void initLoginView(){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_login);
			String[] lang_array=new String[]{getString(R.string.english),
					getString(R.string.malay),getString(R.string.chinese)};
			spinner = (TextView) findViewById(R.id.lang_spinnner);
			registerForContextMenu(spinner);
			String language = Locale.getDefault().getLanguage();
			String en = "en";
			String ms = "ms";
			String zh = "zh"; 
			lang=language;
			//shared preference//
			SharedPreferences languagepref = getSharedPreferences("language", MODE_PRIVATE);
			SharedPreferences.Editor editor_2 = languagepref.edit();
			editor_2.putString("languageToLoad", lang);
			editor_2.commit();
			//set spinner value corresponding to default device language//
			if(language.equals(en)){
				spinner.setText(getString(R.string.english));
			}
			if(language.equals(ms)){
				spinner.setText(getString(R.string.malay));
			}
			if(language.equals(zh)){
				spinner.setText(getString(R.string.chinese));
			}
			
			EditText password = (EditText) findViewById(R.id.et_pw);
			password.setTransformationMethod(new PasswordTransformationMethod());
			
	}
		
		
	
		/**
		 * Maps a spinner position to a locale: 0 is en, 1 is ms, 2 is zh, and anything else falls
		 * back to en. The first call per instance only increments the counter, so the value set at
		 * startup does not trigger a restart loop.
		 */
		@Override
	    public void onItemSelected(AdapterView<?> parent, View view, int language, long id) {
		        if (avoid_language_change_at_start > 0){
		        	switch(language)
			        {
			            case 0:
			            	changeLanguage("en");
			            	lang = "en";
			                break;
			                
			            case 1:
			            	changeLanguage("ms");
			            	lang = "ms";
			                break;
			                
			            case 2:
			            	changeLanguage("zh");
			            	lang = "zh";
			                break;
			            default:
			            	changeLanguage("en");
			            	lang = "en";
			            	break;

	        		}
		        }
		        avoid_language_change_at_start++;
				
		}
		
		/**
		 * Sets the JVM default locale and the application resources' locale, then finishes and
		 * restarts with the same intent so every string is inflated again in the new language. For
		 * example, choosing "ms" leads initLoginView to read "ms" from Locale.getDefault() and
		 * show the Malay label.
		 */
		public void changeLanguage(String lang){
			
				
				Locale locale = new Locale(lang);
		        Locale.setDefault(locale);
		        Configuration config = new Configuration();
		        config.locale= locale;
		        getApplicationContext().getResources().updateConfiguration(config, null);
		        //refreshing widgets//
		        finish();
		        startActivity(getIntent());
		        
		}
		
		@Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }	
		
		/**
		 * Stores the typed values in username, password and mfcId even when it returns false; the
		 * login task reads these fields. Checks run from most to least severe, and only the first
		 * match is reported. For example, username "a" with password "abc" (lengths 1 and 3) hits
		 * the both-too-short branch and shakes the whole form. Username "ab" with password "abc"
		 * reaches only the password check.
		 */
		public boolean signInValidated()
		{
			boolean signInValidated = true;
			
			EditText username_field = (EditText)findViewById(R.id.et_id);
			username = username_field.getText().toString();
			mfcId = username;
			int len_username = username.length();
			
			EditText password_field = (EditText)findViewById(R.id.et_pw);
			password = password_field.getText().toString();
			int len_password = password.length();
			
			// Both empty shakes the whole holder; a single bad field shakes only that field.
			if (len_username < 1 && len_password < 1) {
				signInValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.sign_in_holder).startAnimation(shake);
				Toast toast = Toast.makeText(this, 
						getString(R.string.Username_can_not_leave_blank) + "\n" + getString(R.string.Password_can_not_leave_blank)
						, Toast.LENGTH_SHORT);
				toast.show();
			} else if (len_username < 1) {
				signInValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.et_id).startAnimation(shake);
				Toast toast = Toast.makeText(this, 
						getString(R.string.Username_can_not_leave_blank)
						, Toast.LENGTH_SHORT);
				toast.show();
			} else if (len_password < 1) {
				signInValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.et_pw).startAnimation(shake);
				Toast toast = Toast.makeText(this, 
						getString(R.string.Password_can_not_leave_blank)
						, Toast.LENGTH_SHORT);
				toast.show();
			} else if (len_username < 2 && len_password < 4){
				signInValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.sign_in_holder).startAnimation(shake);
				Toast toast = Toast.makeText(this, 
						getString(R.string.Username_Error_4_Charater) + "\n" + getString(R.string.Password_Error_4_Charater)
						, Toast.LENGTH_SHORT);
				toast.show();
			} else if (len_username < 2) {
				signInValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.et_id).startAnimation(shake);
				Toast toast = Toast.makeText(this, 
						getString(R.string.Username_Error_4_Charater)
						, Toast.LENGTH_SHORT);
				toast.show();
			} else if (len_password < 4) {
				signInValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.et_pw).startAnimation(shake);
				Toast toast = Toast.makeText(this, 
						getString(R.string.Password_Error_4_Charater)
						, Toast.LENGTH_SHORT);
				toast.show();
			}
			
			return signInValidated;
		}
		
		
		
		/**
		 * Handles the login response. With status true, it clears the input fields and starts the
		 * profile request with the token; the progress dialog stays visible for the next step.
		 * With status false, it shows the server's systemMessage or a default message. A missing
		 * status key throws JSONException to the caller, whose catch shows the timeout toast.
		 */
		public void signInJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
		{
			if (json != null){
	        	Boolean login_valid = json.getBoolean("status");
	        	if(login_valid) {
	        		
	        		((EditText)findViewById(R.id.et_pw)).setText("");
	        		((EditText)findViewById(R.id.et_id)).setText("");
			        
	        		JSONObject data = json.getJSONObject("data");
	        		token = data.getString("token");
	        		final String login_user_info_url = "https://" + server_ip + "/api/member/profile/en-us/";
	                new AsyncTask<String, String, String[]>() {
						@Override
						protected String[] doInBackground(String... params) {
							Map<String, String> headers = new HashMap<String, String>();
	                        headers.put("token", token);
	                        String[] resp = {login_user_info_url, HttpRequest.it().get(login_user_info_url, headers)};
	                        return resp;
						}

						@Override
						protected void onPostExecute(String[] result) {
							try {
								profileJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
							} catch (Exception e){
								Log.e("LoginActivity", e.getMessage(), e);
								progress.dismiss();
								Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
							}
						}
	               }.execute();
	        		} else {
	        			progress.dismiss();
	        		//shake if invalid password
	        		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					findViewById(R.id.sign_in_holder).startAnimation(shake);

                    // getString returns the text "null" for a JSON null value and throws for a
                    // missing key. Both cases fall back to the generic invalid-credentials
                    // message.
                    String errorMessage = null;
                    try {
                        errorMessage = json.getString("systemMessage");
                    } catch (Exception e) {

                    }
                    if(errorMessage == null || errorMessage.equalsIgnoreCase("null")) {
                        errorMessage = getString(R.string.invalid_username_or_password);
                    }
	                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	        		}

	        } else {
	        	progress.dismiss();
    			Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
	        }
		}
		
		/**
		 * Stores phone, name and email when status is true, then requests history in either case.
		 * With status false the profile fields keep the empty values set in onCreate. Only a null
		 * response stops the chain here.
		 */
		public void profileJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
		{
			if (json != null){
        		
        		
	        	Boolean login_valid = json.getBoolean("status");
	        	if(login_valid) {
	        		
	        		JSONObject data = json.getJSONObject("data");
	        		phone = data.getString("phone");
	        		name = data.getString("name");
	        		email = data.getString("email");
	        		
	        	}
	        	/* get mcoin history */
                final String history_url = Setting.base_url + Setting.History;
                // Uri.encode escapes the id. For example, mfcId "ab c" with lang "en" gives
                // "?mfcid=ab%20c&date=&limit=30&lang=en". The date parameter is always sent empty.
                final String historyUrlWithParams = history_url + String.format("?mfcid=%s&date=&limit=%s&lang=%s", Uri.encode(mfcId), historyLimit, lang);

                new AsyncTask<String, String, String[]>(){
                    @Override
                    protected String[] doInBackground(String... params) {
                        String[] ss = null;
                        try {
                        	Map<String, String> headers = new HashMap<String, String>();
                            // The history endpoint gets the token through TokenUtil.format, while
                            // the profile request above sends it unchanged.
                            headers.put("token", TokenUtil.format(token));
                            String respContent = HttpRequest.it().get(historyUrlWithParams, headers);
                            ss = new String[]{historyUrlWithParams, respContent};
                        } catch (Exception e) {
                            Log.e("LoginActivity", e.getMessage(), e);
                        }
                        return ss;
                    }

                    @Override
                    protected void onPostExecute(String[] result) {
                        try {
                            historyJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
                        } catch (Exception e) {
                            Log.e("LoginActivity", e.getMessage(), e);
                            progress.dismiss();
                            Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();

	            
	        	/* end get mcoin history */
	        } else {
	        	progress.dismiss();
    			Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
	        }
		}
		/**
		 * Final step of the chain. status is read as an int and defaults to 400 when missing or
		 * not numeric, so only 200 opens the menu and 205 reports an unknown user. Every exit path
		 * dismisses the progress dialog.
		 */
		public void historyJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
		{
			if (json != null){
				int valid = 400;
				try{
					valid = json.getInt("status");
				}catch (JSONException e){
					e.printStackTrace();
				}
	        	if(valid == 200){
	        		try {
	        			// These locals shadow the static fields of the same name, which is why the
	        			// assignments below qualify the fields with LoginActivity.
	        			double total_balance;
	        			double o2oBalance;
	        			double tradable;
	        			isMerchant = json.getBoolean("isMerchant");
	        			total_balance = json.getDouble("balance");
	        			o2oBalance = json.getDouble("o2obalance");
	        			tradable = json.getDouble("tradable");
	        			// Whole numbers drop the decimal part. For example, 50.0 becomes "50" and
	        			// 12.5 stays "12.5".
	        			if ( total_balance == (int) total_balance){
	            	        balance = String.format("%d", (int)total_balance);
	        			} else {
	        				balance = String.format("%s", total_balance);
	        			}
	        			LoginActivity.tradable = (tradable == (int) tradable) ? String.format("%d", (int)tradable) : String.format("%s", tradable);
	        			LoginActivity.o2oBalance = (o2oBalance == (int) o2oBalance) ? String.format("%d", (int)o2oBalance) : String.format("%s", o2oBalance);
	        				
	        			history = json.getJSONArray("history");
	        			PurchaseHistory.clear();
    	        	
        	           	// An entry that fails to parse is skipped by the inner catch, so the list
        	           	// can be shorter than the array.
        	           	for(int i = 0 ; i < history.length(); i++ ){
        	           		try {
        	           			JSONObject history_array = history.getJSONObject(i);
        	           			String remark = history_array.getString("remark");
        	           			String t_coin = history_array.getString("total");
        	           			String date_str = history_array.getString("timestamp");
        	           			// Keeps the text before the first space of the timestamp; a value
        	           			// without a space is kept whole.
        	           			String[] separated = date_str.split(" ");
        	           			String date = separated[0];
        	           			PurchaseHistory.add(new PurchaseHistory(remark, t_coin, date));

        	           		} catch (JSONException e) {
	    	        			e.printStackTrace();
	    	           		}
	    	           	}
	        			
	        			
	        			Intent intent2 = new Intent();
        				intent2.setClass(LoginActivity.this, MenuActivity.class);
        				Log.i("LoginActivity", "phone="+ phone);
        				Log.i("LoginActivity", "name=" + name);
        				Log.i("LoginActivity", "email=" + email);
        				// Tells MenuActivity which tab to open first. This activity is not
        				// finished, so going back from the menu returns here.
        				intent2.putExtra("currentTab", 1);
        				// Saves the profile to the "profile" preferences in addition to the static
        				// fields.
        				SharedPreferences profilepref = getSharedPreferences("profile", MODE_PRIVATE);
    	                SharedPreferences.Editor editor_2 = profilepref.edit();
    	                editor_2.putString("name", name);
    	                editor_2.putString("phone", phone);
    	                editor_2.putString("email", email);
    	                editor_2.commit();
        				progress.dismiss();
	        			startActivity(intent2);
	        		} catch (JSONException e){
	        			e.printStackTrace();
	        			progress.dismiss();
	        			Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
	        		}
				}else if(valid == 205){
					progress.dismiss();
					Toast.makeText(this, getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
				}else {
					progress.dismiss();
					Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
        		
	        } else {
	        	progress.dismiss();
	        	Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
	   
	        }
		}
		
		/**
		 * Fills the static fields from a built-in JSON string instead of the server. Unlike the
		 * live response, each history entry here is an array read by position (text, amount,
		 * date). The date is kept whole, and PurchaseHistory is not cleared before rows are added.
		 * Unlike the live path, this finishes the login screen after starting the menu.
		 */
		public void testcase() throws JSONException {
    		String json_test = "{\"history\":[[\"31231231231232ssfdsdgert534 312312fsdgry453 3143qrqqr\",\"20\",\"1431684000\"],[\"31231231231232ssfdsdgert53431231231231232ssfdsdgert534\",\"20\",\"1431597600\"],[\"31231231231232ssfdsdgert534 31231231231232ssfdsdgert534 31231231231232ssfdsdgert534\",\"20\",\"1431511200\"],[\"31231231231232ssfdsdgert534 31231231231232ssfdsdgert534 000\",\"20\",\"1431424800\"],[\"505\",\"20\",\"1431338400\"],[\"506\",\"20\",\"1431252000\"],[\"507\",\"20\",\"1431165600\"],[\"508\",\"20\",\"1431079200\"]],\"name\":\"test user\",\"phone\":\"012-1234567\",\"email\":\"testuser@mail.example\",\"balance\":\"50\"}";
    		
			JSONObject jObject = new JSONObject(json_test);
			name = jObject.getString("name");
			phone = jObject.getString("phone");
			email = jObject.getString("email");
			balance = jObject.getString("balance");
			history = jObject.getJSONArray("history");
			for(int i = 0 ; i < history.length(); i++ ){
	           	try {
	           		JSONArray history_array = history.getJSONArray(i);
	   				String code = history_array.getString(0);
	   				String t_coin = history_array.getString(1);
	   				String date = history_array.getString(2);
	   				PurchaseHistory.add(new PurchaseHistory(code, t_coin, date));
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	           	}
	        }

			Intent intent2 = new Intent();
			intent2.setClass(LoginActivity.this, MenuActivity.class);
			startActivity(intent2);
			finish();
		}
		/**
		 * Reads data.balance with the same whole-number formatting as historyJsonCallback. It
		 * prepares an AjaxCallback that names historyJsonCallback through weakHandler by string,
		 * so renaming that method would break the link without a compile error. This callback
		 * wraps the token in brackets and sets a 30000 ms timeout.
		 */
		public void balanceJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
		{
			double total_balance;
			if (json != null){
	        	Boolean valid = json.getBoolean("status");
	        	if(valid){
	        		JSONObject data = json.getJSONObject("data");
	        		total_balance = data.getDouble("balance");
	        		if ( total_balance == (int) total_balance){
	        	        balance = String.format("%d", (int)total_balance);
	        		} else {
	        			balance = String.format("%s", total_balance);
	        		}
	        	}
	        }
			// Request history 20 data
	        String history_url = "https://" + server_ip + "/api/mcoin/history/en-us/20";
	        AjaxCallback<JSONObject> cb3 = new AjaxCallback<JSONObject>();
	        cb3.url(history_url).type(JSONObject.class).weakHandler(LoginActivity.this, "historyJsonCallback").timeout(30000);
	        cb3.header("token", "[" + token + "]");
		}    
		public void setbalance(String value){
	            
	            balance=value;
		}
	        
	    /**
	     * Reflects the isMerchant flag from the last successful history response.
	     */
	    public boolean isMerchant() {
	        return isMerchant;
	    }
	        
        public String getbalance(){
            return balance;
        }
        
        public String geto2obalance(){
        	return o2oBalance;
        }

     /**
      * Language label shared by initLoginView and the popup builders; it opens the language picker
      * when tapped.
      */
     private TextView spinner;
     public void popupMenu(){
         spinner = (TextView) findViewById(R.id.lang_spinnner);
         spinner.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View arg0) {
                     //init the popup
                 LayoutInflater inflater = getLayoutInflater();
                 View popUpView = inflater.inflate(R.layout.popup, null); // inflating popup layout
                 mpopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                 mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
                 mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0,0); // Creating the PopupWindow
                 ColorDrawable dw = new ColorDrawable(0x7DC0C0C0);
                 mpopup.setBackgroundDrawable(dw);
                 mpopup.setClippingEnabled(true);
               //finish init
                 
                 RelativeLayout language_1 = (RelativeLayout) popUpView.findViewById(R.id.btn1_Row);
                 language_1.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                             onItemSelected(0);
                             mpopup.dismiss();
                     }
                 });
                 
                 RelativeLayout language_2 = (RelativeLayout) popUpView.findViewById(R.id.btn2_Row);
                 language_2.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                     	onItemSelected(1);
                     	mpopup.dismiss();
                     }
                 });
                 
                 RelativeLayout language_3 = (RelativeLayout) popUpView.findViewById(R.id.btn3_Row);
                 language_3.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                     	onItemSelected(2);
                     	mpopup.dismiss();
                     }
                 });
             }
         });
         
     }
     
     /**
      * Overload used by the popup rows. It has no startup counter, so every tap applies. lang is
      * not set here, because the restart in changeLanguage makes initLoginView derive it from the
      * new default locale.
      */
     public void onItemSelected(int language) {
 		switch(language)
         {
             case 0:
             	changeLanguage("en");
                 break;
                 
             case 1:
             	changeLanguage("ms");
                 break;
                 
             case 2:
             	changeLanguage("zh");
                 break;
             default:
            	 changeLanguage("en");
             	break;

     		}
    }
     
     /**
      * Builds a new bottom dialog on each tap of the language label. Each row dismisses the dialog
      * before changeLanguage finishes the activity, so the dialog does not stay attached to a
      * window that is being destroyed.
      */
     public void popupMenu2(){
    	        spinner = (TextView) findViewById(R.id.lang_spinnner);
    	        
    	        spinner.setOnClickListener(new View.OnClickListener() {
    	            @Override
    	            public void onClick(View arg0) {
    	                Dialog myDialog = new Dialog(LoginActivity.this, R.style.CustomTheme);
    	                myDialog.setContentView(R.layout.popup);
    	                myDialog.setCanceledOnTouchOutside(true);
    	                
    	                RelativeLayout language_1 = (RelativeLayout)myDialog.findViewById(R.id.btn1_Row);
    	                language_1.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                            myDialog.dismiss();
    	                            onItemSelected(0);
    	                    }
    	                });
    	                
    	                RelativeLayout language_2 = (RelativeLayout)myDialog.findViewById(R.id.btn2_Row);
    	                language_2.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                    	myDialog.dismiss();
    	                    	onItemSelected(1);
    	                    }
    	                });
    	                
    	                RelativeLayout language_3 = (RelativeLayout)myDialog.findViewById(R.id.btn3_Row);
    	                language_3.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                    	myDialog.dismiss();
    	                    	onItemSelected(2);
    	                    }
    	                });

						// The copied attributes with full width are applied after show(), together
						// with bottom gravity, so they act on the displayed window.
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
						lp.copyFrom(myDialog.getWindow().getAttributes());
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						myDialog.show();
						myDialog.getWindow().setAttributes(lp);
						myDialog.getWindow().setGravity(Gravity.BOTTOM);
    	            }
    	        });
    	        
    	    }
     
     static final String PROPERTY_APP_VERSION = "appVersion";
     public static final String PROPERTY_REG_ID = "registration_id";
     /**
      * Returns the stored push registration ID only if it was saved under the current versionCode;
      * otherwise it returns "". For example, an ID stored at version 5 is ignored when the app is
      * at version 6. The Integer.MIN_VALUE default makes a missing stored version count as a
      * mismatch.
      */
     private String getRegistrationId(Context context) 
     {
       final SharedPreferences prefs = getGCMPreferences(context);
       String registrationId = prefs.getString(PROPERTY_REG_ID, "");
       if (registrationId.isEmpty()) {
               return "";
       }
       // A stored ID from another app version is discarded.
       int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
       int currentVersion = getAppVersion(context);
       if (registeredVersion != currentVersion) {
               return "";
       }
       return registrationId;
     }
    /**
     * Reads the preferences file named after MainActivity's simple class name. The ID is found
     * only if it was written there under registration_id and appVersion.
     */
    private SharedPreferences getGCMPreferences(Context context) 
    {
      // The registration ID is persisted in shared preferences.
            return getSharedPreferences(MainActivity.class.getSimpleName(),
            Context.MODE_PRIVATE);
    }
    /**
     * Looks up this app's own package, so NameNotFoundException is not expected here; if it occurs
     * it is rethrown unchecked.
     */
    static int getAppVersion(Context context) 
    {
      try {
        PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
	            throw new RuntimeException("Could not get package name: " + e);
      }
    }
    
    /**
     * Shows the exit dialog built in onCreate instead of the default finish.
     */
    @Override
    public void onBackPressed( ) { 
        exit_popout.show();
    }
    
    /**
     * Counts a connection that is still being established as online, so the request may still fail
     * and end in the timeout toast.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * The builder is created once, and each show() creates a new dialog from it. Exit moves the
     * task to the background instead of finishing the activity. setCancelable(false) means only
     * the two buttons close the dialog.
     */
    public void initExitWindow(){
		//show alert popout window	
			exit_popout = new AlertDialog.Builder(this);
			exit_popout.setTitle(getString(R.string.exit));
	   	    exit_popout.setCancelable(false);
	   	    exit_popout.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
	   	        @Override
	   	        public void onClick(DialogInterface dialog, int which) {
	   	        	moveTaskToBack(true);
	   	        }
	   	    });
	   	    
	   	exit_popout.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	   	        @Override
	   	        public void onClick(DialogInterface dialog, int which) {
	   	           dialog.cancel();
	   	        }
	   	    });
    }
}
