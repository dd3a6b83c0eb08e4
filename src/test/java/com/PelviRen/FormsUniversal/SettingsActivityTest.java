/*
 * Checks, under Robolectric, where values entered on the settings screen and in the printer
 * discovery list end up: on the application object, in the "MyPrefsFile" preferences, in a toast,
 * or as a started or finishing activity. JUnit makes a new instance for each test, so each test
 * gets a freshly set-up SettingsActivity from the field. Buttons are found by their exact visible
 * label, so renaming a label breaks these tests even when its id stays the same.
 */
package com.PelviRen.FormsUniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.PelviRen.FormsUniversal.ZebraHelpers.BluetoothDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The cast fails with a ClassCastException unless the manifest declares
     * PendragonUniversalApplication as the application class.
     */
    private final PendragonUniversalApplication app = (PendragonUniversalApplication) RuntimeEnvironment.getApplication();
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    /**
     * findViewsWithText matches any view whose text contains the label, ignoring case. The
     * equality check keeps only an exact match, so "Save" would skip "Save Kestrel" and "Save
     * printer". Each match is cast to TextView, because only text-bearing views are returned for
     * FIND_VIEWS_WITH_TEXT.
     */
    private void click(String label) {
        ArrayList<View> found = new ArrayList<View>();
        settings.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        // Reached only when no view's text equals the label exactly; the test then fails with the
        // label in the message.
        throw new AssertionError("no button " + label);
    }

    @Test
    public void settingsSaveTheDevicesAndTheToggles() {
        EditText kestrel = (EditText) settings.findViewById(R.id.KestrelDeviceText);
        // The last group has one hex digit, which makes 17 characters instead of 17 with a full
        // pair, so validation must reject it.
        kestrel.setText("00:11:22:33:44:5");
        click("Save Kestrel");
        assertEquals("Kestrel MAC Address is not valid", ShadowToast.getTextOfLatestToast());
        // An empty string means the bad address was not stored; on a fresh application the getter
        // gives "".
        assertEquals("", app.getKestrelMacAddress());
        kestrel.setText("00:11:22:33:44:55");
        click("Save Kestrel");
        // The full six-pair address passes validation and is kept.
        assertEquals("00:11:22:33:44:55", app.getKestrelMacAddress());

        ((EditText) settings.findViewById(R.id.ZebraPrinterText)).setText("AC:3F:A4:00:00:01");
        click("Save printer");
        assertEquals("AC:3F:A4:00:00:01", app.ZebraPrinterMAC);
        // The printer address must also be persisted under "ZebraPrinterMAC". The "" default makes
        // the assertion fail if the key was never written.
        assertEquals("AC:3F:A4:00:00:01", app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("ZebraPrinterMAC", ""));

        settings.findViewById(R.id.toggleBelvoMex).performClick();
        assertTrue(app.belvoMexBluetooth);
        click("Scan");
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // checked only once.
        assertEquals(BluetoothDiscovery.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click("Done");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void printerDiscoveryListsNearbyDevicesAndTheOneTappedBecomesThePrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled before the discovery screen is built, because its setup is expected
        // to start discovery (checked at 75).
        shadowOf(adapter).setEnabled(true);
        BluetoothDiscovery discovery = Robolectric.buildActivity(BluetoothDiscovery.class).setup().get();
        assertTrue(adapter.isDiscovering());
        for (String mac : new String[] { "AC:3F:A4:00:00:01", "AC:3F:A4:00:00:02" }) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            // Each device reaches the screen the way the system would send it, as an ACTION_FOUND
            // broadcast carrying the device as an extra.
            discovery.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Broadcasts are delivered on the main looper, so the list is filled only after idling;
        // counting before this line would give 0.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = discovery.getListView();
        assertEquals(2, list.getCount());
        // Position 1 is the second device broadcast, ...:02, so the list keeps arrival order and a
        // tap saves that address as the printer.
        shadowOf(list).performItemClick(1);
        assertEquals("AC:3F:A4:00:00:02", app.ZebraPrinterMAC);
        assertTrue(discovery.isFinishing());
    }
}
