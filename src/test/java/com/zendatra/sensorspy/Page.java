package com.zendatra.sensorspy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The page's side of Capacitor's bridge: MainActivity started as the launcher starts it, plugin
 * calls made through the bridge's androidBridge interface, and the scripts the WebView is sent.
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    private final Scripts scripts;

    public Page() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        bridge = controller.get().getBridge();
        // The cast holds only while Scripts is the shadow Robolectric uses for WebView.
        scripts = Shadow.extract(bridge.getWebView());
    }

    /** The scripts evaluated since the last read, once the main thread ran what was posted to it. */
    public List<String> sent() {
        // Scripts posted to the main thread are evaluated only when its looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>(scripts.evaluated);
        // Each read empties the list, so a caller can drop what startup sent and then see only new
        // scripts.
        scripts.evaluated.clear();
        return sent;
    }

    /** Calls a Sensorspy method as the page does and returns the data that the call resolved. */
    public JSONObject call(String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // options goes in as raw JSON text. The callbackId is always "1", so the first fromNative
        // script read below is taken as the answer.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"Sensorspy\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Plugin calls run on the bridge's own thread, in order.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        // The wait's outcome is not checked; a call that never resolves ends in the AssertionError
        // below.
        done.await(10, TimeUnit.SECONDS);
        String prefix = "window.Capacitor.fromNative(";
        for (String script : sent()) {
            if (script.startsWith(prefix)) {
                // Strips the prefix and the closing parenthesis:
                // "window.Capacitor.fromNative({...})" gives "{...}".
                JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // A result without a data object throws JSONException rather than AssertionError.
                return result.getJSONObject("data");
            }
        }
        throw new AssertionError(method + " did not resolve");
    }

    /** Keeps every script that a WebView evaluates. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> evaluated = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            // Still hands the script to ShadowWebView.
            super.evaluateJavascript(script, callback);
        }
    }
}
