/*
 * Checks the CPCL that reaches a Bluetooth printer from three entry points: page requests to the
 * forms screen, the settings test button, and a refusal for a malformed address. A custom shadow
 * records every insecure RFCOMM socket the app opens. printed() drains the output of those sockets
 * until the command that prints the stored label appears.
 */
package com.PelviRen.FormsUniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingTest.PrinterDevice.class)
public class PrintingTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String PRINT_STORED = "! UF TEST.FMT\n";
    private final PendragonUniversalApplication app = (PendragonUniversalApplication) RuntimeEnvironment.getApplication();

    /** Keeps the insecure RFCOMM sockets opened to devices, to read what reached them. */
    @Implements(BluetoothDevice.class)
    public static class PrinterDevice extends ShadowBluetoothDevice {
        /**
         * Static, so setUp clears it before each test.
         */
        static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
        @RealObject
        BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The reflector call marked @Direct runs the framework method instead of this
            // override, so the socket behaves as usual and is only recorded.
            BluetoothSocket socket = reflector(Original.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
            sockets.add(socket);
            return socket;
        }

        @ForType(BluetoothDevice.class)
        interface Original {
            @Direct
            BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
        }
    }

    @Before
    public void setUp() {
        // Each test starts with no recorded sockets and the adapter switched on.
        PrinterDevice.sockets.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** What reached the printer until the stored label was printed, within five seconds. */
    private static String printed() throws Exception {
        StringBuilder out = new StringBuilder();
        // At most 100 rounds of 50 ms each; it stops as soon as the text ends with PRINT_STORED,
        // the last command of a label.
        for (int i = 0; i < 100 && !out.toString().endsWith(PRINT_STORED); i++) {
            Thread.sleep(50);
            for (BluetoothSocket socket : PrinterDevice.sockets) {
                PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
                // Only the bytes reported as available are read in each round, so the read never
                // blocks waiting for more output.
                byte[] bytes = new byte[sink.available()];
                sink.read(bytes);
                out.append(new String(bytes));
            }
        }
        return out.toString();
    }

    @Test
    public void pageBuildsOneCpclLabelForTheSavedPrinter() throws Exception {
        app.setZEBRABLUETOOTHPRINTER_MAC(MAC);
        FormsPage page = new FormsPage("http://127.0.0.1/");
        page.request("http://127.0.0.1/ZEBRABLUETOOTHPRINTER_SETFONT?font=4");
        page.request("http://127.0.0.1/ZEBRABLUETOOTHPRINTER_SETSIZE?size=0");
        // Parameters are separated by '?', so text=Hello%20World?offsetx=CENTER sets both the text
        // and the offset.
        page.request("http://127.0.0.1/ZEBRABLUETOOTHPRINTER_BUFFERLINE?text=Hello%20World?offsetx=CENTER");
        page.request("http://127.0.0.1/ZEBRABLUETOOTHPRINTER_BUFFERLINE?text=?barcode39=12345?offsetx=30");
        page.request("http://127.0.0.1/ZEBRABLUETOOTHPRINTER_PRINT");

        // The label is saved on the printer with DF TEST.FMT and printed with UF TEST.FMT;
        // offsetx=CENTER becomes a CENTER line before the text, and offsetx=30 becomes LEFT with
        // 30 as the barcode's x.
        assertEquals("! DF TEST.FMT\n! 0 200 200 147 1\nCENTER\nTEXT 4 0 0 0 Hello World\n"
                + "LEFT\nBARCODE 39 1 1 100 30 47 12345\nFORM\nPRINT\n" + PRINT_STORED, printed());
        // The first socket opened goes to the saved printer address.
        assertEquals(MAC, PrinterDevice.sockets.get(0).getRemoteDevice().getAddress());
    }

    @Test
    public void pagePrintRequestReachesThePrintManager() {
        new FormsPage("http://127.0.0.1/").request("http://127.0.0.1/ANDROIDPRINT");
        // PrintManager logs this when the device lacks the print feature, so the message shows the
        // request reached it.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }

    @Test
    public void settingsTestButtonPrintsTheTestLabel() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.ZebraPrinterText)).setText(MAC);
        // The button handler takes a View but is called with null here.
        settings.TestPrinterMAC(null);

        String label = printed();
        assertTrue(label, label.startsWith("! DF TEST.FMT\n! 0 200 200 310 1\n"));
        assertTrue(label, label.endsWith("FORM\nPRINT\n" + PRINT_STORED));
        // Testing the printer also saves the address as the application's printer.
        assertEquals(MAC, app.ZebraPrinterMAC);
    }

    @Test
    public void settingsTestButtonRefusesAnAddressOfAnotherLength() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.ZebraPrinterText)).setText("00:11:22:33:44:5");
        settings.TestPrinterMAC(null);

        assertEquals("Kestrel MAC Address is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(PrinterDevice.sockets.isEmpty());
    }
}
