/*
 * Keeps one shared state object per process, reached through the static instance that onCreate
 * sets. The printer and Kestrel addresses persist in the private preferences file, while font,
 * size and the label buffer live only in memory. Screens bracket their visibility with
 * increaseViewCount and decreaseViewCount: the first call opens the ScanAPI and the count
 * returning to zero closes it. While it is open, the ScanAPI's callbacks become broadcasts that
 * any registered screen can receive.
 */
package com.PelviRen.FormsUniversal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.BelvoMex.ScanAPI.ISktScanApi;
import com.BelvoMex.ScanAPI.SktScanErrors;
import com.BelvoMex.ScanAPICore.SktConfigurationStore;
import com.BelvoMex.ScanAPICore.SktScanAPI;
import com.PelviRen.FormsUniversal.Helpers.ScanAPIInitialization;
import com.sensorcon.sensordrone.Drone;

import java.util.ArrayList;

/**
 * Holds what the screens share: the device settings, the label being built for the Zebra printer,
 * the last Kestrel readings, the Sensor Drone, and the BelvoMex ScanAPI, which is open while a
 * screen that shows scans is visible. The ScanAPI's events are broadcast with the NOTIFY_ actions.
 */
public class PendragonUniversalApplication extends Application {

	public static final String NOTIFY_SCANPI_INITIALIZED = "com.PelviRen.FormsUniversal.NOTIFY_SCANPI_INITIALIZED";
	public static final String NOTIFY_SCANNER_ARRIVAL = "com.PelviRen.FormsUniversal.NOTIFY_SCANNER_ARRIVAL";
	public static final String NOTIFY_SCANNER_REMOVAL = "com.PelviRen.FormsUniversal.NOTIFY_SCANNER_REMOVAL";
	public static final String NOTIFY_DECODED_DATA = "com.PelviRen.FormsUniversal.NOTIFY_DECODED_DATA";
	public static final String NOTIFY_ERROR_MESSAGE = "com.PelviRen.FormsUniversal.NOTIFY_ERROR_MESSAGE";
	public static final String NOTIFY_CLOSE_ACTIVITY = "com.PelviRen.FormsUniversal.NOTIFY_CLOSE_ACTIVITY";
	public static final String EXTRA_DEVICENAME = "com.PelviRen.FormsUniversal.EXTRA_DEVICENAME";
	public static final String EXTRA_DECODEDDATA = "com.PelviRen.FormsUniversal.EXTRA_DECODEDDATA";
	public static final String EXTRA_ERROR_MESSAGE = "com.PelviRen.FormsUniversal.EXTRA_ERROR_MESSAGE";

	/**
	 * Null until onCreate runs, then set once per process.
	 */
	private static PendragonUniversalApplication applicationInstance;
	final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Cached copy of the saved printer address, refreshed by onCreate and
	 * setZEBRABLUETOOTHPRINTER_MAC, so code reading this field skips the preferences lookup.
	 */
	public String ZebraPrinterMAC = "";
	public int heightSum = 0;
	private String zebraFont = "7";
	private String zebraSize = "0";
	private String zebraBuffer = "";

	public ArrayList<WebViewActivity.MeasuredObject> list;
	public boolean belvoMexBluetooth = false;
	public boolean sensorDroneBluetooth = false;

	public Drone myDrone;
	public float temperature;
	public float pressure;
	public float precisionGas;

	private SktScanAPI scanApi;
	private int viewCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationInstance = this;
		// Restores the saved printer address, or an empty string when none has been saved.
		ZebraPrinterMAC = getSettings().getString("ZebraPrinterMAC", "");
	}

	public static PendragonUniversalApplication getApplicationInstance() {
		return applicationInstance;
	}

	private SharedPreferences getSettings() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getKestrelMacAddress() {
		return getSettings().getString("KestrelMAC", "");
	}

	public void setKestrelMacAddress(String mac) {
		// commit writes synchronously, so the address is stored before this returns; the Kestrel
		// address has no cached field and is read again on each get.
		getSettings().edit().putString("KestrelMAC", mac).commit();
	}

	public void setZEBRABLUETOOTHPRINTER_MAC(String mac) {
		getSettings().edit().putString("ZebraPrinterMAC", mac).commit();
		ZebraPrinterMAC = mac;
	}

	public String getZEBRABLUETOOTHPRINTER_FONT() {
		return zebraFont;
	}

	public void setZEBRABLUETOOTHPRINTER_FONT(String font) {
		zebraFont = font;
	}

	public String getZEBRABLUETOOTHPRINTER_SIZE() {
		return zebraSize;
	}

	public void setZEBRABLUETOOTHPRINTER_SIZE(String size) {
		zebraSize = size;
	}

	public String getZEBRABLUETOOTHPRINTER_BUFFERLINE() {
		return zebraBuffer;
	}

	/** Appends one CPCL line to the label. */
	public void setZEBRABLUETOOTHPRINTER_BUFFERLINE(String line) {
		// Each call adds a newline-terminated line, so appending "A" and then "B" leaves "A\nB\n";
		// only resetZEBRABLUETOOTHPRINTER_BUFFERLINE empties it.
		zebraBuffer = zebraBuffer + line + "\n";
	}

	public void resetZEBRABLUETOOTHPRINTER_BUFFERLINE() {
		zebraBuffer = "";
	}

	public void sensorDrone() {
		myDrone = new Drone();
		// Each measurement overwrites the three public readings, so they always hold the latest
		// values; sensorDrone must run before connectSensorDrone or measureSensorDrone, which use
		// myDrone.
		myDrone.registerDroneListener(new Drone.DroneListener() {
			@Override
			public void measured(Drone drone) {
				temperature = drone.temperatureFahrenheit;
				pressure = drone.pressurePascals;
				precisionGas = drone.precisionGasPpm;
			}
		});
	}

	/** Lets the user pick the drone among the paired Bluetooth devices. */
	public void connectSensorDrone(final Activity activity) {
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(
				BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		// names[i] describes devices.get(i), so the tapped index maps back to the same device;
		// with no paired devices the dialog lists nothing.
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
		}
		new AlertDialog.Builder(activity).setTitle("Sensor Drone")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean connected = myDrone.btConnect(devices.get(which).getAddress());
						Toast.makeText(activity, connected ? "Sensor Drone connected"
								: "Sensor Drone not connected", Toast.LENGTH_SHORT).show();
					}
				}).show();
	}

	public void measureSensorDrone(Activity activity) {
		myDrone.measure();
	}

	public void disconnectSensorDrone() {
		// These two tolerate a null drone, so they can run even if sensorDrone was never called.
		if (myDrone != null)
			myDrone.disconnect();
	}

	public void unregisterSensorDrone() {
		if (myDrone != null)
			myDrone.unregisterDroneListener();
	}

	/** The first screen shown opens the ScanAPI. */
	public void increaseViewCount() {
		// The post-increment compares the old value: going from 0 to 1 opens the ScanAPI and 1 to
		// 2 does nothing, so several visible screens share one instance.
		if (viewCount++ == 0) {
			scanApi = new SktScanAPI(scanEvents);
			scanApi.SetScanApiConfiguration(new SktConfigurationStore(this));
			new ScanAPIInitialization(scanApi, new ScanAPIInitialization.ICallback() {
				public void completed(long result) {
					// Success broadcasts NOTIFY_SCANPI_INITIALIZED; any other code is sent as an
					// error message that carries the numeric result.
					if (SktScanErrors.SKTSUCCESS(result))
						sendBroadcast(new Intent(NOTIFY_SCANPI_INITIALIZED));
					else
						sendError("Unable to open the ScanAPI (" + result + ")");
				}
			}).start();
		}
	}

	/** The last screen hidden closes the ScanAPI. */
	public void decreaseViewCount() {
		// The pre-decrement means 2 to 1 keeps the ScanAPI open, while 1 to 0 closes it and
		// broadcasts NOTIFY_CLOSE_ACTIVITY.
		if (--viewCount == 0) {
			scanApi.Close();
			sendBroadcast(new Intent(NOTIFY_CLOSE_ACTIVITY));
		}
	}

	/**
	 * Used both for a failed open and for scanner errors, so receivers handle a single error
	 * action.
	 */
	private void sendError(String message) {
		sendBroadcast(new Intent(NOTIFY_ERROR_MESSAGE).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/**
	 * Turns each ScanAPI callback into a broadcast, so receivers never hold a reference to the
	 * ScanAPI; device names and decoded characters travel as extras.
	 */
	private final ISktScanApi.IEvents scanEvents = new ISktScanApi.IEvents() {
		public void onScannerArrival(String name) {
			sendBroadcast(new Intent(NOTIFY_SCANNER_ARRIVAL).putExtra(EXTRA_DEVICENAME, name));
		}

		public void onScannerRemoval(String name) {
			sendBroadcast(new Intent(NOTIFY_SCANNER_REMOVAL).putExtra(EXTRA_DEVICENAME, name));
		}

		public void onDecodedData(char[] data) {
			sendBroadcast(new Intent(NOTIFY_DECODED_DATA).putExtra(EXTRA_DECODEDDATA, data));
		}

		public void onError(long result) {
			sendError("Scanner error (" + result + ")");
		}
	};
}
