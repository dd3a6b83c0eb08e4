package com.BelvoMex.ScanAPI;

/**
 * The ScanAPI as the app opens it: Open starts listening for scanners and Close stops. What the
 * scanners do reaches the IEvents handed to SktScanAPI.
 */
public interface ISktScanApi {

    public interface IEvents {
        public void onScannerArrival(String name);

        public void onScannerRemoval(String name);

        /** The decoded data, already edited by the current data-editing profile. */
        public void onDecodedData(char[] data);

        public void onError(long result);
    }

    public long Open(String deviceName);

    public long Close();
}
