/*
 * Starts MainActivity through Page and checks what its WebView is sent: both plugins are
 * registered at start, the theme event matches the night qualifier at start and after a
 * configuration change, and a view intent is reported only for the app's own link scheme.
 * Page.sent() clears what it returns, so a test reads it once to drop the start-up scripts before
 * checking a later step.
 */
package com.zendatra.sensorspy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.community.admob.AdMob;
import com.zendatra.sensorspy.plugin.SensorspyPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Scripts are compared by exact string equality, so any change in spacing or quoting on the
     * sending side fails these tests.
     */
    private static final String LIGHT = "window.dispatchEvent(new Event('onSetThemeLight'))";
    private static final String RECEIVED = "window.dispatchEvent(new Event('sendIntentReceived'))";
    private static final String DARK = "window.dispatchEvent(new Event('onSetThemeDark'))";

    @Test
    public void startRegistersPluginsAndSendsTheTheme() {
        Page page = new Page();
        assertTrue(page.bridge.getPlugin("Sensorspy").getInstance() instanceof SensorspyPlugin);
        assertTrue(page.bridge.getPlugin("AdMob").getInstance() instanceof AdMob);
        assertTrue(page.sent().contains(LIGHT));

        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(new Page().sent().contains(DARK));
    }

    @Test
    public void nightModeSwitchReachesTheRunningPage() {
        Page page = new Page();
        MainActivity activity = page.controller.get();
        // Drops the start-up scripts so that get(0) below sees only what the configuration change
        // sent.
        page.sent();

        RuntimeEnvironment.setQualifiers("+night");
        page.controller.configurationChange();
        // The same instance shows that the change reached the running activity rather than a
        // recreated one.
        assertSame(activity, page.controller.get());
        assertEquals(DARK, page.sent().get(0));

        RuntimeEnvironment.setQualifiers("+notnight");
        page.controller.configurationChange();
        assertEquals(LIGHT, page.sent().get(0));
    }

    @Test
    public void deepLinkIsReportedOnce() throws Exception {
        Page page = new Page();
        page.sent();

        // An https link is not reported: no event is sent, and the read resolves with an empty
        // object.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")));
        assertFalse(page.sent().contains(RECEIVED));
        assertEquals(0, page.call("checkSendIntentReceived", "{}").length());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("brewspy://device"))
                .putExtra("ts", 1234L).putExtra("spindel", 327);
        page.controller.newIntent(link);
        // The app link sends the received event first, then the current theme again.
        assertEquals(Arrays.asList(RECEIVED, LIGHT), page.sent());
        JSONObject received = page.call("checkSendIntentReceived", "{}");
        assertEquals(1234L, received.getLong("ts"));
        // The spindel extra is handed back under the key id.
        assertEquals(327, received.getInt("id"));
        // A second read is empty, so each link is handed over once.
        assertEquals(0, page.call("checkSendIntentReceived", "{}").length());
    }
}
