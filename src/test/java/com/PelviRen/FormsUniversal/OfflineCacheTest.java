/*
 * Runs the stub forms server on a free port, opens the forms screen on it and sends manifest
 * requests through the screen's WebViewClient. The app downloads the listed files into a directory
 * under filesDir named after the base URL. It reports progress through
 * javascript:wrapperCacheUpdateStatus calls, which the tests read from the page's loaded list.
 */
package com.PelviRen.FormsUniversal;

import static com.PelviRen.FormsUniversal.FormsPage.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import formsserver.FormsServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    private FormsServer server;
    private String base;
    private FormsPage page;

    @Before
    public void setUp() throws Exception {
        server = ServerConfigurationActivityTest.startServer();
        base = "http://127.0.0.1:" + server.getPort() + "/";
        page = new FormsPage(base);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String manifest(String password) {
        return base + "data.php?action=manifest&username=demo&password=" + password;
    }

    private boolean live(String file) {
        return new File(page.activity.getFilesDir() + "/" + base + file).exists();
    }

    private void assertServed(String file, String mimeType) throws Exception {
        WebResourceResponse response = page.request(base + file);
        assertEquals(mimeType, response.getMimeType());
        // The intercepted request must return the same bytes and MIME type as the file in the stub
        // site.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/formsserver/site", file)), response.getData().readAllBytes());
    }

    @Test
    public void manifestFillsTheCacheThatThenServesTheFiles() throws Exception {
        page.request(manifest("secret"));
        await(() -> live("index.html") && live("pfmanage.css") && live("images/logo.png"));
        assertEquals("javascript:wrapperCacheUpdateStatus(1, 'All files downloaded into the wrapper')", page.last());
        // Success is reported once, not once per file.
        assertEquals(1, page.loaded.stream().filter(call -> call.contains("All files downloaded")).count());
        assertServed("pfmanage.css", "text/css");
        assertServed("images/logo.png", "image/png");

        // Asked again after a full download, the app reports 'Cache already updated'.
        page.request(manifest("secret"));
        await(() -> page.last().contains("Cache already updated"));
        assertEquals("javascript:wrapperCacheUpdateStatus(1, 'Cache already updated')", page.last());
    }

    @Test
    public void failedDownloadSaveOrCopyIsReportedAndTheNextRunUpdatesTheCache() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        page.request(manifest("secret"));
        // The manifest has arrived once its result waits on the main looper; then the server goes.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        server.stop();
        // Files fetched after the stop fail; the failure of logo.png is the first of the four
        // calls.
        await(() -> page.loaded.size() == 4);
        assertEquals("javascript:wrapperCacheUpdateStatus(2, 'logo.png FAILED!')", page.loaded.get(0));
        // Restarted on the same port, so base and the cache paths stay valid.
        server = FormsServer.start(Paths.get("stubs/formsserver/site"), server.getPort(), "demo", "secret");

        File sideObstacle = new File(page.activity.getFilesDir() + "/" + base.replaceAll("/$", "NEW/") + "index.html/in-the-way");
        assertTrue(sideObstacle.mkdirs());
        assertEquals("javascript:wrapperCacheUpdateStatus(3, 'There were errors downloading files')", run());
        assertFalse(live("index.html"));

        // The same obstacle in the live directory lets the downloads succeed but blocks copying
        // index.html into place.
        File liveObstacle = new File(page.activity.getFilesDir() + "/" + base + "index.html/in-the-way");
        assertTrue(sideObstacle.delete() && liveObstacle.mkdirs());
        assertEquals("javascript:wrapperCacheUpdateStatus(2, 'There were errors copying files')", run());

        // Removes the obstacle and the index.html directory that holds it, so the next run can
        // write the file.
        assertTrue(liveObstacle.delete() && liveObstacle.getParentFile().delete());
        assertEquals("javascript:wrapperCacheUpdateStatus(1, 'All files downloaded into the wrapper')", run());
        assertTrue(live("index.html"));
    }

    /** Asks for the manifest and gives the status the run ends with. */
    private String run() throws Exception {
        // Cleared so that last() reflects only this run's calls.
        page.loaded.clear();
        page.request(manifest("secret"));
        // Stops at the first call that holds status 1 or 2 or an errors message.
        await(() -> page.loaded.stream().anyMatch(call -> call.contains("(1,") || call.contains("(2,") || call.contains("errors")));
        return page.last();
    }

    @Test
    public void refusedLoginCachesNothing() throws Exception {
        page.request(manifest("wrong"));
        await(() -> page.last() != null);
        assertEquals("javascript:wrapperCacheUpdateStatus(2, 'Invalid User or Password')", page.last());
        assertFalse(live("pfmanage.css"));
    }
}
