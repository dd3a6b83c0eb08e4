package com.PelviRen.FormsUniversal;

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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BelvoMexScannerTest {
    private final PendragonUniversalApplication app = (PendragonUniversalApplication) RuntimeEnvironment.getApplication();

    private static <T> T await(Callable<T> value, T expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(value.call()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.call();
    }

    @Test
    public void scannerLinesReachThePageEditedByTheCurrentProfile() throws Exception {
        try (FileOutputStream configuration = new FileOutputStream(new File(app.getFilesDir(), "ScanAPI.xml"))) {
            configuration.write(("<ScanAPI>\n<DataEditing>\n<CurrentProfile Value=\"Items\"/>\n<Profile Value=\"Items\">\n"
                    + "<Operation Value=\"{}Item-{DecodedData()}\"/>\n</Profile>\n</DataEditing>\n</ScanAPI>\n").getBytes());
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        app.belvoMexBluetooth = true;
        FormsPage page = new FormsPage("http://localhost/forms");
        assertEquals("Waiting for scanner...", await(ShadowToast::getTextOfLatestToast, "Waiting for scanner..."));

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("Scanner 7");
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "scanApi"), "m_ServerSocket");
        BluetoothSocket scanner = shadowOf(server).deviceConnected(device);
        assertEquals("Scanner 7", await(ShadowToast::getTextOfLatestToast, "Scanner 7"));

        shadowOf(scanner).getInputStreamFeeder().write("0042\r".getBytes());
        assertEquals("javascript:putScanData('Item-0042')", await(page::last, "javascript:putScanData('Item-0042')"));
        shadowOf(scanner).getInputStreamFeeder().close();
        assertEquals("Waiting for scanner...", await(ShadowToast::getTextOfLatestToast, "Waiting for scanner..."));
    }
}
