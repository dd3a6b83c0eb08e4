/*
 * Starts a Bluetooth discovery on creation and receives each found device through a broadcast
 * receiver, which adds the address to a list and a "name\naddress" row to the adapter. A tap saves
 * the address at that position as the printer address and closes the screen. onDestroy stops
 * discovery and removes the receiver.
 */
package com.PelviRen.FormsUniversal.ZebraHelpers;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.PelviRen.FormsUniversal.PendragonUniversalApplication;

import java.util.ArrayList;

/**
 * Lists the Bluetooth devices found nearby; the one tapped becomes the Zebra printer.
 */
public class BluetoothDiscovery extends ListActivity {

	private ArrayAdapter<String> mAdapter;
	/**
	 * Kept parallel to the adapter rows: both are appended together, so row i is addresses.get(i).
	 */
	private final ArrayList<String> addresses = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Looking for printers...");
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		// The receiver is registered before discovery starts, so no found device is missed.
		registerReceiver(deviceFound, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	private final BroadcastReceiver deviceFound = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A device reported more than once gets a row each time.
			addresses.add(device.getAddress());
			mAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((PendragonUniversalApplication) getApplication()).setZEBRABLUETOOTHPRINTER_MAC(addresses.get(position));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		unregisterReceiver(deviceFound);
	}
}
