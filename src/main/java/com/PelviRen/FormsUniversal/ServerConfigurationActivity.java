/*
 * Lets the user type a server URL, test it, and save it to the "MyPrefsFile" preferences before
 * WebViewActivity opens. The "from_webview" flag read in onCreate decides how Back and GO behave,
 * and it is cleared at once, so it affects a single visit only. Test Connection runs
 * DownloadWebpageTask off the UI thread. GO is enabled only when the page it downloads contains
 * the expected marker and the field still holds the text that was tested. Any edit disables GO
 * again, so GO can only save text that has just passed a test.
 */
package com.PelviRen.FormsUniversal;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class ServerConfigurationActivity extends Activity {

	protected PendragonUniversalApplication app;
	ActionBar actionBar;
	URLConnection connection;
	SharedPreferences settings;
	final String PREFS_NAME = "MyPrefsFile";
	Button buttonGO = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_configuration);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		app = (PendragonUniversalApplication) getApplication();
		actionBar = getActionBar();

		Boolean fromWebView = false;

		final EditText edit = (EditText) findViewById(R.id.serverAddress);
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edit.setHint("");
				}
			}
		});

		buttonGO = (Button) findViewById(R.id.buttonURL);
		Button buttonBack = (Button) findViewById(R.id.ButtonBack);

		Button buttonTestConnection = (Button) findViewById(R.id.buttonTestConnection);

		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A true flag means the stored URL is shown for editing, Back only closes this screen, and
		// GO also sets RESULT_OK.
		fromWebView = settings.getBoolean("from_webview", false);
		if (fromWebView) {
			String URL = settings.getString("URLVALUE", "none");
			((EditText) findViewById(R.id.serverAddress)).setText(URL);
			// Clearing the flag here means the next launch takes the other path unless something
			// sets the flag again.
			settings.edit().putBoolean("from_webview", false).commit();
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		} else {
			settings.edit().putBoolean("from_webview", false).commit();
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On this path Back opens ValidationActivity instead of returning to an
					// earlier screen.
					Intent i = new Intent(ServerConfigurationActivity.this, ValidationActivity.class);
					startActivity(i);
					finish();
				}
			});
		}

		// SplashScreen sets "no_back" to true before it opens this screen when no URL is
		// configured, which hides Back.
		Boolean backButtonDisabled = settings.getBoolean("no_back", false);
		if (backButtonDisabled) {
			buttonBack.setVisibility(View.GONE);
		} else {
			buttonBack.setVisibility(View.VISIBLE);
		}

		// Any text change disables GO, so an edited URL must pass the test again before it can be
		// saved.
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				buttonGO.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});

		if (fromWebView) {
			buttonGO.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					// Saves the text as typed. Clearing "is_not_configured" lets SplashScreen go
					// straight to WebViewActivity on later launches when the wizard flag is off.
					// This screen is not finished here.
					settings.edit().putString("URLVALUE", edit.getText().toString()).commit();

					settings.edit().putBoolean("is_not_configured", false).commit();

					settings.edit().putBoolean("from_webview", false).commit();

					Intent i = new Intent(ServerConfigurationActivity.this, WebViewActivity.class);
					startActivity(i);
					setResult(RESULT_OK, null);
				}
			});
		} else {
			buttonGO.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					settings.edit().putString("URLVALUE", edit.getText().toString()).commit();

					settings.edit().putBoolean("is_not_configured", false).commit();

					settings.edit().putBoolean("from_webview", false).commit();

					Intent i = new Intent(ServerConfigurationActivity.this, WebViewActivity.class);
					startActivity(i);
				}
			});
		}

		buttonTestConnection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String stringUrl = edit.getText().toString();

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// The test runs only on a connected active network. Otherwise a toast is shown and
				// GO keeps its current state.
				if (networkInfo != null && networkInfo.isConnected()) {
					new DownloadWebpageTask().execute(stringUrl);
				} else {
					Toast.makeText(ServerConfigurationActivity.this, "No network connection available.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Fetches the start of the page at the given URL in the background, then enables or disables
	 * GO on the UI thread.
	 */
	private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
		private String testedUrl;

		@Override
		protected String doInBackground(String... urls) {
			// Kept so onPostExecute can compare it with the field's current text.
			testedUrl = urls[0];
			try {
				return downloadUrl(urls[0]);
			} catch (IOException | ClassCastException e) {
				return "Unable to connect. URL may be invalid.";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The address was edited during the test: GO stays off until the new text is tested.
			if (!testedUrl.equals(((EditText) findViewById(R.id.serverAddress)).getText().toString()))
				return;
			// The marker counts only if it appears within the first 500 characters, because readIt
			// reads no more than that.
			if (result.contains("pfmanage.css")) {
				buttonGO.setEnabled(true);
				Toast.makeText(ServerConfigurationActivity.this, "Correctly connected", Toast.LENGTH_SHORT).show();
			} else {
				buttonGO.setEnabled(false);
				Toast.makeText(ServerConfigurationActivity.this, "That URL does not point to a Pendragon Server",
						Toast.LENGTH_SHORT).show();
			}
		}

		private String downloadUrl(String myurl) throws IOException {
			InputStream is = null;
			int len = 500;
			URL url = new URL(myurl);

			String contentAsString = "";

			if (myurl.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				try {
					is = new BufferedInputStream(conn.getInputStream());
					contentAsString = readIt(is, len);

				} catch (Exception e) {
					// In this branch any read failure returns an empty string, so the test fails
					// quietly. In the plain branch an IOException reaches doInBackground instead.
					return "";
				} finally {
					conn.disconnect();
				}
			} else {

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				try {
					is = new BufferedInputStream(conn.getInputStream());
					contentAsString = readIt(is, len);

				} finally {
					conn.disconnect();
				}
			}

			return contentAsString;
		}

		public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
			Reader reader = new InputStreamReader(stream, "UTF-8");
			char[] buffer = new char[len];
			int total = 0, read;
			// A read may return fewer characters than asked for, so the loop keeps going until len
			// are read or the stream ends. For a 120-character page, one read returns 120 and the
			// next returns -1, leaving total at 120.
			while (total < len && (read = reader.read(buffer, total, len - total)) != -1)
				total += read;
			return new String(buffer);
		}
	}

	public void onStart() {
		super.onStart();
		// These calls mark the span while the screen is visible for EasyTracker analytics.
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
