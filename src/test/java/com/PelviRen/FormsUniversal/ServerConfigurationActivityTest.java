/*
 * Tests the server configuration screen against the stub forms server on a free port. A connection
 * test shows a toast and enables Go only when the address served the forms page; Go then saves the
 * address and opens the forms screen. The other cases are a page sent in pieces, addresses that
 * are not forms servers, edits after a good test, and no network. startServer is shared with
 * OfflineCacheTest.
 */
package com.PelviRen.FormsUniversal;

import static com.PelviRen.FormsUniversal.FormsPage.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

import formsserver.FormsServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigurationActivityTest {
    private FormsServer server;
    private String base;
    private ServerConfigurationActivity activity;
    private EditText address;
    private Button go;

    static FormsServer startServer() throws Exception {
        // Port 0 lets the system pick a free port; demo and secret are the login the stub accepts.
        return FormsServer.start(Paths.get("stubs/formsserver/site"), 0, "demo", "secret");
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        base = "http://127.0.0.1:" + server.getPort() + "/";
        activity = Robolectric.buildActivity(ServerConfigurationActivity.class).setup().get();
        address = (EditText) activity.findViewById(R.id.serverAddress);
        go = (Button) activity.findViewById(R.id.buttonURL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String testConnection(String url) throws InterruptedException {
        // Reset first, so the await waits for this click's toast and not an earlier one.
        ShadowToast.reset();
        address.setText(url);
        activity.findViewById(R.id.buttonTestConnection).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formsServerEnablesGoThatSavesTheAddressAndOpensTheForms() throws Exception {
        assertEquals("Correctly connected", testConnection(base));
        assertTrue(go.isEnabled());

        go.performClick();
        SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        assertEquals(base, settings.getString("URLVALUE", null));
        // Saving also clears the not-configured flag.
        assertFalse(settings.getBoolean("is_not_configured", true));
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServerPageArrivingInPiecesStillConnects() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, so it can be written in parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write("<html><head>".getBytes());
                body.flush();
                Thread.sleep(300);
                // The stylesheet link arrives only in the second write, 300 ms later, so the check
                // has to read past the first piece.
                body.write("<link rel=\"stylesheet\" href=\"pfmanage.css\">".getBytes());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        slow.start();
        try {
            assertEquals("Correctly connected", testConnection("http://127.0.0.1:" + slow.getAddress().getPort() + "/"));
        } finally {
            // Stopped with no delay, whether or not the assertion passed.
            slow.stop(0);
        }
    }

    @Test
    public void goStaysOffForOtherPagesDeadAddressesAndEdits() throws Exception {
        // The stylesheet is served but is not the forms page, so Go stays off.
        testConnection(base + "pfmanage.css");
        assertFalse(go.isEnabled());
        // A dead address on port 1 also leaves Go off.
        testConnection("http://127.0.0.1:1/");
        assertFalse(go.isEnabled());

        testConnection(base);
        // Any edit after a successful test turns Go off again.
        address.append("x");
        assertFalse(go.isEnabled());

        // With no active network, the toast says so instead of giving a connection result.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals("No network connection available.", testConnection(base));
    }
}
