package com.zendatra.sensorspy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.community.admob.AdMob;
import com.zendatra.sensorspy.plugin.SensorspyPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LIGHT = "window.dispatchEvent(new Event('onSetThemeLight'))";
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
}
