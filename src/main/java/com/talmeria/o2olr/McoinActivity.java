/*
 * Tab screen whose two buttons are each wired by open to start a fixed screen.
 */
package com.talmeria.o2olr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The trx tab: opens the O2OLR transfer and the MP-to-MCoin exchange screens.
 */
public class McoinActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mcoin);
		open(R.id.btn_transfer, TransferActivity.class);
		open(R.id.btn_exchange, MPToMCoin.class);
	}

	/**
	 * Both buttons share this helper; screen is final so the anonymous listener can capture it.
	 */
	private void open(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(McoinActivity.this, screen));
			}
		});
	}
}
