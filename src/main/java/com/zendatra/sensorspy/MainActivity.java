/*
 * Hosts the Capacitor web app and forwards two kinds of native events to its JavaScript as window
 * events. A new intent with the "brewspy" scheme, such as one from a widget tap, is stored as the
 * activity's intent and announced as 'sendIntentReceived'. The current dark or light theme is
 * announced on every new intent and on every configuration change.
 */
package com.zendatra.sensorspy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.admob.AdMob;
import com.zendatra.sensorspy.plugin.SensorspyPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacitor builds the bridge in onStart, so plugins registered here, after super.onCreate,
        // are loaded with it.
        this.registerPlugin(AdMob.class);
        this.registerPlugin(SensorspyPlugin.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String scheme = intent.getScheme();
        if (scheme != null && scheme.equals("brewspy")) {
            // Replacing the activity's intent means later reads of it return this intent rather
            // than the one that first launched the activity.
            this.bridge.getActivity().setIntent(intent);
            this.bridge.eval("window.dispatchEvent(new Event('sendIntentReceived'))", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
        // Runs for every new intent, whatever its scheme.
        broadcastDarkTheme();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        broadcastDarkTheme();
    }

    private void broadcastDarkTheme() {
        final String themeEvent = isDark() ? "onSetThemeDark" : "onSetThemeLight";
        this.bridge.eval("window.dispatchEvent(new Event('" + themeEvent + "'))", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    private boolean isDark() {
        // The mask keeps only the night bits of uiMode, so an undefined night mode counts as
        // light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

}
