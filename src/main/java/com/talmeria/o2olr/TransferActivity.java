/*
 * Sends coins from the current member (LoginActivity.mfcId) to another member. The form is filled
 * by hand or from a scanned QR code, checked locally, then posted to the transfer endpoint, and
 * the reply is shown as a toast or dialog. onCreate prepares the success dialog, inflates the
 * layout, applies the saved language, wires the buttons and starts an OTP status check. Scans come
 * back through onActivityResult, are decoded by the server and are copied into the form by
 * qrDecodeJson. Pressing transfer runs Validated, then asyncJson, whose reply reaches
 * jsonCallback; that handler closes the progress dialog shown on the press.
 */
package com.talmeria.o2olr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.talmeria.o2olr.http.HttpRequest;
import com.talmeria.o2olr.utils.TokenUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends Activity {
	private static final int ZBAR_SCANNER_REQUEST = 0;
	private static final int ZBAR_QR_SCANNER_REQUEST = 1;
	MenuActivity menuClass = new MenuActivity();
	/**
	 * Transaction type codes; type starts as TYPE_O2OLR and is sent unchanged as the type field of
	 * every transfer request.
	 */
	public static String TYPE_MCOIN	= "10";
	public static String TYPE_O2OLR = "30";
	String type	= TYPE_O2OLR;
	ProgressDialog progress;
	Setting settingClass = new Setting();
	String server_ip = settingClass.serverip;
	String url = "https://"+server_ip+"/api/mcoin/transfer/zh";
	LoginActivity loginClass 	= new LoginActivity();
	WalletActivity WalletClass 	= new WalletActivity();
	/**
	 * Copied from loginClass when this activity object is constructed, so a token changed
	 * afterwards is not seen. Every request here sends it in a token header via TokenUtil.format,
	 * and asyncJson also posts it in the body.
	 */
	String token 				= loginClass.token;
	ArrayList<PurchaseHistory> PurchaseHistory=new ArrayList<PurchaseHistory>();
	LinkedList<String> mListItems	=WalletClass.mListItems;
	EditText transfer_coin_field;
	double transfer_coin;
	TextView total_sum;
	String member_id;
	EditText cal_mp;
	EditText cal_ratio;
	String epin;
	String remark;
	private AQuery aq = new AQuery(this);
	ListView actualListView;
	ListAdapter customAdapter;
	/**
	 * Read at construction, like token; asyncJson sends it as frommfcid.
	 */
	String name = LoginActivity.mfcId;
	String lang = LoginActivity.lang;
	AlertDialog.Builder transfer_fail_popout;
	AlertDialog.Builder transfer_success_popout;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Builds the success dialog up front so that jsonCallback can show it later without
		// rebuilding it; it needs only the activity context.
		initSuccessWindow();
		super.onCreate(savedInstanceState);
		// Inflates the layout; this must follow super.onCreate and come before the findViewById
		// calls below.
		inittransferView();
		SharedPreferences languagepref = getSharedPreferences("language", MODE_PRIVATE);
		String languageToLoad = languagepref.getString("languageToLoad", "en");  
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Applies the saved language (default "en") to the JVM default and to the base resources,
		// which affects strings looked up after this point.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		progress = new ProgressDialog(this);
		overridePendingTransition(R.anim.anim_in,R.anim.anim_out);

		//Mask effect of coin	
		transfer_coin_field = (EditText) findViewById(R.id.transfer_total_coin);

		//Total sum field
		total_sum				= (TextView) findViewById(R.id.total_sum);
		total_sum.setText("0");
		transfer_coin_field.setText("0");

		//Transfer Button
		Button transfer_btn = (Button) findViewById(R.id.transfer_btn);
		transfer_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress.setMessage(getString(R.string.Loading));
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setIndeterminate(true);
				// The spinner is shown before validation and cannot be dismissed by the user. The
				// else branch closes it when validation fails; otherwise jsonCallback, or the
				// error path in asyncJson's onPostExecute, closes it.
				progress.show();
				progress.setCancelable(false);
				Boolean transferValidated = Validated();
				EditText transfer_act_member_id_field = (EditText) findViewById(R.id.transfer_member_id);
				EditText transfer_act_total_coin_field = (EditText) findViewById(R.id.transfer_total_coin);
				EditText transfer_act_remark_field = (EditText) findViewById(R.id.transfer_remark);
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard for each input field before any result is shown.
				imm.hideSoftInputFromWindow(transfer_act_member_id_field.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(transfer_act_total_coin_field.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(transfer_act_remark_field.getWindowToken(), 0);
				if (transferValidated) {
					try {
						asyncJson();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					progress.dismiss();
				}
			}
		});


		Button scan_btn = (Button) findViewById(R.id.scan_btn);
		scan_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens ZBarScannerActivity limited to QR codes; its result returns to
				// onActivityResult under ZBAR_SCANNER_REQUEST.
				if (isCameraAvailable()) {
					Intent intent = new Intent(TransferActivity.this, ZBarScannerActivity.class);
					intent.putExtra(ZBarConstants.SCAN_MODES, new int[]{ZBarScannerActivity.QRCODE});
					startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
				} else {
					Toast.makeText(TransferActivity.this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
				}
			}
		});
		RelativeLayout back_btn = (RelativeLayout) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and reuses the entry animation pair for the exit.
				finish();
				overridePendingTransition(R.anim.anim_in,R.anim.anim_out);
			}
		});
		//Check if Otp transaction to be verified again
		String otpUrl = settingClass.base_url+settingClass.isOtpEnabled;
		// The member id is URI-encoded into the query; for example, a space in the id becomes %20.
		String otpUrlWithParams = otpUrl+String.format("?mfcId=%s", Uri.encode(LoginActivity.mfcId));

		new AsyncTask<String, String, String[]>() {
			@Override
			protected String[] doInBackground(String... params) {
				// ss stays null if the request throws. onPostExecute then fails on result[0], and
				// that exception is only logged, so no OTP dialog appears.
				String[] ss = null;
				try {
					Map<String,String> headers = new HashMap<String,String>();
					headers.put("token", TokenUtil.format(token));
					String respContent = HttpRequest.it().get(otpUrlWithParams,headers);
					ss = new String[]{otpUrlWithParams, respContent};
				}catch(Exception e) {
					Log.e("LoginActivity", e.getMessage(), e);
				}
				return ss;
			}
			
			protected void onPostExecute(String[] result) {
				try {
					// A body that is not JSON, or that lacks otpEnabled, also ends in the catch
					// below.
					checkOtpCallback(result[0], new JSONObject(result[1]), null);
				}catch(Exception e) {
					Log.e("LoginActivity", e.getMessage(), e);
				}
			}
		}.execute();
		
	}

	public void checkOtpCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
		// getBoolean throws JSONException when otpEnabled is missing or not boolean; the challenge
		// dialog appears only when the server reports false.
		Boolean isOtpEnabled = json.getBoolean("otpEnabled");
		if(!isOtpEnabled) {
			showChallengeMsg();
		}

	}

	public void showChallengeMsg() {
		Dialog authMsgDialog;
		authMsgDialog = new Dialog(this, R.style.CustomTheme);
		authMsgDialog.setContentView(R.layout.new_auth_message);
		// Touching outside the dialog closes it.
		authMsgDialog.setCanceledOnTouchOutside(true);
		authMsgDialog.show();
		authMsgDialog.getWindow().setGravity(Gravity.CENTER);
	}

	public boolean isCameraAvailable() {
		PackageManager pm = getPackageManager();
		// FEATURE_CAMERA denotes a camera facing away from the screen, which matches the
		// rear-camera toast in the scan handler.
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both scanner request codes share one path, and a scan whose result is not RESULT_OK does
		// nothing.
		switch (requestCode) {
		case ZBAR_SCANNER_REQUEST:
		case ZBAR_QR_SCANNER_REQUEST:
			if (resultCode == RESULT_OK) {
				String scanResult = intent.getStringExtra(ZBarConstants.SCAN_RESULT);
				try {
					// The raw scan text is URL-encoded so it can be sent as the token query
					// parameter; if encoding throws, the unencoded text is used.
					scanResult = URLEncoder.encode(scanResult, "UTF-8");
				} catch(Exception e) {
					Log.e("Transfer Activity", e.getMessage(), e);
				}
				String transfer_url_params = settingClass.QR_DECODE_URL+"?token="+scanResult;

				//QR Decode callback
				new AsyncTask<String, String, String[]>() {
					@Override
					protected String[] doInBackground(String... params) {
						//http client
						Map<String,String> headers = new HashMap<String,String>();
						headers.put("token", TokenUtil.format(token));
						String respContent = HttpRequest.it().get(transfer_url_params,headers);
						String[] resp = new String[]{transfer_url_params, respContent};
						return resp;
					}
					
					protected void onPostExecute(String[] result) {
						try {
							// A null response becomes a null JSONObject, which qrDecodeJson
							// reports as an invalid code. Text that fails to parse is caught below
							// and shows the same toast.
							qrDecodeJson(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
						}catch(Exception e) {
							Log.e("LoginActivity", e.getMessage(), e);
							Toast.makeText(TransferActivity.this, "Invalid code.", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
			break;
		}
	}

	public void inittransferView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_transfer);
	}
	/**
	 * Checks the form in order: member id, then amount, then e-PIN. Each failure shakes that
	 * field's layout and shows a toast. As a side effect, the values are stored in member_id, epin
	 * and transfer_coin.
	 */
	public Boolean Validated(){
		Boolean transferValidated = true;  
		EditText transfer_act_member_id_field = (EditText) findViewById(R.id.transfer_member_id);
		member_id 				= transfer_act_member_id_field.getText().toString();
		String transfer_coin_str 		= transfer_coin_field.getText().toString();
		// A lone "." is rejected first because Double.parseDouble(".") would throw; marking the
		// form invalid skips the parse below.
		if(transfer_coin_str.equals(".")){
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			View view_total_coin = findViewById(R.id.transfer_total_coin_layout);
			view_total_coin.startAnimation(shake);
			Toast.makeText(this, getString(R.string.coin_cannot_less), Toast.LENGTH_SHORT).show();

		}

		EditText epin_field = (EditText) findViewById(R.id.transfer_password);
		epin = epin_field.getText().toString();
		int len_member_id = member_id.length();
		int len_transfer_coin = transfer_coin_str.length();
		int len_epin = epin.length();

		// Because this is an else-if chain, only the first empty field is flagged; for example, a
		// blank id and a blank PIN show only the id message.
		if( len_member_id < 1) {
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			View view_member_id = findViewById(R.id.transfer_member_id_layout);
			view_member_id.startAnimation(shake);
			Toast.makeText(this, getString(R.string.member_id_can_not_leave_blank), Toast.LENGTH_SHORT).show();

		}else if (len_transfer_coin < 1 ){
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			View view_total_coin = findViewById(R.id.transfer_total_coin_layout);
			view_total_coin.startAnimation(shake);
			Toast.makeText(this, getString(R.string.coin_cannot_less), Toast.LENGTH_SHORT).show();

		}else if(len_epin < 1){
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			View view_epin_field = findViewById(R.id.transfer_password_layout);
			view_epin_field.startAnimation(shake);
			Toast.makeText(this, getString(R.string.epin_can_not_leave_blank), Toast.LENGTH_SHORT).show();
		}
		/*
		 * Masked amount: strip thousands separators before parsing
		 */                                           	
		if(transferValidated == true)
		{
			// Commas are removed before parsing, so "1,234.50" becomes 1234.5. Values below 0.01,
			// such as "0.005", are rejected.
			transfer_coin = Double.parseDouble(transfer_coin_str.replace(",", ""));

			if( transfer_coin < 0.01) {
				transferValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				View view_total_coin = findViewById(R.id.transfer_total_coin_layout);
				view_total_coin.startAnimation(shake);
				Toast.makeText(this, getString(R.string.coin_cannot_less), Toast.LENGTH_SHORT).show();

			}
		}
		return transferValidated;	
	}

	/**
	 * Reads the form again, URL-encodes the sender, token, PIN, recipient and remark, and posts
	 * them form-encoded to base_url + McoinToMcoin.
	 */
	public void asyncJson() throws UnsupportedEncodingException{
		EditText transfer_act_member_id_field = (EditText) findViewById(R.id.transfer_member_id);
		member_id 								= transfer_act_member_id_field.getText().toString();
		EditText transfer_coin_field 			= (EditText) findViewById(R.id.transfer_total_coin);
		// The amount loses its commas but keeps its decimal point and is not URL-encoded; for
		// example, "1,234.50" is sent as totalmcoin=1234.50.
		String transfer_coin_str 				= transfer_coin_field.getText().toString().replace(",", "");
		EditText transfer_remark_field 			= (EditText) findViewById(R.id.transfer_remark);
		remark 									= transfer_remark_field.getText().toString();
		EditText epin_field 					= (EditText) findViewById(R.id.transfer_password);
		epin 									= epin_field.getText().toString();
		String member_id_str = URLEncoder.encode(member_id, "utf-8");
		String remark_str = URLEncoder.encode(remark, "utf-8");
		String epin_str = URLEncoder.encode(epin, "utf-8");

		String transfer_url = settingClass.base_url+settingClass.McoinToMcoin;
		// Body order: type, sender (name), token, epin, recipient (member_id), amount, remark.
		String transfer_body = String.format("type=%s&frommfcid=%s&token=%s&epin=%s&tomfcid=%s&totalmcoin=%s&remark=%s",
				type,URLEncoder.encode(name, "utf-8"),URLEncoder.encode(token, "utf-8"),epin_str,member_id_str,transfer_coin_str,remark_str);
		new AsyncTask<String, String, String[]>() {
			@Override
			protected String[] doInBackground(String... params) {
				Map<String,String> headers = new HashMap<String,String>();
				headers.put("token", TokenUtil.format(token));
				String respContent = HttpRequest.it().post(transfer_url,transfer_body,headers);
				String[] resp = new String[]{transfer_url, respContent};
				return resp;
			}
			
			protected void onPostExecute(String[] result) {
				try {
					// A null response makes jsonCallback show the timeout toast. A reply that
					// fails to parse, or lacks status, throws into the catch, which closes the
					// spinner and shows the same toast.
					jsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
				}catch(Exception e) {
					Log.e("LoginActivity", e.getMessage(), e);
					progress.dismiss();
					Toast.makeText(TransferActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Maps the reply status to feedback. 200 shows the non-cancelable success dialog. 206, 205 and
	 * 202 each show their own string resource as a toast. Any other status shows the body text in
	 * a newly built failure dialog. The spinner is already dismissed at the top, so the later
	 * dismiss calls only repeat it.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
		if(json != null){
			progress.dismiss();
			int transfer_valid	= json.getInt("status");
			if (transfer_valid != 200) {   //when its not validated
				if(transfer_valid == 206)
				{
					progress.dismiss();
					Toast.makeText(this, getString(R.string.mcoin_not_enough), Toast.LENGTH_SHORT).show();
				}else if(transfer_valid == 205){
					progress.dismiss(); 
					Toast.makeText(this, getString(R.string.error_205), Toast.LENGTH_SHORT).show();
				}else if(transfer_valid == 202){
					Toast.makeText(this, getString(R.string.error_202), Toast.LENGTH_SHORT).show();
				}				
				else{
					// getString throws if body is absent; the caller's catch turns that into the
					// timeout toast.
					String error_msg 	= json.getString("body");
					initFailWindow(error_msg);
					progress.dismiss();
					transfer_fail_popout.show();
					Log.e("fail", Long.toString(System.currentTimeMillis()));
				}
			}else {
				progress.dismiss();
				transfer_success_popout.show();
			}

		}else {
			progress.dismiss();
			Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The dialog cannot be cancelled and has a single button. Pressing OK opens MenuActivity on
	 * tab 1 with transferSuccess set to true, then finishes this screen.
	 */
	public void initSuccessWindow(){
		transfer_success_popout = new AlertDialog.Builder(this);
		transfer_success_popout.setTitle(getString(R.string.transfer_success));
		transfer_success_popout.setCancelable(false);
		transfer_success_popout.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Goes to New Activity Menu
				Intent intent = new Intent();
				intent.setClass(TransferActivity.this, MenuActivity.class);
				intent.putExtra("currentTab", 1);
				intent.putExtra("transferSuccess", true);
				startActivity(intent);
				finish();						
			}
		});

	}

	/**
	 * Rebuilt for each failure so the message matches the latest reply. OK only closes the dialog
	 * and leaves the form as it is.
	 */
	public void initFailWindow(String error_msg){
		transfer_fail_popout = new AlertDialog.Builder(this);
		transfer_fail_popout.setTitle(getString(R.string.transfer_fail));
		transfer_fail_popout.setMessage(error_msg);
		transfer_fail_popout.setCancelable(false);
		transfer_fail_popout.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

	}
	
	//PriceCallback
	public void loadCurrentPrice(){
		// Shows the same blocking spinner used for a transfer and fetches the current price from
		// base_url + MPCurrentPrice; priceJson closes the spinner.
		progress.setMessage(getString(R.string.Loading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();
		progress.setCancelable(false);
		String price_url = settingClass.base_url+settingClass.MPCurrentPrice;
		new AsyncTask<String, String, String[]>() {
			@Override
			protected String[] doInBackground(String... params) {
				Map<String,String> headers = new HashMap<String,String>();
				headers.put("token", TokenUtil.format(token));
				String respContent = HttpRequest.it().get(price_url,headers);
				String[] resp = new String[]{price_url, respContent};
				return resp;
			}
			
			protected void onPostExecute(String[] result) {
				try {
					priceJson(result[0], new JSONObject(result[1]), null);
				}catch(Exception e) {
					Log.e("LoginActivity", e.getMessage(), e);
				}
			}
		}.execute();
	}

	public void priceJson(String url, JSONObject json, AjaxStatus status) throws JSONException {
		if(json.getInt("status")==200){
		}
		// getDouble throws if body is missing or not numeric; onPostExecute logs that exception.
		double price 	= json.getDouble("body");
		cal_ratio.setText(String.valueOf(price));
		// Both amount displays are reset to "0" after a price update.
		total_sum.setText("0");
		transfer_coin_field.setText("0");
		progress.dismiss();
	}
	
	/**
	 * Copies the decoded QR fields into the form. merchantCode is required and becomes the
	 * recipient id. remark and amount are optional and overwrite their fields only when present;
	 * for example, a reply with merchantCode and amount "50" keeps the current remark and sets the
	 * amount to 50.
	 */
	public void qrDecodeJson(String url, JSONObject json, AjaxStatus status) throws JSONException {
		if (json != null) {
			EditText transfer_act_remark_field 		= (EditText) findViewById(R.id.transfer_remark);
			EditText transfer_act_member_id_field 	= (EditText) findViewById(R.id.transfer_member_id);
			EditText mcoinInput						= (EditText) findViewById(R.id.transfer_total_coin);
			String remark 							= null;
			String amount 							= null;
			if(json.has("remark")) {
				remark = json.getString("remark");
			}
			if(json.has("amount")) {
				amount = json.getString("amount");
			}
			// This check comes after remark and amount are read but before any field is written,
			// so a code without merchantCode leaves the form untouched.
			if(!json.has("merchantCode")) {
				Toast.makeText(this, "Invalid code.", Toast.LENGTH_SHORT).show();
				return;
			}
				
			String merchantCode = json.getString("merchantCode");
			if(remark != null) {
				transfer_act_remark_field.setText(remark);
			}
			if(amount != null) {
				mcoinInput.setText(amount);
			}
			if(merchantCode != null) {
				transfer_act_member_id_field.setText(merchantCode);
			}
		} else {
			Toast.makeText(this, "Invalid code.", Toast.LENGTH_SHORT).show();
		}
	}
}
