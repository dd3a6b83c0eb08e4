/*
 * A settings screen for Bluetooth devices: the Kestrel MAC address, the Zebra printer MAC address,
 * and the BelvoMex and Sensor Drone switches, all kept on the shared application object. onCreate
 * fills the fields from that object, and from preferences for the printer address. Each button
 * handler takes the clicked View. A printer test runs in this order: TestPrinterMAC checks the
 * address length, sendZplOverBluetooth starts a worker thread, isPrinterReady checks the printer's
 * status, and only then is a test label sent.
 */
package com.PelviRen.FormsUniversal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.PelviRen.FormsUniversal.ZebraHelpers.BluetoothDiscovery;
import com.google.analytics.tracking.android.EasyTracker;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends Activity {
	protected PendragonUniversalApplication app;
	/**
	 * Written by isPrinterReady from the worker thread after each check.
	 */
	Boolean ready = false;
	/**
	 * Set by sendZplOverBluetooth before the readiness check, so isPrinterReady can copy it to the
	 * application when the printer is ready.
	 */
	String MAC = "";
	SharedPreferences settings;
	final String PREFS_NAME = "MyPrefsFile";
	EditText KestrelMACAddress_EditText;
	EditText ZebraPrinterMACAddress_EditText;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		app = (PendragonUniversalApplication) getApplication();

        ToggleButton belvoMexBluetooth = (ToggleButton) findViewById(R.id.toggleBelvoMex);
        ToggleButton SensorDroneBluetooth = (ToggleButton) findViewById(R.id.toggleSensorDrone);

		ZebraPrinterMACAddress_EditText = (EditText) findViewById(R.id.ZebraPrinterText);
		KestrelMACAddress_EditText = (EditText) findViewById(R.id.KestrelDeviceText);
		
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		ZebraPrinterMACAddress_EditText.setText(settings.getString("ZebraPrinterMAC", ""));
		KestrelMACAddress_EditText.setText(app.getKestrelMacAddress());
		
        if (app.belvoMexBluetooth) {
            belvoMexBluetooth.setChecked(true);
        } else {
            belvoMexBluetooth.setChecked(false);
        }
        if (app.sensorDroneBluetooth) {
            SensorDroneBluetooth.setChecked(true);
        } else {
            SensorDroneBluetooth.setChecked(false);
        }
        
	}
	

	/**
	 * Opens the connection, asks the printer for its status, and returns true only when it reports
	 * ready to print. Paused, door open, paper out and connection errors only print a reason and
	 * return false. The connection is always closed in finally, so a caller must open it again
	 * before writing to it.
	 */
	private Boolean isPrinterReady(Connection thePrinterConn) {
		Boolean isOK = false;
		try {
			thePrinterConn.open();

			ZebraPrinter printer = ZebraPrinterFactory.getInstance(thePrinterConn);

			PrinterStatus printerStatus = printer.getCurrentStatus();
			if (printerStatus.isReadyToPrint) {
				isOK = true;
				app.ZebraPrinterMAC = MAC;
				System.out.print("Printer correctly set.");

			} else if (printerStatus.isPaused) {
				System.out.print("Cannot Print because the printer is paused.");
			} else if (printerStatus.isHeadOpen) {
				System.out.print("Cannot Print because the printer media door is open.");
			} else if (printerStatus.isPaperOut) {
				System.out.print("Cannot Print because the paper is out.");
			} else {
				System.out.print("Cannot Print.");
			}

		} catch (ConnectionException e) {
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
		ready = isOK;
		return isOK;
	}

	private void sendZplOverBluetooth(final String theBtMacAddress) {
		// Bluetooth I/O blocks, so the whole test runs on a new thread and not on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				MAC = theBtMacAddress;
				try {
					Connection thePrinterConn = new BluetoothConnectionInsecure(theBtMacAddress);

					if (isPrinterReady(thePrinterConn)) {

						// Gives this worker thread a Looper, which quit() ends after printing.
						// Each call starts a fresh thread, so prepare runs once per thread.
						Looper.prepare();
						thePrinterConn.open();

						ZebraPrinter printer = ZebraPrinterFactory.getInstance(thePrinterConn);

						// Must match the name defined in the bytes written below, because
						// printStoredFormat prints that stored format by name with no variables.
						String formatName = "TEST.FMT";
						Map<Integer, String> vars = new HashMap<Integer, String>();
						byte[] CPCLFormat = "! DF TEST.FMT\n! 0 200 200 310 1\nCENTER\nTEXT 4 1 0 50 this\nLEFT\nTEXT 4 0 0 150 is\nRIGHT\nTEXT 4 0 0 200 a\nTEXT 4 0 0 250 test\nFORM\nPRINT\n"
								.getBytes();

						thePrinterConn.write(CPCLFormat);
						printer.printStoredFormat(formatName, vars);
						Thread.sleep(500);

						thePrinterConn.close();

						Looper.myLooper().quit();
					}
				} catch (Exception e) {
					// Any failure, including a failed open or write, is only printed. The user
					// gets no message.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void SaveKestrelMAC(View view){
		if(KestrelMACAddress_EditText.getText().toString().isEmpty() == false){
			// 17 characters fits six two-digit hex groups with five separators (6×2+5). Only the
			// length is checked, not the characters.
			if(KestrelMACAddress_EditText.getText().toString().length() == 17){
				Toast.makeText(getApplicationContext(), "Kestrel MAC Address SAVED", Toast.LENGTH_LONG).show();
				app.setKestrelMacAddress(KestrelMACAddress_EditText.getText().toString());
			}
			else{
				Toast.makeText(getApplicationContext(), "Kestrel MAC Address is not valid", Toast.LENGTH_LONG).show();	
			}
		}
		else{
			Toast.makeText(getApplicationContext(), "Kestrel MAC Address is not valid", Toast.LENGTH_LONG).show();
		}
	}
	
	public void SavePrinterMAC(View view){
		// Saves whatever text is present with no length check, including an empty string.
		app.setZEBRABLUETOOTHPRINTER_MAC(ZebraPrinterMACAddress_EditText.getText().toString());
	}
	
	public void ScanPrinterMAC(View view){
		Intent intent = new Intent(this, BluetoothDiscovery.class);
		startActivity(intent);
	}

	/**
	 * Applies the same 17-character length check as SaveKestrelMAC, then runs the printer test in
	 * the background.
	 */
	public void TestPrinterMAC(View view){
		if(ZebraPrinterMACAddress_EditText.getText().toString().isEmpty() == false){
			if(ZebraPrinterMACAddress_EditText.getText().toString().length() == 17){
				sendZplOverBluetooth(ZebraPrinterMACAddress_EditText.getText().toString());
			}
			else{
				Toast.makeText(getApplicationContext(), "Kestrel MAC Address is not valid", Toast.LENGTH_LONG).show();	
			}
		}
		else{
			Toast.makeText(getApplicationContext(), "Kestrel MAC Address is not valid", Toast.LENGTH_LONG).show();
		}
	}

	public void DoneWithSettings(View view){
		finish();
	}

    public void ToggleBelvoMex(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
        	app.belvoMexBluetooth = true;
        } 
        else {
        	app.belvoMexBluetooth = false;
        }
    }
    
    /**
     * Turning the switch on connects only when no drone connection exists yet. In that case the
     * drone flag is left as it was.
     */
    public void ToggleSensorDrone(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            Boolean alreadyConnected;
            try {
            	// Any exception while reading the state, such as an unset myDrone, counts as not
            	// connected.
            	alreadyConnected = app.myDrone.isConnected;
            } catch (Exception ex) {
            	alreadyConnected = false;
            }
            if (!alreadyConnected) {
            	app.sensorDroneBluetooth = true;
            	app.sensorDrone();
            	app.connectSensorDrone(this);
            }
        } 
        else {
        	// Turning off clears the flag, disconnects, and then unregisters, in that order.
        	app.sensorDroneBluetooth = false;
        	app.disconnectSensorDrone();
        	app.unregisterSensorDrone();
        }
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
