/*
 * Shows a splash layout, sends an "App opening" analytics hit, and after SPLASH_TIME_OUT
 * milliseconds routes by preferences. "is_wizzard_enabled" (default true) leads to
 * ValidationActivity. Otherwise "is_not_configured" (default true) leads to
 * ServerConfigurationActivity with "no_back" set, and when it is false WebViewActivity opens.
 * Every route finishes the splash, so Back from the next screen does not return to it.
 */
package com.PelviRen.FormsUniversal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

public class SplashScreen extends Activity {

	/**
	 * 2000 ms, which is the delay before routing.
	 */
	private static int SPLASH_TIME_OUT = 2000;
	final String PREFS_NAME = "MyPrefsFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		Tracker tracker = GoogleAnalytics.getInstance(this).getTracker("@analytics/ga_trackingId");
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "App opening");
		hitParameters.put("&cd", "Splash Screen");
		tracker.send(hitParameters);

		new Handler().postDelayed(new Runnable() {


			@Override
			public void run() {
				// Back during the splash has closed it: no screen follows.
				if (isFinishing())
					return;

				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				Boolean fromWizzard = settings.getBoolean("is_wizzard_enabled", true);
				boolean no_url_configured = false;

				if (fromWizzard) {

					Intent i = new Intent(SplashScreen.this, ValidationActivity.class);
					startActivity(i);
					finish();

				} else {

					no_url_configured = settings.getBoolean("is_not_configured", true);

					if (no_url_configured) {
						Intent i = new Intent(SplashScreen.this, ServerConfigurationActivity.class);

						// Written before startActivity so ServerConfigurationActivity reads true
						// in onCreate and hides its Back button.
						settings.edit().putBoolean("no_back", true).commit();

						startActivity(i);

						finish();

					} else {

						Intent i = new Intent(SplashScreen.this, WebViewActivity.class);
						startActivity(i);

						finish();
					}
				}
				
			}

		}, SPLASH_TIME_OUT);
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
