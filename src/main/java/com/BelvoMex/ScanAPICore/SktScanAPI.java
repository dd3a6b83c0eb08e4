/*
 * Open loads the configured data-editing profile, opens a Bluetooth RFCOMM server socket and
 * starts a thread that accepts connections. Each connection gets a reader thread, and every
 * non-empty line it sends goes through m_DataEditingProfile.edit and then to onDecodedData. Close
 * closes the server socket and every socket in m_Sockets, a list the threads share under its own
 * lock. SetScanApiConfiguration must be called before Open or Initialize, since both read
 * m_Configuration.
 */
package com.BelvoMex.ScanAPICore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.BelvoMex.ScanAPI.ISktScanApi;
import com.BelvoMex.ScanAPI.SktScanErrors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Listens for scanners that connect over the Bluetooth serial port; each line a scanner sends is
 * decoded data, edited by the current data-editing profile.
 */
public class SktScanAPI implements ISktScanApi {
    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    private static final UUID kSerialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Parallel to kSymbologyIds: the name at each index maps to the id at the same index.
     */
    private static final String[] kSymbologyNames = { "Code 93", "Code 128", "Upc A" };
    private static final int[] kSymbologyIds = { 14, 15, 16 };

    /**
     * Replaced as a whole by InitializeDataEditingProfile; reader threads read it again for each
     * line.
     */
    public SktDataEditingProfile m_DataEditingProfile;
    private final ISktScanApi.IEvents m_Events;
    private final ArrayList<BluetoothSocket> m_Sockets = new ArrayList<BluetoothSocket>();
    private SktConfigurationBase m_Configuration;
    private SktConfigXml m_ConfigXml;
    /**
     * Volatile so the accept thread sees Close set it to null, which is how that thread tells a
     * requested stop from a failure.
     */
    private volatile BluetoothServerSocket m_ServerSocket;
    private Thread m_AcceptThread;

    public SktScanAPI(ISktScanApi.IEvents events) {
        m_Events = events;
    }

    public void SetScanApiConfiguration(SktConfigurationBase configuration) {
        m_Configuration = configuration;
    }

    /** Reads the configuration, and with bLoadCurrentProfile the profile it names. */
    public long Initialize(boolean bLoadCurrentProfile) {
        // A fresh profile has no operations, so scans pass through unedited until a profile loads.
        m_DataEditingProfile = new SktDataEditingProfile();
        m_ConfigXml = new SktConfigXml();
        if (bLoadCurrentProfile)
            return LoadDataEditingCurrentProfile();
        return m_Configuration.RetrieveConfiguration(m_ConfigXml);
    }

    /** Makes the named profile of the configuration current; an empty name leaves none. */
    public long InitializeDataEditingProfile(String profileName) {
        SktDataEditingProfile profile = new SktDataEditingProfile();
        // Filled into a new profile and swapped in only on success, so a failed read keeps the
        // current profile. An empty name swaps in a profile that edits nothing.
        long nResult = m_ConfigXml.readDataEditingProfile(profileName, profile);
        if (SktScanErrors.SKTSUCCESS(nResult))
            m_DataEditingProfile = profile;
        return nResult;
    }

    /** Reads the configuration again and makes the profile it names current. */
    public long LoadDataEditingCurrentProfile() {
        long nResult = m_Configuration.RetrieveConfiguration(m_ConfigXml);
        if (SktScanErrors.SKTSUCCESS(nResult))
            nResult = InitializeDataEditingProfile(m_ConfigXml.getCurrentProfile());
        return nResult;
    }

    /** Gives the id of the symbology at index in a list of names separated by ';'. */
    public static long EnumSymbology(int index, String symbologies, int[] symbologyId) {
        if (symbologies == null || symbologyId == null)
            return SktScanErrors.INVALID_PARAMETER;
        // For "Code 128;Upc A" and index 1 the name is "Upc A", found at position 2, so the id is
        // kSymbologyIds[2]. Names must match exactly, case included.
        String[] names = symbologies.split(";");
        if (index < 0 || index >= names.length)
            return SktScanErrors.NOT_FOUND;
        int found = Arrays.asList(kSymbologyNames).indexOf(names[index]);
        if (found < 0)
            return SktScanErrors.NOT_FOUND;
        symbologyId[0] = kSymbologyIds[found];
        return SktScanErrors.NO_ERROR;
    }

    /** Every scanner that connects is taken, whatever deviceName says. */
    @Override
    public long Open(String deviceName) {
        // The profile loads before Bluetooth is touched, so a bad configuration fails without
        // opening a socket.
        long nResult = Initialize(true);
        if (!SktScanErrors.SKTSUCCESS(nResult))
            return nResult;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return SktScanErrors.NOT_FOUND;
        if (!adapter.isEnabled())
            return SktScanErrors.NOT_INITIALIZED;
        final BluetoothServerSocket serverSocket;
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord("ScanAPI", kSerialPortUuid);
        } catch (IOException e) {
            return SktScanErrors.NOT_INITIALIZED;
        }
        m_ServerSocket = serverSocket;
        // The thread uses the local serverSocket, so acceptScanners can compare its own socket
        // with the field.
        m_AcceptThread = new Thread() {
            @Override
            public void run() {
                acceptScanners(serverSocket);
            }
        };
        m_AcceptThread.start();
        return SktScanErrors.NO_ERROR;
    }

    private void acceptScanners(BluetoothServerSocket serverSocket) {
        try {
            while (true) {
                final BluetoothSocket socket = serverSocket.accept();
                synchronized (m_Sockets) {
                    m_Sockets.add(socket);
                }
                new Thread() {
                    @Override
                    public void run() {
                        readScanner(socket);
                    }
                }.start();
            }
        } catch (IOException e) {
            // Only a failure on the socket that is still current is reported. After Close, or
            // after a later Open, the exception is the expected end of the loop.
            if (serverSocket == m_ServerSocket)
                m_Events.onError(SktScanErrors.NOT_INITIALIZED);
        }
    }

    private void readScanner(BluetoothSocket socket) {
        String name = socket.getRemoteDevice().getName();
        if (name == null)
            name = socket.getRemoteDevice().getAddress();
        m_Events.onScannerArrival(name);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0)
                    continue;
                SktScanTypes.TSktScanDecodedData decodedData = new SktScanTypes.TSktScanDecodedData();
                decodedData.String.setValue(line);
                // On failure the line is still delivered unedited, after the error.
                long nResult = m_DataEditingProfile.edit(decodedData);
                if (!SktScanErrors.SKTSUCCESS(nResult))
                    m_Events.onError(nResult);
                m_Events.onDecodedData(decodedData.getData());
            }
        } catch (IOException e) {
            // a broken connection is the scanner's removal, as its end is
        }
        // Reached at end of stream or on a read error, including one caused by Close closing the
        // socket, so a socket may be closed twice.
        close(socket);
        m_Events.onScannerRemoval(name);
    }

    private void close(BluetoothSocket socket) {
        synchronized (m_Sockets) {
            // Removing a socket no longer listed does nothing, which lets both Close and the
            // reader call this.
            m_Sockets.remove(socket);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public long Close() {
        BluetoothServerSocket serverSocket = m_ServerSocket;
        // Cleared before closing, so the failing accept sees a stopped server rather than an
        // error.
        m_ServerSocket = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            // interrupting also ends an accept that closing the socket leaves blocked
            m_AcceptThread.interrupt();
        }
        BluetoothSocket[] sockets;
        synchronized (m_Sockets) {
            // Closed from a copy, since reader threads remove their sockets from the list while
            // this loop runs.
            sockets = m_Sockets.toArray(new BluetoothSocket[0]);
        }
        for (BluetoothSocket socket : sockets)
            close(socket);
        return SktScanErrors.NO_ERROR;
    }
}
