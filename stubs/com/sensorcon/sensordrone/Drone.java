// Stand-in for the Sensor Drone device library: the device itself is not rebuilt. It connects to a
// Bluetooth address and hands its readings, which only the device (in tests, the test) sets, to the
// registered listener when asked to measure.
package com.sensorcon.sensordrone;

import android.bluetooth.BluetoothAdapter;

public class Drone {

    public interface DroneListener {
        public void measured(Drone drone);
    }

    public boolean isConnected = false;
    public float temperatureFahrenheit;
    public float pressurePascals;
    public float precisionGasPpm;
    private DroneListener listener;

    public boolean btConnect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        isConnected = adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address);
        return isConnected;
    }

    public void disconnect() {
        isConnected = false;
    }

    public void registerDroneListener(DroneListener listener) {
        this.listener = listener;
    }

    public void unregisterDroneListener() {
        listener = null;
    }

    public boolean measure() {
        if (!isConnected) {
            return false;
        }
        if (listener != null) {
            listener.measured(this);
        }
        return true;
    }
}
