// Stand-in for the Zebra SDK's BluetoothConnectionInsecure: an insecure RFCOMM link, through
// Android's BluetoothAdapter, to the serial port of the printer at a MAC address.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Opens an insecure RFCOMM socket to the serial-port service at the MAC address and can only write
 * to it; unlike the Zebra SDK's class, it offers no way to read replies from the printer.
 */
public class BluetoothConnectionInsecure implements Connection {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final String macAddress;
	private BluetoothSocket socket;

	public BluetoothConnectionInsecure(String macAddress) {
		this.macAddress = macAddress;
	}

	/** An open connection stays as it is. */
	public void open() throws ConnectionException {
		if (socket != null)
			return;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
			throw new ConnectionException("Bluetooth is off or missing");
		if (!BluetoothAdapter.checkBluetoothAddress(macAddress))
			throw new ConnectionException("Not a Bluetooth address: " + macAddress);
		try {
			socket = adapter.getRemoteDevice(macAddress).createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
		} catch (IOException e) {
			close();
			throw new ConnectionException("Cannot connect to " + macAddress + ": " + e.getMessage());
		}
	}

	public void close() throws ConnectionException {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		} finally {
			socket = null;
		}
	}

	public void write(byte[] data) throws ConnectionException {
		if (socket == null)
			throw new ConnectionException("The connection is not open");
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	public boolean isConnected() {
		return socket != null;
	}
}
