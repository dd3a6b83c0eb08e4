/*
 * Hosts a web form application in a full-screen WebView and links it to device hardware. The page
 * reaches native code by requesting URLs that contain command words.
 * MyWebViewClient.shouldInterceptRequest catches these on the WebView's request thread and runs
 * camera, barcode, RFID, sensor, Bluetooth printer or Bluetooth measuring-device actions,
 * answering with an empty or data body. Other matching URLs are served from the offline cache held
 * by man. Results that arrive later (onActivityResult, scanner broadcasts, Bluetooth reader
 * threads) are pushed back into the page by loading javascript: URLs that call page functions. A
 * navigation drawer adds home, server, settings, support and about actions, and the Back key asks
 * for confirmation before finishing.
 */
package com.PelviRen.FormsUniversal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.PelviRen.FormsUniversal.CacheManager.Manifest;
import com.google.analytics.tracking.android.EasyTracker;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class WebViewActivity extends Activity {
	/**
	 * Application object cast from getApplication(); it is assigned only in onResume and onPause,
	 * so the command handlers that read printer buffers, sensor values and the Bluetooth address
	 * depend on onResume having run.
	 */
	protected PendragonUniversalApplication app;
	private ArrayAdapter<String> mAdapter;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private WebView webView;
	/**
	 * Offline cache created in onCreate; shouldInterceptRequest asks it haveFile/returnFile for
	 * each URL, and the cache* and fileDownloaded methods below forward cache status to the page.
	 */
	Manifest man;
	/**
	 * Path of the file the camera writes to, set just before the capture intent starts and read by
	 * onActivityResult to decode the photo.
	 */
	private static String mCurrentPhotoPath;
	/**
	 * JPEG bytes of the last photo, written in onActivityResult and returned as the response body
	 * by the request that is waiting for it.
	 */
	private static byte[] finaldata;
	SharedPreferences settings;
	/**
	 * SharedPreferences file holding the server address under URLVALUE and the from_webview flag.
	 */
	final String PREFS_NAME = "MyPrefsFile";
	private final String ACTION_RFID_SCAN = "eficid.intent.action.RFID_SCAN";
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request codes that onActivityResult uses to tell barcode scans, photos, RFID scans and the
	 * server-configuration screen apart; each must stay distinct.
	 */
	private final int SCANBARCODE = 0;
	private final int SCANRFID = 2;
	private final int TAKEPICTURE = 1;
	private final int HAVETOFINISH = 999;
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Handshake between threads: the intercepted camera request polls it once a second, and
	 * onActivityResult on the UI thread sets it when the camera returns. It is volatile so the
	 * polling thread sees the write, and the poller resets it to false afterwards.
	 */
	private static volatile boolean loopSleep = false;
	/**
	 * True only when a photo was decoded and compressed; the poller consumes and clears it, so a
	 * cancelled or failed capture yields an empty response.
	 */
	private static boolean imageTaken = false;
	/**
	 * JPEG quality from 0 to 100 passed to Bitmap.compress; each camera request replaces it with
	 * its quality= value.
	 */
	private static int picQuality = 50;
	/**
	 * Running count of '>' prompt characters read from the measuring device; connectKestrelDevice
	 * resets it, and a snapshot is parsed when it reaches exactly 3.
	 */
	public int signCount;
	/**
	 * Accumulates all text read from the measuring device since connectKestrelDevice last reset it
	 * to empty.
	 */
	public String streamBuffer;
	/**
	 * Reader thread for the open measuring-device socket; a running one is cancelled before each
	 * new connection.
	 */
	public ConnectedThread writeOrRead;
	public ConnectThread threadConnectToPaired;
	/**
	 * Bonded device whose address matched the requested MAC, or null when none matched.
	 */
	public BluetoothDevice Kestrel;
	private Context _context;

	/**
	 * Configures the WebView before any page loads. It extends the user agent, enables cookies,
	 * DOM storage, the database, app cache, file access, geolocation and JavaScript, and installs
	 * the command-intercepting client. It then loads the start page and builds the drawer.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		webView = (WebView) findViewById(R.id.webView1);

		mDrawerList = (ListView) findViewById(R.id.navList);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		WebSettings webSettings = webView.getSettings();
		// Appends a marker to the stock user agent string, keeping the platform part intact.
		webSettings.setUserAgentString(webSettings.getUserAgentString()
				+ " Pendragon/7.2");
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Creates the cookie sync singleton and lets the WebView store cookies, so server sessions
		// persist across page loads.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Doubles the quota when the estimate already fits, otherwise grants exactly the
				// estimate: current 5 MB with an estimate of 3 MB gives 10 MB, while an estimate
				// of 8 MB gives 8 MB.
				long newQuota = currentQuota;
				if (estimatedSize <= currentQuota)
					newQuota = currentQuota * 2;
				else
					newQuota = estimatedSize;

				quotaUpdater.updateQuota(newQuota);
			}

			// Quota
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the space requested, so needing 2 MB sets a 4 MB limit.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				 // Allows location for every origin without retaining the decision (third argument
				 // false), so the choice is not stored.
				 callback.invoke(origin, true, false);
			}
		});
		webSettings.setDomStorageEnabled(true);

		// Database Storage API is enabled below
		webSettings.setDatabaseEnabled(true);
		// Places the database directory beside the files directory: a files path ending in
		// /pkg/files becomes /pkg/databases.
		String parentPath = getApplicationContext().getFilesDir().getPath();
		parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"))
				+ "/databases";
		webSettings.setDatabasePath(parentPath);
		webSettings.setJavaScriptEnabled(true);
		// Application Cache API is enabled below
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCachePath(appCachePath);
		webSettings.setAppCacheEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// LOAD_NO_CACHE makes the WebView skip its own HTTP cache; offline content comes from man
		// through shouldInterceptRequest instead.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// The destination extra picks the start page: when absent the stored server is loaded,
		// toDemo loads the demo address from resources, and any other value loads nothing.
		String toDest = getIntent().getStringExtra("destination");
		if (toDest == null) {

			// The start action is appended with one separating slash, so a stored value ending in
			// /app or in /app/ both lead to /app/data.php?action=start.
			String URL = settings.getString("URLVALUE", "none");
			if (URL != "none") {
				if (URL.endsWith("/"))
					URL = URL + "data.php?action=start";
				else
					URL = URL + "/data.php?action=start";

				webView.loadUrl(URL);
			}
		} else if (toDest.compareTo("toDemo") == 0) {

			String url = getResources().getString(R.string.text_WebViewToDemo);
			webView.loadUrl(url);

		}

		man = new Manifest(this, this);

		addDrawerItems();
		setupDrawer();
	}

	/**
	 * Fills the drawer list. The click handler maps positions 0 to 4 onto the five labels in array
	 * order, so reordering the array requires reordering the switch cases. Each action closes the
	 * drawer afterwards.
	 */
	private void addDrawerItems() {
		String[] drawerItems = { " Home", " Server Location",
				" Settings", " Support",
				" About" };
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, drawerItems);
		mDrawerList.setAdapter(mAdapter);

		mDrawerList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:
							goToHome();
							mDrawerLayout.closeDrawers();
							break;
						case 1:
							openChange_URL();
							mDrawerLayout.closeDrawers();
							break;
						case 2:
							Settings();
							mDrawerLayout.closeDrawers();
							break;
						case 3:
							Support();
							mDrawerLayout.closeDrawers();
							break;
						case 4:
							openAbout();
							mDrawerLayout.closeDrawers();
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Prints the current page through the system print service. It is triggered from
	 * shouldInterceptRequest, which WebView calls off the main thread, so the print job is posted
	 * to the UI thread.
	 */
	private void print() {
		// Get a print manager instance
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PrintManager printManager = (PrintManager) WebViewActivity.this
						.getSystemService(Context.PRINT_SERVICE);

				// Get a print adapter instance
				// Create a print job with name and adapter instance

				PrintDocumentAdapter printAdapter = webView
						.createPrintDocumentAdapter();
				String jobName = getString(R.string.app_name) + " Document";
				printManager.print(jobName, printAdapter,
						new PrintAttributes.Builder().build());

			}
		});
	}

	/**
	 * Links the drawer to a toggle that rebuilds the options menu whenever the drawer fully opens
	 * or closes; onPostCreate and onConfigurationChanged keep the toggle's indicator in step.
	 */
	private void setupDrawer() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}
		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home item is consumed here, so the drawer toggle never receives it.
		if (item.getItemId() == R.id.home) {
			return true;
		}

		// Handle action buttons
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN of two keys is intercepted: an unknown key code starts the barcode scan
		// intent under SCANBARCODE, and Back opens the exit confirmation. Every other event,
		// including the key-up events of those two keys, goes to the default dispatch.
		boolean isHandled = true;

		if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent(
					"com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, SCANBARCODE);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			onBackPressed(this);
		} else {
			isHandled = super.dispatchKeyEvent(event);
		}
		return isHandled;
	}

	/**
	 * Confirmation dialog that finishes the given activity only on Proceed. Because cancelable is
	 * false, touching outside or pressing Back does not dismiss it. This overload takes an
	 * activity and is separate from the framework's no-argument onBackPressed.
	 */
	public void onBackPressed(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setTitle("Exiting Pendragon Universal");
		builder.setMessage("If you proceed, you will lose any unsaved data")
				.setPositiveButton("Proceed",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
							}
						});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create();
		AlertDialog dialog = builder.show();
		// Looks up the platform's title divider by resource name; some themes have none, hence the
		// null check before tinting it.
		int dividerId = getResources().getIdentifier("titleDivider", "id",
				"android");
		View divider = dialog.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(Color.parseColor("#60bb46"));
		}
	}

	// Escapes a value so it can be placed inside a single-quoted JavaScript string
	private static String escapeForJs(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again. For example, it's becomes it\'s and a\b becomes a\\b. Null passes
		// through and is then concatenated as the text null.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Decodes the captured file and re-encodes it as JPEG at picQuality. loopSleep is set
		// whatever the result code, which releases the request thread waiting in
		// shouldInterceptRequest. On cancel, imageTaken keeps its cleared value, so the page gets
		// an empty body.
		if (requestCode == TAKEPICTURE) {
			if (resultCode == RESULT_OK) {
				try {
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath,
							bmOptions);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, picQuality,
							stream);
					byte[] image = stream.toByteArray();
					finaldata = image;
					imageTaken = true;
				} catch (Exception ex) {
					imageTaken = false;
					Toast.makeText(this, "Error: " + ex.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
			loopSleep = true;
		}
		if (requestCode == SCANBARCODE) {
			// RESULT_CANCELED and the code -1000 both count as no scan; any other result code is
			// read as a scan.
			if (resultCode == RESULT_CANCELED || resultCode == -1000) {
				Toast.makeText(this, "Nothing captured", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Every extra is logged before the barcode_data value is escaped for the
				// single-quoted argument and passed to putScanData.
				Bundle extras = result.getExtras();
				if (extras != null) {
					Set<String> keys = extras.keySet();
					Iterator<String> iterator = keys.iterator();
					Log.e("SCANNED", "Dumping Intent start");
					while (iterator.hasNext()) {
						String key = iterator.next();
						Log.e("SCANNED", "[" + key + "=" + extras.get(key)
								+ "]");
					}
					Log.e("SCANNED", "Dumping Intent end");
				}
				String capturedQrValue = result.getStringExtra("barcode_data");
				Toast.makeText(this, "Scan Result:" + capturedQrValue,
						Toast.LENGTH_SHORT).show();
				webView.loadUrl("javascript:putScanData('" + escapeForJs(capturedQrValue)
						+ "')");
			}
		}
		// An OK result from the server configuration screen finishes this activity.
		if (requestCode == HAVETOFINISH) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}

		if (requestCode == SCANRFID) {
			if (resultCode == RESULT_OK) {
				// Only the last element of the RESULT list goes to the page; for example, [A, B,
				// C] sends C.
				ArrayList<String> listscan = result
						.getStringArrayListExtra("RESULT");
				if (listscan != null && listscan.size() != 0) {
					String res = listscan.get(listscan.size() - 1);
					Toast.makeText(getApplicationContext(), res,
							Toast.LENGTH_SHORT).show();
					webView.loadUrl("javascript:putRFIDScanData('" + escapeForJs(res) + "')");
				} else {
					Toast.makeText(getApplicationContext(), "No data",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(getApplicationContext(), "Result is not OK",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Appends one printer command line to the shared buffer and advances app.heightSum, the
	 * vertical position of the next line. offsetx is either a justification word (CENTER, RIGHT or
	 * LEFT), which becomes a prefix line with x set to 0, or a number used as the x position after
	 * a LEFT line. Example: text Hello%20World, offsetx CENTER, font 4, size 0 and heightSum 0
	 * give CENTER followed by TEXT 4 0 0 0 Hello World, and heightSum becomes 47.
	 */
	private void addLineToBufferZebraPrinter(String text, String offsetx) {
		String temp = "";
		String offsetxfinal = offsetx;
		if (offsetx.contentEquals("CENTER") || offsetx.contentEquals("RIGHT")
				|| offsetx.contentEquals("LEFT")) {
			offsetxfinal = "0";
		} else
			temp = "LEFT\n";
		int height;
		if (text.contains("?barcode39=")) {
			// 11 is the length of ?barcode39=, so everything after the marker is the barcode data;
			// barcode lines always advance by 100.
			String value = text.substring(
					text.indexOf("?barcode39=") + 11, text.length());
			height = 100;
			temp = temp + "BARCODE 39 1 1 " + height + " " + offsetxfinal + " "
					+ app.heightSum + " " + value;
		} else {
			// Font and size are the strings stored by the SETFONT and SETSIZE commands, and
			// parseInt throws NumberFormatException if either is not an integer. Only %20 is
			// turned back into a space; other percent escapes pass through unchanged.
			String font = app.getZEBRABLUETOOTHPRINTER_FONT();
			String size = app.getZEBRABLUETOOTHPRINTER_SIZE();
			String textfin = text.replace("%20", " ");
			height = getHeightFromFontAndSize(Integer.parseInt(font),
					Integer.parseInt(size));
			temp = temp + "TEXT " + font + " " + size + " " + offsetxfinal
					+ " " + app.heightSum + " " + textfin;
		}

		if (offsetx.contentEquals("CENTER"))
			temp = "CENTER\n" + temp;
		if (offsetx.contentEquals("RIGHT"))
			temp = "RIGHT\n" + temp;
		if (offsetx.contentEquals("LEFT"))
			temp = "LEFT\n" + temp;

		// The height is added after the line is built, so each line sits at the sum of all earlier
		// heights.
		app.heightSum = app.heightSum + height;
		app.setZEBRABLUETOOTHPRINTER_BUFFERLINE(temp);
	}

	/**
	 * Maps a font number and size to the line height added to heightSum. Fonts 1 and 6 ignore
	 * size, and fonts 2 and 7 only distinguish size 0 from any other size. Any pair not listed,
	 * such as font 3 or font 0 with size 7, yields 0, which leaves the next line at the same
	 * position. Example: font 5 with size 3 gives 92.
	 */
	private int getHeightFromFontAndSize(int font, int size) {
		int Height = 0;
		switch (font) {
		case 0:
			switch (size) {
			case 0:
				Height = 9;
				break;
			case 1:
				Height = 9;
				break;
			case 2:
				Height = 18;
				break;
			case 3:
				Height = 18;
				break;
			case 4:
				Height = 18;
				break;
			case 5:
				Height = 36;
				break;
			case 6:
				Height = 36;
				break;
			}
			break;
		case 1:
			Height = 48;
			break;
		case 2:
			if (size == 0)
				Height = 12;
			else
				Height = 24;
			break;
		case 4:
			switch (size) {
			case 0:
				Height = 47;
				break;
			case 1:
				Height = 94;
				break;
			case 2:
				Height = 45;
				break;
			case 3:
				Height = 90;
				break;
			case 4:
				Height = 180;
				break;
			case 5:
				Height = 270;
				break;
			case 6:
				Height = 360;
				break;
			case 7:
				Height = 450;
				break;
			}
			break;
		case 5:
			switch (size) {
			case 0:
				Height = 24;
				break;
			case 1:
				Height = 48;
				break;
			case 2:
				Height = 46;
				break;
			case 3:
				Height = 92;
				break;
			}
			break;
		case 6:
			Height = 27;
			break;
		case 7:
			if (size == 0)
				Height = 24;
			else
				Height = 48;
			break;
		}
		return Height;
	}

	/**
	 * Wraps the buffered lines in a header carrying the total heightSum and ends them with FORM
	 * and PRINT. The text goes to a background Bluetooth send, and the buffer and height are
	 * cleared immediately without waiting for it. Example: two lines of height 47 give a header
	 * height of 94.
	 */
	private void printBufferZebraPrinter() {
		String temp = "! 0 200 200 " + app.heightSum + " 1\n"
				+ app.getZEBRABLUETOOTHPRINTER_BUFFERLINE() + "FORM\nPRINT\n";
		sendZplOverBluetooth(app.ZebraPrinterMAC, temp);
		app.resetZEBRABLUETOOTHPRINTER_BUFFERLINE();
		app.heightSum = 0;
	}

	/**
	 * Base client that cancels every load with a certificate error instead of proceeding;
	 * MyWebViewClient inherits this behaviour.
	 */
	private class SSLRejectingWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel(); // Reject pages with invalid SSL certificates
		}
	}

	private WebResourceResponse getCssWebResourceResponseFromString(
			String data) {
		// getBytes uses the platform default charset, which on Android is UTF-8, matching the
		// encoding the response declares.
		InputStream is = new ByteArrayInputStream(data.getBytes());

		return getUtf8EncodedCssWebResourceResponse(is);
	}

	private WebResourceResponse getUtf8EncodedCssWebResourceResponse(
			InputStream data) {
		return new WebResourceResponse("text/css", "UTF-8", data);
	}

	/**
	 * Status code 1 is sent here and by cacheAlreadyUpdated, 3 is sent for each downloaded file
	 * with its URL, and 2 for errors. Messages are escaped so quotes in them cannot end the
	 * JavaScript string.
	 */
	public void cacheDownloadEnded() {
		System.out.println("cache Download Ended");
		webView.loadUrl("javascript:wrapperCacheUpdateStatus(1, 'All files downloaded into the wrapper')");
	}

	public void fileDownloaded(String url) {
		webView.loadUrl("javascript:wrapperCacheUpdateStatus(3, '" + escapeForJs(url)
				+ "')");
	}

	public void cacheAlreadyUpdated(String msg) {
		webView.loadUrl("javascript:wrapperCacheUpdateStatus(1, '" + escapeForJs(msg) + "')");
	}

	public void cacheError(String msg) {
		webView.loadUrl("javascript:wrapperCacheUpdateStatus(2, '" + escapeForJs(msg) + "')");
	}

	/**
	 * Empty body for command URLs, so the page's request completes with no content. UTF-8 is
	 * required on every Java platform, so the catch is not reached in practice.
	 */
	public InputStream endEmptyAJAX() {
		String noImage = "";
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(noImage.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * Runs on the UI thread after being posted from shouldInterceptRequest. If the RFID scanner
	 * package is installed, it sends that package's scan action for a result under SCANRFID;
	 * otherwise it opens the store listing for the package. Any failure, such as no activity
	 * handling the action, is shown as a toast.
	 */
	public void SCANMINIMERFID() {
		try {
			if (isPackageInstalled(
					"com.eficid.rfidscanner.rfidmesnap",
					this)) {
				Intent i = new Intent();
				i.setAction(ACTION_RFID_SCAN);
				startActivityForResult(i, SCANRFID);
			} else {

				Toast.makeText(getApplicationContext(), "Install this app",
						Toast.LENGTH_SHORT).show();
				Uri uri = Uri
						.parse("market://details?id=com.eficid.rfidscanner.rfidmesnap");
				Intent myAppAppLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myAppAppLinkIntent);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called directly on the WebView's request thread. Any exception while reading the connection
	 * flag, for example when no drone object exists yet, counts as not connected and nothing
	 * happens. When connected, it starts a measurement, blocks the request thread for one second,
	 * then posts three addMeasuredObject calls with the application's current temperature,
	 * pressure and gas values.
	 */
	public void SENSORDRONE() {
		Boolean alreadyConnected = false;
		try {
			alreadyConnected = app.myDrone.isConnected;
		} catch (Exception e) {
		}

		if (alreadyConnected) {
			app.measureSensorDrone(this);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:addMeasuredObject('temperature,F,"
							+ app.temperature + "')");
					webView.loadUrl("javascript:addMeasuredObject('pressure,Pa,"
							+ app.pressure + "')");
					webView.loadUrl("javascript:addMeasuredObject('precisionGas,pg,"
							+ app.precisionGas + "')");
				}
			});
		}

	}

	/**
	 * Probes the package manager; a NameNotFoundException means the package is absent.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void goToHome() {
		// An empty or missing URLVALUE leaves the current page unchanged.
		String URL = settings.getString("URLVALUE", "");
		if (!Objects.equals(URL, "")) {
			URL = URL + "/data.php?action=start";
			webView.loadUrl(URL);
		}
	}

	private void Settings() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	/**
	 * Stores from_webview as true, committed synchronously, before opening the server
	 * configuration screen. Its result comes back under HAVETOFINISH, and an OK result finishes
	 * this activity.
	 */
	private void openChange_URL() {
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putBoolean("from_webview", true).commit();
		Intent i = new Intent(this, ServerConfigurationActivity.class);
		startActivityForResult(i, HAVETOFINISH);
	}

	private void openAbout() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false)
				.setView(getLayoutInflater().inflate(R.layout.about, null))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alert.create();
		alert.show();
	}

	private void Support() {
		// Loads the support address from string resources into the same WebView, replacing the
		// current page.
		String url = getResources().getString(R.string.text_WebViewToSupport);
		webView.loadUrl(url);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired across onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Undoes onResume only when the scanner flag is set: it unregisters the receiver and
		// lowers the application's view count. Registration and unregistration are decided by the
		// same flag.
		super.onPause();
		app = (PendragonUniversalApplication) this.getApplication();
		if (app.belvoMexBluetooth != false) {
			unregisterReceiver(_newItemsReceiver);
			PendragonUniversalApplication
					.getApplicationInstance().decreaseViewCount();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		app = (PendragonUniversalApplication) this.getApplication();
		// With the scanner flag set, registers one receiver with one filter for each of six
		// scanner notifications and raises the application's view count; onPause reverses both.
		if (app.belvoMexBluetooth != false) {
			_context = this.getApplicationContext();
			IntentFilter filter_didInitScanPi = new IntentFilter(
					PendragonUniversalApplication.NOTIFY_SCANPI_INITIALIZED);
			registerReceiver(_newItemsReceiver, filter_didInitScanPi);

			IntentFilter filter_didArriveScanner = new IntentFilter(
					PendragonUniversalApplication.NOTIFY_SCANNER_ARRIVAL);
			registerReceiver(_newItemsReceiver, filter_didArriveScanner);

			IntentFilter filter_didRemoveScanner = new IntentFilter(
					PendragonUniversalApplication.NOTIFY_SCANNER_REMOVAL);
			registerReceiver(_newItemsReceiver, filter_didRemoveScanner);

			IntentFilter filter_decodeData = new IntentFilter(
					PendragonUniversalApplication.NOTIFY_DECODED_DATA);
			registerReceiver(_newItemsReceiver, filter_decodeData);

			IntentFilter filter_error = new IntentFilter(
					PendragonUniversalApplication.NOTIFY_ERROR_MESSAGE);
			registerReceiver(_newItemsReceiver, filter_error);

			IntentFilter filter_close = new IntentFilter(
					PendragonUniversalApplication.NOTIFY_CLOSE_ACTIVITY);
			registerReceiver(_newItemsReceiver, filter_close);

			PendragonUniversalApplication.getApplicationInstance()
					.increaseViewCount();
		}
	}

	/**
	 * Handles scanner notifications: status and error texts become toasts, and decoded data goes
	 * to the page. Actions with no matching branch are ignored.
	 */
	private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					PendragonUniversalApplication.NOTIFY_SCANPI_INITIALIZED)) {
				Toast.makeText(context, "Waiting for scanner...",
						Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equalsIgnoreCase(
					PendragonUniversalApplication.NOTIFY_SCANNER_ARRIVAL)) {
				String s = intent
						.getStringExtra(PendragonUniversalApplication.EXTRA_DEVICENAME);
				Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equalsIgnoreCase(
					PendragonUniversalApplication.NOTIFY_SCANNER_REMOVAL)) {
				Toast.makeText(context, "Waiting for scanner...",
						Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equalsIgnoreCase(
					PendragonUniversalApplication.NOTIFY_DECODED_DATA)) {
				char[] decodeData = intent
						.getCharArrayExtra(PendragonUniversalApplication.EXTRA_DECODEDDATA);
				String buildData = new String(decodeData);
				// Strips every CR, LF and tab before escaping, so 12345 followed by CR LF reaches
				// putScanData as 12345.
				buildData = buildData.replaceAll("(\\r|\\n|\\t)", "");
				webView.loadUrl("javascript:putScanData('" + escapeForJs(buildData) + "')");
			} else if (intent.getAction().equalsIgnoreCase(
					PendragonUniversalApplication.NOTIFY_ERROR_MESSAGE)) {
				String s = intent
						.getStringExtra(PendragonUniversalApplication.EXTRA_ERROR_MESSAGE);
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Opens the connection, reads the printer status and always closes it again in finally.
	 * Returns true only when the status reports ready to print. Paused, head open, paper out or
	 * any other state only logs a reason, and connection or language errors also return false.
	 */
	private Boolean isPrinterReady(Connection thePrinterConn) {
		Boolean isOK = false;
		try {
			// Open the connection - physical connection is established here.
			thePrinterConn.open();

			ZebraPrinter printer = ZebraPrinterFactory.getInstance(thePrinterConn);
			PrinterStatus printerStatus = printer.getCurrentStatus();

			if (printerStatus.isReadyToPrint) {
				isOK = true;
				System.out.print("Printer correctly set.");
			} else if (printerStatus.isPaused) {
				System.out
						.print("Cannot Print because the printer is paused.");
			} else if (printerStatus.isHeadOpen) {
				System.out
						.print("Cannot Print because the printer media door is open.");
			} else if (printerStatus.isPaperOut) {
				System.out.print("Cannot Print because the paper is out.");
			} else {
				System.out.print("Cannot Print.");
			}

		} catch (ConnectionException e) {
			// Handle communications error here.
			e.printStackTrace();
		} catch (ZebraPrinterLanguageUnknownException e) {
			e.printStackTrace();
		} finally {
			try {
				thePrinterConn.close();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		return isOK;
	}

	@SuppressLint("UseSparseArrays")
	private void sendZplOverBluetooth(final String theBtMacAddress,
			final String zpltext) {
		// Runs on a new thread so Bluetooth I/O stays off the caller. After the status check, the
		// connection is opened again and the text is sent behind a line that stores it on the
		// printer as the format TEST.FMT; printStoredFormat with no variables then prints that
		// format. Errors are only logged, so the page gets no failure signal.
		new Thread(new Runnable() {
			public void run() {
				try {
					Connection thePrinterConn = new BluetoothConnectionInsecure(
							theBtMacAddress);

					// Verify the printer status first
					if (isPrinterReady(thePrinterConn)) {
						// Looper.prepare may run only once per thread, which holds because each
						// send creates a new thread; the Looper is quit after the connection
						// closes.
						Looper.prepare();
						// Open the connection - physical connection is
						// established here.
						thePrinterConn.open();

						ZebraPrinter printer = ZebraPrinterFactory.getInstance(thePrinterConn);
						String templateName = "TEST.FMT";
						Map<Integer, String> variables = new HashMap<>();

						String cpclData = "! DF " + templateName + "\n" +
								zpltext;
						// Send the data to the printer as a byte array.
						byte[] CPCLFORM = cpclData.getBytes();
						thePrinterConn.write(CPCLFORM);

						// Send the stored label
						printer.printStoredFormat(templateName, variables);

						// Make sure the data got to the printer before
						// closing the connection
						Thread.sleep(500);

						// Finally close the connection
						thePrinterConn.close();

						Looper.myLooper().quit();
					}

				} catch (Exception e) {
					// Handle communications error here.
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Sends one addMeasuredObject call per item with the flag 9 on the last item and 0 on the
	 * others, so three items give the flags 0, 0 and 9. A null or empty list sends nothing.
	 */
	public void sendKestrelDataToWebView() {
		if (app.list != null) {
			for (int i = 0; i < app.list.size(); i++) {
				if (i == app.list.size() - 1) {
					// end flag send
					webView.loadUrl("javascript:addMeasuredObject('"
							+ escapeForJs(app.list.get(i).Name) + "','" + escapeForJs(app.list.get(i).Unit)
							+ "','" + escapeForJs(app.list.get(i).Value) + "','9')");
				} else {
					webView.loadUrl("javascript:addMeasuredObject('"
							+ escapeForJs(app.list.get(i).Name) + "','" + escapeForJs(app.list.get(i).Unit)
							+ "','" + escapeForJs(app.list.get(i).Value) + "','0')");
				}
			}
		}
	}

	public void getKestrelDeviceData() {
		connectKestrelDevice(app.getKestrelMacAddress());
	}

	/**
	 * Runs on the WebView request thread, so its toasts are posted to the UI thread. With no
	 * adapter it returns silently, and a disabled adapter shows a toast. Otherwise it finds the
	 * bonded device, resets the prompt count and buffer for the new exchange, cancels a
	 * still-running connect thread, starts a new one and closes any previous reader thread.
	 */
	private void connectKestrelDevice(String macAddress) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Enable Bluetooth", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			getPairedDevices(macAddress);
			signCount = 0;
			streamBuffer = "";
			if (threadConnectToPaired != null
					&& threadConnectToPaired.isAlive())
				threadConnectToPaired.cancel();
			if (Kestrel != null) {
				threadConnectToPaired = new ConnectThread(Kestrel);
				threadConnectToPaired.start();
				if (writeOrRead != null && writeOrRead.isAlive())
					writeOrRead.cancel();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Device not found. Is it paired, discoverable and MAC correct?", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Kestrel ends as the bonded device whose address equals macAddress exactly, using
	 * case-sensitive String.equals, or null when none matches. With no bonded devices at all, it
	 * keeps its previous value.
	 */
	private void getPairedDevices(String macAddress) {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				if (device.getAddress().equals(macAddress)) {
					this.Kestrel = device;
					break;
				} else
					this.Kestrel = null;
			}
		}
	}

	/**
	 * Opens an RFCOMM socket on channel 1 through the hidden createRfcommSocket method, called by
	 * reflection; if reflection fails, the socket stays null.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;
			mmDevice = device;

			try {
				Method m = mmDevice.getClass().getMethod("createRfcommSocket",
						new Class[] { int.class });
				tmp = (BluetoothSocket) m.invoke(device, 1);
			} catch (Exception e) {
				Log.d("KestrelBT", "Exception: " + e);
			}
			mmSocket = tmp;
		}

		/**
		 * connect blocks until success or failure. Both paths go on to manageConnectedSocket;
		 * after a failure the socket is already closed, so the connected check there skips the
		 * snapshot request.
		 */
		public void run() {
			// Cancel discovery because it will slow down the connection
			mBluetoothAdapter.cancelDiscovery();

			try {
				// Connect the device through the socket. This will
				// block
				// until it succeeds or throws an exception
				Log.d("KestrelBT", "Trying to connect socket");
				mmSocket.connect();
				Log.d("KestrelBT", "Socket connected");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Socket connected, retrieving data from Kestrel device", Toast.LENGTH_SHORT)
								.show();
					}
				});

			} catch (IOException connectException) {
				// Unable to connect; close the socket
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"Socket connection closed: there was an error in the request. Try again", Toast.LENGTH_SHORT)
									.show();
						}
					});
					Log.d("KestrelBT", "Socket connection closed: "
							+ connectException);
					mmSocket.close();
				} catch (IOException closeException) {
				}
			}
			// Do work to manage the connection (in a separate thread)
			manageConnectedSocket(mmSocket);

		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			try {
				Log.d("KestrelBT", "Closing socket connection on request");
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Runs on the connect thread. It starts the reader first so a reply is not missed, waits one
	 * second, then sends S plus a carriage return to request a snapshot if the socket is still
	 * connected.
	 */
	public void manageConnectedSocket(BluetoothSocket mmSocket) {
		writeOrRead = new ConnectedThread(mmSocket);
		writeOrRead.start();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (writeOrRead.mmSocket.isConnected()) {
			writeOrRead.write("S\r".getBytes());
		}
	}

	/**
	 * Owns the streams of one socket. run reads until end of stream or an I/O error, which closing
	 * the socket through cancel triggers.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects
			// because member streams are final
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024]; // buffer store for
											// the stream
			int bytes; // bytes returned from read()
			String packet;
			// Keep listening to the InputStream until an exception occurs
			while (true) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					if (bytes == -1)
						break;
					// Construct a string out of the valid bytes in the
					// buffer
					packet = new String(buffer, 0, bytes);

					// Count the prompt signs in the packet to detect
					// the end of the Kestrel snapshot
					int count = 0;
					// Counts every > in this packet, so a packet containing two prompts adds 2 to
					// the running count.
					String temp = packet;
					int signIdx = temp.indexOf(">");
					while (signIdx != -1) {
						count++;
						temp = temp.substring(signIdx + 1);
						signIdx = temp.indexOf(">");
					}

					signCount += count;

					streamBuffer += packet;

					// Parsing happens only when the running count is exactly 3. Example buffer: ">
					// S\r\n> Temp,RH\r\nF,%\r\n70,40\r\n> ". The substring starts one character
					// past the echoed S, so it begins with "\r\n> ". With that marker at both
					// ends, removing it leaves three lines: names, units and values.
					if (signCount == 3) {
						signCount = 0;
						String finalStr = streamBuffer.substring(streamBuffer
								.indexOf("S\r\n> ") + 1,
								streamBuffer.length());
						if (finalStr.startsWith("\r\n> ")
								&& finalStr.endsWith("\r\n> ")) {
							finalStr = finalStr.replace("\r\n> ", "");
							String[] arrayVal = finalStr.split("\r\n");
							// Exactly three lines are needed. Units and values keep trailing empty
							// fields (limit -1) while names drop them. Items are built per name,
							// so Temp,RH with F,% and 70,40 gives (Temp, F, 70) and (RH, %, 40).
							if (arrayVal.length == 3) {
								String[] name = arrayVal[0].split(",");
								String[] unit = arrayVal[1].split(",", -1);
								String[] value = arrayVal[2].split(",", -1);
								ArrayList<MeasuredObject> listToReturn = new ArrayList<MeasuredObject>();
								for (int i = 0; i < name.length; i++) {
									listToReturn.add(new MeasuredObject(
											name[i], unit[i], value[i]));
								}
								getData(listToReturn);
							}
						}
					}
				} catch (IOException e) {
					break;
				}
			}
		}

		/**
		 * Write errors are swallowed; the reader thread then simply never sees a snapshot.
		 */
		public void write(byte[] bytes) {
			try {
				Log.d("KestrelBT", "Asking Kestrel device for snapshot of data");
				mmOutStream.write(bytes);
			} catch (IOException e) {
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Runs on the reader thread. It stores the list in the application and closes both sockets,
	 * which ends the reader's blocking read with an IOException. The page update is posted to the
	 * UI thread, where WebView calls must be made.
	 */
	public void getData(ArrayList<MeasuredObject> listOfItems) {
		Log.d("KestrelBT", "Data received");
		app.list = listOfItems;
		writeOrRead.cancel();
		threadConnectToPaired.cancel();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendKestrelDataToWebView();
			}
		});
	}

	/**
	 * One column of a snapshot: the name, unit and value strings, each escaped when sent to the
	 * page.
	 */
	class MeasuredObject {
		public String Name;
		public String Unit;
		public String Value;

		public MeasuredObject(String Name, String Unit, String Value) {
			super();
			this.Name = Name;
			this.Unit = Unit;
			this.Value = Value;
		}
	}

	private class MyWebViewClient extends SSLRejectingWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every followed link inside this WebView instead of handing it to another app.
			view.loadUrl(url);
			return false;

		}

		/**
		 * Creates a uniquely named file in a .temp folder under external storage; mkdir creates
		 * only that last folder level.
		 */
		private File createTemporaryFile(String part, String ext)
				throws Exception {
			File tempDir = Environment.getExternalStorageDirectory();
			tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}

			return File.createTempFile(part, ext, tempDir);

		}

		/**
		 * WebView calls this on a background thread for each resource. URLs are tested in order
		 * with contains, and the first match wins. Command words run native actions and answer
		 * with an empty body, manifest requests go to man, and cached URLs are served from man.
		 * Anything else returns null, so the WebView fetches it normally.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			WebResourceResponse webresp;
			if (url.contains("TAKEPICWITHCAMERA")) {
				// 8 is the length of quality=, so ...TAKEPICWITHCAMERA?quality=70 sets picQuality
				// to 70; a non-numeric remainder throws NumberFormatException.
				int index = url.indexOf("quality");
				String quality = url.substring(index + 8, url.length());
				picQuality = Integer.parseInt(quality);
				Uri photoFile = null;

				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo will go
					try {
						// The photo goes to a timestamped file at the root of external storage,
						// and its path is kept in mCurrentPhotoPath for onActivityResult.
						photoFile = Uri
								.fromFile(new File(
										Environment
												.getExternalStorageDirectory(),
										"fname_"
												+ String.valueOf(System
														.currentTimeMillis())
												+ ".jpg"));

					} catch (Exception ex) {
						Toast.makeText(
								WebViewActivity.this,
								"Please check SD card! Image shot is impossible!",
								Toast.LENGTH_LONG).show();
					}
					// When no camera app exists or no file was created, loopSleep is set at once
					// so the wait below ends immediately.
					if (photoFile != null) {

						mCurrentPhotoPath = photoFile.getPath();
						// output is the extra name the capture intent reads for the destination
						// URI.
						takePictureIntent.putExtra("output", photoFile);
						startActivityForResult(takePictureIntent, TAKEPICTURE);
					} else
						loopSleep = true;
				} else
					loopSleep = true;
				// Wait until the camera activity has returned
				while (!loopSleep) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ef) {
						ef.printStackTrace();
					}
				}

				// The loop above blocks this request thread, polling once a second, until
				// onActivityResult sets loopSleep; resetting it here readies the next capture.
				loopSleep = false;
				if (imageTaken) {
					imageTaken = false;
					// The photo bytes become the response body of the page's own request.
					InputStream is = new ByteArrayInputStream(finaldata);
					webresp = new WebResourceResponse("text/html", "UTF-8",
							is);
				} else
					webresp = new WebResourceResponse("text/html", "UTF-8",
							endEmptyAJAX());

			} else if (url.contains("SCANMINIMERFID")) {
				// Posted to the UI thread because it starts activities and shows toasts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SCANMINIMERFID();
					}
				});
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("SENSORDRONE")) {
				SENSORDRONE();
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("ZEBRABLUETOOTHPRINTER_SETFONT")) {
				// 6 is the length of ?font= and of ?size=; the remainder is stored as a string and
				// parsed later in addLineToBufferZebraPrinter.
				int index = url.indexOf("?font=");
				String fontSTR = url.substring(index + 6, url.length());
				app.setZEBRABLUETOOTHPRINTER_FONT(fontSTR);
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("ZEBRABLUETOOTHPRINTER_SETSIZE")) {
				int index = url.indexOf("?size=");
				String sizeSTR = url.substring(index + 6, url.length());
				app.setZEBRABLUETOOTHPRINTER_SIZE(sizeSTR);
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("ZEBRABLUETOOTHPRINTER_BUFFERLINE")) {
				// The URL must carry ?text= before ?offsetx=, so ...?text=Total%20due?offsetx=30
				// gives the text Total%20due and the offset 30. Without ?offsetx=, the substring
				// call throws.
				int index = url.indexOf("?text=");
				String textSTR = url.substring(index + 6,
						url.indexOf("?offsetx="));
				int index2 = url.indexOf("?offsetx=");
				String offsetxSTR = url.substring(index2 + 9, url.length());
				addLineToBufferZebraPrinter(textSTR, offsetxSTR);
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("ZEBRABLUETOOTHPRINTER_PRINT")) {
				// Starts the asynchronous send and answers at once.
				printBufferZebraPrinter();
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("GETKESTRELSNAPSHOTDATA")) {
				// Starts the Bluetooth exchange and answers at once; measurements reach the page
				// later through getData.
				getKestrelDeviceData();
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (url.contains("data.php?action=manifest")) {
				man.getManifest(url);
				webresp = new WebResourceResponse("text/html", "UTF-8",
						endEmptyAJAX());
			} else if (man.haveFile(url)) {
				// Binary types are stored in the cache as Base64 text and decoded here. The format
				// checks run in order, and a later match overrides an earlier one. woff and eot
				// are matched without a dot, so any URL containing those letters gets a font type.
				// A .jpg URL gives image/jpeg, and a .png URL keeps the default image/png.
				if (url.contains(".css")) {
					webresp = getCssWebResourceResponseFromString(man
							.returnFile(url));
				} else if (url.contains(".png") || url.contains(".gif")
						|| url.contains(".jpg") || url.contains(".otf")
						|| url.contains(".ttf") || url.contains(".woff")
						|| url.contains(".eot")
						|| url.contains("data.php?action=getimage")) {
					// Here we have to decode the image from Base64

					String format = "image/png"; // Default format

					// If the font type is known, change the format
					if (url.contains(".otf")) {
						format = "application/x-font-otf";
					}
					if (url.contains(".ttf")) {
						format = "application/x-font-ttf";
					}
					if (url.contains(".gif")) {
						format = "image/gif";
					}
					if (url.contains(".jpg")
							|| url.contains("data.php?action=getimage")) {
						format = "image/jpeg";
					}
					if (url.contains("woff")) {
						format = "application/x-font-woff";
					}
					if (url.contains("eot")) {
						format = "application/vnd.ms-fontobject";
					}

					// Base64.decode throws IllegalArgumentException on malformed text.
					String imageInBase64 = man.returnFile(url);
					byte[] decodedImg = Base64.decode(imageInBase64,
							Base64.DEFAULT);

					InputStream is = new ByteArrayInputStream(decodedImg);
					webresp = new WebResourceResponse(format, "UTF-8", is);
				} else {
					// Other cached files are served as UTF-8 text, with SVG marked by its own
					// type.
					String format = "text/html";
					if (url.contains(".svg")) {
						format = "image/svg+xml";
					}
					InputStream is = null;
					try {
						is = new ByteArrayInputStream(
								man.returnFile(url).getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					webresp = new WebResourceResponse(format, "UTF-8", is);
				}
			} else {
				// ANDROIDPRINT prints the current page but still lets the request load normally.
				if (url.contains("ANDROIDPRINT")) {
					print();
				}
				webresp = null;
			}
			return webresp;
		}
	}
}
