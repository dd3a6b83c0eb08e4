/*
 * Drives a scanner from connection to removal against the application's real ScanAPI. A
 * configuration file selects a data-editing profile, and the forms screen waits for a scanner and
 * then goes through a pause and resume. A simulated device then connects to the ScanAPI's server
 * socket, sends one barcode and disconnects. Toasts and page calls are checked at each step.
 */
package com.PelviRen.FormsUniversal;

import static com.PelviRen.FormsUniversal.FormsPage.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BelvoMexScannerTest {
    private final PendragonUniversalApplication app = (PendragonUniversalApplication) RuntimeEnvironment.getApplication();

    @Test
    public void scannerLinesReachThePageEditedByTheCurrentProfile() throws Exception {
        try (FileOutputStream configuration = new FileOutputStream(new File(app.getFilesDir(), "ScanAPI.xml"))) {
            // The Items profile puts "Item-" before the decoded data, so the scanned 0042 must
            // reach the page as Item-0042.
            configuration.write(("<ScanAPI>\n<DataEditing>\n<CurrentProfile Value=\"Items\"/>\n<Profile Value=\"Items\">\n"
                    + "<Operation Value=\"{}Item-{DecodedData()}\"/>\n</Profile>\n</DataEditing>\n</ScanAPI>\n").getBytes());
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        app.belvoMexBluetooth = true;
        FormsPage page = new FormsPage("http://localhost/forms");
        await(() -> "Waiting for scanner...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Waiting for scanner...", ShadowToast.getTextOfLatestToast());
        // Settings opened from the drawer and closed again: the forms screen is paused and resumed.
        page.controller.pause().stop().restart().start().resume();
        // Waits until the resume has produced another toast before a scanner connects.
        await(() -> ShadowToast.shownToastCount() > 1);

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("Scanner 7");
        // Reflection reaches the private scanApi field and then its listening m_ServerSocket,
        // which the simulated device connects into.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "scanApi"), "m_ServerSocket");
        BluetoothSocket scanner = shadowOf(server).deviceConnected(device);
        await(() -> "Scanner 7".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Scanner 7", ShadowToast.getTextOfLatestToast());

        // One barcode ending in a carriage return, written as the scanner would send it.
        shadowOf(scanner).getInputStreamFeeder().write("0042\r".getBytes());
        await(() -> page.last() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one call is expected, so a line delivered twice after the pause and resume fails
        // here.
        assertEquals(1, Collections.frequency(page.loaded, "javascript:putScanData('Item-0042')"));
        shadowOf(scanner).getInputStreamFeeder().close();
        await(() -> "Waiting for scanner...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Waiting for scanner...", ShadowToast.getTextOfLatestToast());
    }
}
