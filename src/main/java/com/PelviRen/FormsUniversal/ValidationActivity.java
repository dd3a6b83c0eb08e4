/*
 * Shows two buttons. One turns off the wizard flag in preferences, moves on to server
 * configuration and closes this screen; the other opens the forms view in demo mode.
 */
package com.PelviRen.FormsUniversal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * First-run choice: the user's own server, which ends the wizard, or the demo.
 */
public class ValidationActivity extends Activity {

	final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validation);

		findViewById(R.id.buttonOwnServer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
						.putBoolean("is_wizzard_enabled", false).commit();
				startActivity(new Intent(ValidationActivity.this, ServerConfigurationActivity.class));
				// finish removes this screen, so Back from server configuration does not return to
				// the choice.
				finish();
			}
		});

		findViewById(R.id.buttonDemo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no finish here, so leaving the demo returns to this choice.
				Intent i = new Intent(ValidationActivity.this, WebViewActivity.class);
				i.putExtra("destination", "toDemo");
				startActivity(i);
			}
		});
	}

	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so EasyTracker sees when the screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
