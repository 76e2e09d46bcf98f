/*
 * Shows the splash layout, then after 1500 milliseconds starts BluetoothAppActivity.
 */
package com.att.connecttocell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenrira.connecttocell.R;

public class ImageSplash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_splash);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(ImageSplash.this, BluetoothAppActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so pressing Back does not
				// return to it.
				finish();
			}
		}, 1500);

	}

}
