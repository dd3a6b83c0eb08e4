/*
 * Exercises the forms screen through FormsPage: drawer entries, the back and scan keys, and the
 * special request URLs the page uses to reach the camera, the RFID app, a Sensor Drone and a
 * Kestrel meter. Answers go back to the page as "javascript:" URLs, which tests read through
 * page.last() and page.loaded. pairOnly sets the Bluetooth state each device test needs. Work the
 * activity does on other threads (the photo request and the Kestrel reader) is waited for with
 * await or a future before anything is asserted.
 */
package com.PelviRen.FormsUniversal;

import static com.PelviRen.FormsUniversal.FormsPage.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final PendragonUniversalApplication app = (PendragonUniversalApplication) RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs whatever is queued on the main looper right now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth on, with only the device at mac paired. */
    private static BluetoothAdapter pairOnly(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // getRemoteDevice builds a device object for any valid address without discovery. Setting
        // the bonded set replaces the whole set, so a device paired in an earlier step of the same
        // test is dropped.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(mac)));
        return adapter;
    }

    @Test
    public void formsScreenLoadsTheServerStartPageAndOffersTheDrawer() {
        FormsPage page = new FormsPage("http://localhost/forms");
        // The server URL has no trailing slash; the start page is that URL plus
        // "/data.php?action=start".
        assertEquals("http://localhost/forms/data.php?action=start", shadowOf(page.webView).getLastLoadedUrl());
        ListView drawer = (ListView) page.activity.findViewById(R.id.navList);
        // There are five entries; they are tried below in order 0 to 4.
        assertEquals(5, drawer.getCount());

        shadowOf(drawer).performItemClick(0);
        assertEquals("http://localhost/forms/data.php?action=start", page.last());
        shadowOf(drawer).performItemClick(1);
        // Server configuration is started for a result and "from_webview" is set. The false
        // default means the flag must actually have been written as true.
        assertEquals(ServerConfigurationActivity.class.getName(), shadowOf(page.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("from_webview", false));
        shadowOf(drawer).performItemClick(2);
        assertEquals(SettingsActivity.class.getName(), shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(drawer).performItemClick(3);
        assertEquals(app.getString(R.string.text_WebViewToSupport), page.last());
        shadowOf(drawer).performItemClick(4);
        // The last entry opens a dialog with a custom view set.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom));
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        FormsPage page = new FormsPage("http://localhost/forms");
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exiting Pendragon Universal", shadowOf(ask).getTitle());
        // The negative button keeps the forms screen open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(!page.activity.isFinishing());
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click may queue work on the main looper, so that work is run before
        // checking that the screen finishes.
        idle();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void hardwareScanKeyScansABarcodeWithTheCameraApp() {
        FormsPage page = new FormsPage("http://localhost/forms");
        // The test presses the scan key as KEYCODE_UNKNOWN; the screen answers it by starting the
        // ZXing SCAN intent for a result.
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        IntentForResult scan = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(page.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_data", "A'1"));
        // The quote in "A'1" reaches the page escaped with a backslash as A\'1, so it does not end
        // the single-quoted JavaScript string.
        assertEquals("javascript:putScanData('A\\'1')", page.last());
        shadowOf(page.activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Nothing captured", ShadowToast.getTextOfLatestToast());
    }

    /** The device's media provider, which an app targeting an old SDK has its file URIs scanned by. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every method call on this provider gives an empty Bundle, and the other members return
         * null, 0 or true without storing anything. Any request the app makes to the "media"
         * authority therefore succeeds with no data.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void pageGetsThePhotoAsJpeg() throws Exception {
        final FormsPage page = new FormsPage("http://localhost/forms");
        // No activity handles image capture yet, so the photo request answers with an empty body.
        assertEquals(0, page.requestFromWebView("http://localhost/TAKEPICWITHCAMERA?quality=80").getData().available());

        // Registers MediaProvider under the "media" authority, so the app's media requests find a
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // This resolve entry makes the package manager report an app for ACTION_IMAGE_CAPTURE, so
        // the screen goes ahead with the capture.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The response is read only after this thread delivers the camera result below, so the
        // request runs on its own thread. Calling it here would leave the result undelivered.
        FutureTask<WebResourceResponse> request = new FutureTask<WebResourceResponse>(() -> page.request("http://localhost/TAKEPICWITHCAMERA?quality=80"));
        new Thread(request).start();

        // Polls until the capture intent has been started. peek leaves it in place for the get on
        // the next line.
        await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        IntentForResult shot = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The activity keeps the target file path in a static field. The test writes an 8×6 PNG
        // there, as a camera would save a photo.
        String photoPath = ReflectionHelpers.getStaticField(WebViewActivity.class, "mCurrentPhotoPath");
        try (FileOutputStream photo = new FileOutputStream(photoPath)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        // RESULT_OK comes with null data, since the image is already in the file.
        shadowOf(page.activity).receiveResult(shot.intent, Activity.RESULT_OK, null);

        byte[] jpeg = request.get(10, TimeUnit.SECONDS).getData().readAllBytes();
        // 0xFF 0xD8 is the JPEG start-of-image marker. Together with the width of 8 at 329, it
        // shows the PNG file was re-encoded and returned as JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(8, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void rfidScanUsesTheRfidAppOrOpensItsStorePage() throws Exception {
        FormsPage page = new FormsPage("http://localhost/forms");
        page.requestFromWebView("http://localhost/SCANMINIMERFID");
        // Without the RFID app installed, the request opens that app's store page.
        assertEquals(Uri.parse("market://details?id=com.eficid.rfidscanner.rfidmesnap"), shadowOf(page.activity).getNextStartedActivity().getData());

        PackageInfo rfidApp = new PackageInfo();
        rfidApp.packageName = "com.eficid.rfidscanner.rfidmesnap";
        // Once the package is installed, the same request starts RFID_SCAN for a result.
        shadowOf(app.getPackageManager()).installPackage(rfidApp);
        page.request("http://localhost/SCANMINIMERFID");
        IntentForResult scan = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("eficid.intent.action.RFID_SCAN", scan.intent.getAction());
        shadowOf(page.activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("RESULT", new ArrayList<String>(Arrays.asList("E2001", "E2002"))));
        // The result holds two tags, E2001 and E2002; only the last one, E2002, is passed to
        // putRFIDScanData.
        assertEquals("javascript:putRFIDScanData('E2002')", page.last());
    }

    @Test
    public void sensorDroneReadingsReachThePage() throws Exception {
        pairOnly("00:11:22:33:44:55");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.toggleSensorDrone);
        toggle.performClick();
        // The toggle lists the paired devices in a dialog. Item 0 is the only one, so the drone
        // connects to 00:11:22:33:44:55 while Bluetooth is on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(app.myDrone.isConnected);
        // The readings are set directly on the drone before the page asks for them.
        app.myDrone.temperatureFahrenheit = 71.5f;
        app.myDrone.pressurePascals = 101325f;
        app.myDrone.precisionGasPpm = 2.5f;

        FormsPage page = new FormsPage("http://localhost/forms");
        page.requestFromWebView("http://localhost/SENSORDRONE");
        // There is one call per reading, in the form "name,unit,value". Floats print with
        // Float.toString, so 101325f becomes "101325.0".
        assertEquals(Arrays.asList("javascript:addMeasuredObject('temperature,F,71.5')",
                "javascript:addMeasuredObject('pressure,Pa,101325.0')",
                "javascript:addMeasuredObject('precisionGas,pg,2.5')"), page.loaded);

        // A second click on the toggle disconnects the drone.
        toggle.performClick();
        assertTrue(!app.myDrone.isConnected);
    }

    @Test
    public void kestrelNeedsBluetoothOnAndTheDevicePaired() {
        BluetoothAdapter adapter = pairOnly("00:11:22:33:44:66");
        // The paired device is ...:66, but the Kestrel address is ...:77. With Bluetooth off, the
        // first request stops at "Enable Bluetooth".
        shadowOf(adapter).setEnabled(false);
        app.setKestrelMacAddress("00:11:22:33:44:77");
        FormsPage page = new FormsPage("http://localhost/forms");
        page.request("http://localhost/GETKESTRELSNAPSHOTDATA");
        assertEquals("Enable Bluetooth", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(true);
        page.request("http://localhost/GETKESTRELSNAPSHOTDATA");
        // Once Bluetooth is on, ...:77 is not bonded, so the request ends with this toast and no
        // connect thread is created.
        assertEquals("Device not found. Is it paired, discoverable and MAC correct?", ShadowToast.getTextOfLatestToast());
        assertEquals(null, page.activity.threadConnectToPaired);
    }

    /** The forms screen once the page has asked the paired Kestrel for a snapshot. */
    private FormsPage askPairedKestrel() throws InterruptedException {
        pairOnly("00:11:22:33:44:66");
        app.setKestrelMacAddress("00:11:22:33:44:66");
        FormsPage page = new FormsPage("http://localhost/forms");
        page.request("http://localhost/GETKESTRELSNAPSHOTDATA");
        // Waits until the read/write thread exists, since the connection to the paired ...:66 is
        // made off the main thread.
        await(() -> page.activity.writeOrRead != null);
        return page;
    }

    @Test
    public void kestrelClosingTheStreamEndsTheReaderWithoutACrash() throws Exception {
        Thread reader = askPairedKestrel().activity.writeOrRead;
        // The handler runs on the reader thread while this thread reads the list, so a thread-safe
        // list is used.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        reader.setUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        BluetoothSocket socket = ReflectionHelpers.getField(reader, "mmSocket");
        // Closing the feeder ends the socket's input stream, the way a device dropping the link
        // would.
        shadowOf(socket).getInputStreamFeeder().close();
        // Waits at most 5 seconds; an empty crash list then means the reader ended at end of
        // stream without throwing.
        reader.join(5000);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void kestrelSnapshotReachesThePageOneReadingACallWithTheLastFlagged() throws Exception {
        FormsPage page = askPairedKestrel();
        BluetoothSocket socket = ReflectionHelpers.getField(page.activity.writeOrRead, "mmSocket");
        byte[] asked = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(asked));
        // The snapshot request the app sends is the two bytes "S" and carriage return.
        assertEquals("S\r", new String(asked));
        // The reply holds prompt lines, a row of names, a row of units and a row of values. Column
        // by column this gives Temperature/F/70.1 and Humidity/%/45.0.
        shadowOf(socket).getInputStreamFeeder().write("> S\r\n> Temperature,Humidity\r\nF,%\r\n70.1,45.0\r\n> ".getBytes());
        await(() -> page.loaded.size() >= 2);
        // There is one call per column. The fourth argument is '0' for the first reading and '9'
        // for the last one.
        assertEquals(Arrays.asList("javascript:addMeasuredObject('Temperature','F','70.1','0')",
                "javascript:addMeasuredObject('Humidity','%','45.0','9')"), page.loaded);
    }
}
