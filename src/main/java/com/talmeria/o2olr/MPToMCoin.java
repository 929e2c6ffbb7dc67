/*
 * Lets a logged-in user convert MP into MCoin in two round trips. Validated checks the form and
 * stores mp and epin, exchangeCalculate posts them to a quote endpoint, and calculateJsonCallback
 * turns the returned entries into a confirmation dialog. Pressing OK there calls
 * exchangeMPToMCoin, which posts the confirmed total to the exchange endpoint and hands the reply
 * to exchangeJsonCallback. Every request runs in an AsyncTask whose onPostExecute passes the
 * parsed JSON to a callback on the UI thread, and the shared progress dialog is shown when
 * Exchange is pressed and dismissed when a quote or error arrives. On success the user is sent to
 * MenuActivity with the transferSuccess flag, which makes it reload the history.
 */
package com.talmeria.o2olr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.talmeria.o2olr.http.HttpRequest;
import com.talmeria.o2olr.utils.TokenUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPToMCoin extends Activity {

	LoginActivity loginClass = new LoginActivity();
	Setting settingClass = new Setting();

	private AQuery aq = new AQuery(this);
	/**
	 * Copied from LoginActivity.token once, when this activity object is constructed, so a later
	 * change to the static value is not seen here.
	 */
	String token = LoginActivity.token;
	EditText mp_txt;
	/**
	 * Set by Validated from the MP field and sent as totalmp in the quote request.
	 */
	int mp;
	public double exchange_rate;
	TextView mcoin_txt, mp_balance_txt;
	ProgressDialog progress;

	/**
	 * Refreshed by Validated on every Exchange press; both the quote and the exchange request read
	 * it.
	 */
	String epin;

	/**
	 * Rebuilt by initPopout for each quote and shown by calculateJsonCallback.
	 */
	AlertDialog.Builder calculate_finish_pop;

	/**
	 * Built once in onCreate; the fail builder below is instead rebuilt with each error message.
	 */
	AlertDialog.Builder exchange_success_popout;
	AlertDialog.Builder exchange_Fail_popout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first: it sets the content view, and every findViewById below returns views
		// from that layout.
		initExchangeView();
		initSuccessWindow();

		// Sets the default locale and resource configuration from the stored language, falling
		// back to "en", so later getString calls for toasts and dialogs use that language.
		SharedPreferences s = getSharedPreferences("language", MODE_PRIVATE);
		String languageToLoad = s.getString("languageToLoad", "en");
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		progress = new ProgressDialog(this);

		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

		Button exchange_btn = (Button) findViewById(R.id.MP_exchange_btn);
		exchange_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Validated also stores epin and mp, so it has to run before exchangeCalculate
				// reads them.
				Boolean validated = Validated();

				if (validated) {
					progress.setMessage("Loading ");
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.show();
					try {
						exchangeCalculate();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});

		RelativeLayout back_btn = (RelativeLayout) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
			}
		});

		mp_txt = (EditText) findViewById(R.id.exchange_mp);
		mp_balance_txt = (TextView) findViewById(R.id.exchange_mp_balance);

		// Load the current MP balance
		final String mp_balance = Setting.mp_balance;

		// Fetches the MP balance off the UI thread; result[0] carries the request address and
		// result[1] the raw response text.
		new AsyncTask<String, String, String[]>() {

			@Override
			protected String[] doInBackground(String... params) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("token", TokenUtil.format(token));
				String respContent = HttpRequest.it().get(mp_balance, headers);
				String[] resp = new String[] { mp_balance, respContent };
				return resp;
			}

			@Override
			protected void onPostExecute(String[] result) {
				try {
					mpBalanceJsonCallback(result[0], new JSONObject(result[1]), null);
				} catch (Exception e) {
					Log.e("MPToMCoin",e.getMessage(), e);
				}
			}

		}.execute();
	}

	public void asyncJson() {
	}

	/**
	 * Unlike the other two endpoints, this one reports status as a boolean; on false nothing is
	 * shown, and a missing key throws to the caller, which logs it.
	 */
	public void mpBalanceJsonCallback(String url, JSONObject json,
			AjaxStatus status) throws JSONException {

		Boolean valid = json.getBoolean("status");

		if (valid == true) {
			JSONObject data = json.getJSONObject("data");
			double balance = data.getDouble("balance");
			mp_balance_txt.setText(String.valueOf(balance));
		}
	}

	/**
	 * requestWindowFeature has to be called before setContentView, so the order of these two lines
	 * matters.
	 */
	public void initExchangeView() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mp_to_mcoin);
	}

	public void exchangeCalculate() throws UnsupportedEncodingException {

		EditText totalMPView = (EditText) findViewById(R.id.exchange_mp);
		int totalMP = Integer.parseInt(totalMPView.getText().toString());

		final String exchange_api = Setting.base_url + Setting.MpToMcoinAtt;
		// The amount sent is the mp field stored by Validated; mfcId, token and ePin are
		// URL-encoded so their characters cannot break the form fields.
		String transfer_body = String.format("mfcid=%s&token=%s&totalmp=%s&epin=%s",
				URLEncoder.encode(LoginActivity.mfcId, "utf-8"), URLEncoder.encode(token, "utf-8"), mp,
				URLEncoder.encode(epin, "utf-8"));
		new AsyncTask<String, String, String[]>() {

			@Override
			protected String[] doInBackground(String... params) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("token", TokenUtil.format(token));
				String respContent = HttpRequest.it().post(exchange_api, transfer_body, headers);
				String[] resp = new String[] { exchange_api, respContent };
				return resp;
			}

			@Override
			protected void onPostExecute(String[] result) {
				try {
					// A null response becomes a null JSON object, which calculateJsonCallback
					// treats as a timeout; a body that is not valid JSON lands in the catch below
					// and shows the same toast.
					calculateJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
				} catch (Exception e) {
					Log.e("MPToMCoin",e.getMessage(), e);
					progress.dismiss();
					Toast.makeText(MPToMCoin.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	public void calculateJsonCallback(String url, JSONObject json, AjaxStatus status)
			throws JSONException {
		if (json != null) {
			// 200 means a quote, 202 and 206 show their own toasts, and any other code only
			// dismisses the progress dialog. A reply without "message" throws to the caller, which
			// shows the timeout toast.
			int calculate_valid = json.getInt("status");
			if (calculate_valid == 200) {

				JSONArray body = json.getJSONArray("body");

				// With several entries, mp is summed across them, and the sum is what OK passes
				// on. For example, entries of 100 and 50 give total_mp 150. An empty array falls
				// to the else branch, where getJSONObject(0) throws to the caller, which logs it
				// and shows the timeout message.
				if (body.length() > 1) {
					double[] mcoin_array = new double[body.length()];
					double[] rate_array = new double[body.length()];
					double[] mp_array = new double[body.length()];
					double total_mp = 0;

					for (int i = 0; i < body.length(); i++) {
						JSONObject data = body.getJSONObject(i);
						mcoin_array[i] = data.getDouble("mcoin");
						rate_array[i] = data.getDouble("ratio");
						mp_array[i] = data.getDouble("mp");
						total_mp = total_mp + mp_array[i];
					}
					initPopout(mcoin_array, mp_array, rate_array, total_mp);
				} else {
					JSONObject data = body.getJSONObject(0);
					Double mcoin = data.getDouble("mcoin");
					Double rate = data.getDouble("ratio");
					Double mp = data.getDouble("mp");
					initPopout(mcoin, mp, rate);
				}
				// The spinner is dismissed before the confirmation dialog appears so it does not
				// stay over it.
				progress.dismiss();
				calculate_finish_pop.show();

			} else if (calculate_valid == 202) {
				progress.dismiss();
				Toast.makeText(MPToMCoin.this,
						getString(R.string.error_202), Toast.LENGTH_SHORT)
						.show();
			} else if (calculate_valid == 206) {
				progress.dismiss();
				Toast.makeText(MPToMCoin.this,
						getString(R.string.mp_not_enough), Toast.LENGTH_SHORT)
						.show();
			} else {

				String error_msg = json.getString("message");
				progress.dismiss();
			}
		} else {
			progress.dismiss();
			Toast.makeText(MPToMCoin.this, getString(R.string.timeout),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one line per quote entry; for example, mp 100, mcoin 10 and ratio 0.1 give "100.0
	 * <convert text> 10.0 MCoin (<price text> 0.1 )". Doubles always print with a decimal part. OK
	 * sends the summed total; Cancel sends nothing.
	 */
	private void initPopout(final double[] mcoin_array, double[] mp_array,
			double[] rate_array, final double total_mp) {
		String message = "";
		for (int i = 0, len = mcoin_array.length; i < len; i++) {
			message += mp_array[i] + " " + getString(R.string.mp_will_be_convert_to) + " " + mcoin_array[i] + " MCoin ("
					+ getString(R.string.price) + " " + rate_array[i] + " )\n";
		}

		calculate_finish_pop = new AlertDialog.Builder(MPToMCoin.this);
		calculate_finish_pop.setTitle(getString(R.string.transfer_confirm));
		calculate_finish_pop.setMessage(message);
		calculate_finish_pop.setCancelable(false);
		calculate_finish_pop.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							exchangeMPToMCoin(total_mp);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				});
		calculate_finish_pop.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progress.dismiss();
						dialog.cancel();
					}
				});

	}

	/**
	 * Single-entry variant: OK passes the MP amount from the quote, not the value typed into the
	 * field.
	 */
	public void initPopout(final Double totalMCoin, final Double MP, double rate) {

		calculate_finish_pop = new AlertDialog.Builder(MPToMCoin.this);
		calculate_finish_pop.setTitle(getString(R.string.transfer_confirm));
		calculate_finish_pop.setMessage(MP + " " + getString(R.string.mp_will_be_convert_to) + " " + totalMCoin + " MCoin ("
				+ getString(R.string.price) + " "+ rate + " )\n");
		calculate_finish_pop.setCancelable(false);
		calculate_finish_pop.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							exchangeMPToMCoin(MP);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				});
		calculate_finish_pop.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progress.dismiss();
						dialog.cancel();
					}
				});

	}

	/**
	 * Sends the confirmed exchange request for the confirmed total. The ePin is URL-encoded here,
	 * so characters such as & or = stay inside its value in the form body. UTF-8 is always
	 * supported, so the declared exception does not occur in practice.
	 */
	public void exchangeMPToMCoin(Double totalMP)
			throws UnsupportedEncodingException {

		String epin_encode = URLEncoder.encode(epin, "utf-8");

		final String exchangeApi = Setting.base_url + Setting.MpToMcoin;
		// intValue truncates the confirmed total, so 150.7 would be sent as 150.
		String transfer_body = String.format("mfcid=%s&token=%s&totalmp=%s&epin=%s",
		URLEncoder.encode(LoginActivity.mfcId, "utf-8"), URLEncoder.encode(token, "utf-8"), totalMP.intValue(), epin_encode);
		new AsyncTask<String, String, String[]>() {

			@Override
			protected String[] doInBackground(String... params) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("token", TokenUtil.format(token));
				String respContent = HttpRequest.it().post(exchangeApi, transfer_body, headers);
				String[] resp = new String[] { exchangeApi, respContent };
				return resp;
			}

			@Override
			protected void onPostExecute(String[] result) {
				try {
					// As with the quote, a null response is reported by the callback as a timeout,
					// and a parse failure shows the timeout toast here.
					exchangeJsonCallback(result[0], result[1] == null ? null : new JSONObject(result[1]), null);
				} catch (Exception e) {
					Log.e("MPToMCoin",e.getMessage(), e);
					progress.dismiss();
					Toast.makeText(MPToMCoin.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();

	}

	/**
	 * Any status other than 200 takes the "body" field as the error text and shows it in the fail
	 * dialog. The exact text "Invalid ePin !" also shakes the ePin field first. On 200 the success
	 * dialog is shown; it cannot be cancelled, so OK is the only way on.
	 */
	public void exchangeJsonCallback(String url, JSONObject json, AjaxStatus status)
			throws JSONException {
		if (json != null) {

			int status_valid = json.getInt("status");

			if (status_valid != 200) {
				progress.dismiss();
				String error_msg = json.getString("body");
				Log.e("test", error_msg);
				if (error_msg.equals("Invalid ePin !")) {
					Log.e("test", "123");
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					findViewById(R.id.exchange_password_layout)
							.startAnimation(shake);
					initFailWindow(error_msg);
					exchange_Fail_popout.show();
				} else {
					initFailWindow(error_msg);
					exchange_Fail_popout.show();
				}
			} else {
				exchange_success_popout.show();
			}
		} else {
			progress.dismiss();
			Toast.makeText(MPToMCoin.this, getString(R.string.timeout),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rejects a lone ".", a '.' at any position, an empty MP field, an empty ePin
	 * (checked only when MP is non-empty), and values below 1. Every failing check shakes a field
	 * and shows a toast, so several toasts can queue up. As side effects, it stores epin and mp,
	 * which the later requests read.
	 */
	public Boolean Validated() {

		Boolean transferValidated = true;

		EditText MP_Qty_field = (EditText) findViewById(R.id.exchange_mp);
		String mp_str = MP_Qty_field.getText().toString();
		if (mp_str.equals(".")) {
			transferValidated = false;
			Animation shake = AnimationUtils
					.loadAnimation(this, R.anim.shake);
			findViewById(R.id.exchange_content_layout).startAnimation(shake);
			Toast.makeText(MPToMCoin.this, getString(R.string.MP_cannot_less_10),
					Toast.LENGTH_SHORT).show();
		}

		EditText epin_field = (EditText) findViewById(R.id.exchange_password);
		epin = epin_field.getText().toString();

		// Length of the MP text; 0 means the field is empty.
		int len_grc = mp_str.length();
		int len_epin = epin.length();

		// Every position is checked, so a leading or trailing '.' is rejected too.
		for (int i = 0; i < len_grc; i++) {
			if (mp_str.charAt(i) == '.') {
				transferValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.exchange_content_layout)
						.startAnimation(shake);
				Toast.makeText(MPToMCoin.this, getString(R.string.Grc_must_int),
						Toast.LENGTH_SHORT).show();
			}
		}

		if (len_grc < 1) {
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			findViewById(R.id.exchange_mp_layout).startAnimation(shake);
			Toast.makeText(MPToMCoin.this, getString(R.string.MP_cannot_less_10),
					Toast.LENGTH_SHORT).show();
		} else {
			if (len_epin < 1) {
				transferValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.exchange_password_layout).startAnimation(
						shake);
				Toast.makeText(MPToMCoin.this, getString(R.string.epin_can_not_leave_blank),
						Toast.LENGTH_SHORT).show();
			}
		}

		// The number is parsed only when every check above passed. For example, "-5" contains no
		// '.', so it parses to -5 and is then rejected by the check below.
		if (transferValidated) {

			mp = Integer.parseInt(mp_str);

			if (mp < 1) {
				transferValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.exchange_mp_layout).startAnimation(shake);
				Toast.makeText(MPToMCoin.this, getString(R.string.MP_cannot_less_1),
						Toast.LENGTH_SHORT).show();
			}

		}

		return transferValidated;

	}

	/**
	 * OK opens MenuActivity with currentTab 1 and transferSuccess set, then finishes this screen
	 * so Back cannot return to the completed form.
	 */
	public void initSuccessWindow() {
		exchange_success_popout = new AlertDialog.Builder(MPToMCoin.this);
		exchange_success_popout
				.setTitle(getString(R.string.exchange_success));
		exchange_success_popout.setCancelable(false);
		exchange_success_popout.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setClass(MPToMCoin.this, MenuActivity.class);
						i.putExtra("currentTab", 1);
						i.putExtra("transferSuccess", true);
						startActivity(i);
						finish();
					}
				});
	}

	/**
	 * Rebuilt for every error message; OK only closes the dialog, leaving the form filled in for
	 * another try.
	 */
	public void initFailWindow(String error_msg) {
		exchange_Fail_popout = new AlertDialog.Builder(MPToMCoin.this);
		exchange_Fail_popout.setTitle(getString(R.string.exchange_fail));
		exchange_Fail_popout.setMessage(error_msg);
		exchange_Fail_popout.setCancelable(false);
		exchange_Fail_popout.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
}
