/*
 * Launches the app the way the home screen would and checks which screen follows the splash for
 * each state of the "MyPrefsFile" flags; it also checks the two first-run choices on the
 * validation screen. Robolectric resets the application and preferences for each test, so a test
 * that writes no flags behaves as a fresh install. launch() pins the splash delay to between 1900
 * and 2000 ms and hands back the next screen's intent. Tests then build that screen from the same
 * intent, so it sees what the app put into it.
 */
package com.PelviRen.FormsUniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartAndRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences file and mode the app reads, so flags written here before
     * launch() decide the route. commit() writes synchronously, so the values are in place before
     * the splash reads them.
     */
    private final SharedPreferences settings = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    /**
     * The main looper is idled in two steps to pin the delay: nothing has started after 1900 ms,
     * and the next screen has started by 2000 ms. The returned intent is taken off the queue, so a
     * caller can use it only once.
     */
    private Intent launch() {
        // This is the intent the package's launcher entry resolves to. Passing it to buildActivity
        // gives the splash the intent a real launch would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // idleFor moves the paused main looper's clock forward and runs only the messages due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void freshInstallShowsTheSplashForTwoSecondsWithOneAnalyticsHitThenTheFirstRunChoice() {
        assertTrue(app instanceof PendragonUniversalApplication);
        assertEquals(ValidationActivity.class.getName(), launch().getComponent().getClassName());
        // Tracker.send logs each hit under the tag "Analytics", so this count is the number of
        // hits sent: exactly one for the splash run.
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());
    }

    @Test
    public void wizardDoneWithoutServerOpensServerConfigurationWithoutBack() {
        // Only the wizard flag is written; "is_not_configured" stays unset, and that route leads
        // to server configuration.
        settings.edit().putBoolean("is_wizzard_enabled", false).commit();
        Intent next = launch();
        assertEquals(ServerConfigurationActivity.class.getName(), next.getComponent().getClassName());
        ServerConfigurationActivity server = Robolectric.buildActivity(ServerConfigurationActivity.class, next).setup().get();
        // With Back hidden, this entry into server configuration gives no way back to the wizard.
        assertEquals(View.GONE, server.findViewById(R.id.ButtonBack).getVisibility());
    }

    @Test
    public void savedServerOpensTheFormsScreen() {
        // With both flags false, the server counts as configured and the splash goes straight to
        // the forms screen.
        settings.edit().putBoolean("is_wizzard_enabled", false).putBoolean("is_not_configured", false).commit();
        assertEquals(WebViewActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void ownServerEndsTheWizardAndOpensServerConfiguration() {
        ValidationActivity validation = Robolectric.buildActivity(ValidationActivity.class).setup().get();
        validation.findViewById(R.id.buttonOwnServer).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerConfigurationActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only if choosing an own server actually wrote false.
        assertFalse(settings.getBoolean("is_wizzard_enabled", true));
        ServerConfigurationActivity server = Robolectric.buildActivity(ServerConfigurationActivity.class, next).setup().get();
        // When server configuration is reached from the validation screen, Back is shown and
        // returns to that screen.
        server.findViewById(R.id.ButtonBack).performClick();
        assertEquals(ValidationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoOpensTheFormsScreenOnTheDemoPage() {
        ValidationActivity validation = Robolectric.buildActivity(ValidationActivity.class).setup().get();
        validation.findViewById(R.id.buttonDemo).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity forms = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.text_WebViewToDemo),
                shadowOf((WebView) forms.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The default is true here, so this passes whether the demo choice wrote true or left the
        // flag unwritten; it fails only if false was written.
        assertTrue(settings.getBoolean("is_wizzard_enabled", true));
    }
}
