/*
 * Calls the Sensorspy plugin's isDarkMode and share methods through Page's bridge, as the page
 * does, then checks the resolved data and the chooser Intent the activity starts. What the plugin
 * can find is set up with ShadowPackageManager: a browser that resolves the shared URL and one of
 * the app's own activities that resolves the text send. Plain text gives a chooser around a
 * text/plain ACTION_SEND that excludes the app's own component. A url call adds the browser's VIEW
 * intent as the single initial intent. A file call shares a content URI with a read grant.
 */
package com.zendatra.sensorspy.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.zendatra.sensorspy.MainActivity;
import com.zendatra.sensorspy.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SensorspyPluginTest {

    @Test
    public void isDarkModeFollowsTheSystem() throws Exception {
        // The first Page starts under the default qualifiers, so dark is false; the second starts
        // after +night.
        assertFalse(new Page().call("isDarkMode", "{}").getBoolean("dark"));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(new Page().call("isDarkMode", "{}").getBoolean("dark"));
    }

    @Test
    public void shareOpensAChooser() throws Exception {
        Page page = new Page();
        MainActivity activity = page.controller.get();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        String url = "https://example.com/device/327";
        // Registers exactly one package to resolve VIEW for this URL; the url case below expects
        // that package, and only it, among the initial intents.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), resolve("com.android.chrome", "Main"));
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello").setType("text/plain");
        // Makes the app's own "Own" activity a target for the text send, so the chooser must list
        // it in EXTRA_EXCLUDE_COMPONENTS.
        packages.addResolveInfoForIntent(send, resolve(activity.getPackageName(), "Own"));

        assertTrue(page.call("share", "{\"data\":\"hello\"}").getBoolean("value"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new Parcelable[]{new ComponentName(activity.getPackageName(), "Own")},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
        // Without url:true the chooser gets no initial intents.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        // The resolved value is not checked here; only the next started chooser is.
        page.call("share", "{\"data\":\"" + url + "\",\"url\":true}");
        Parcelable[] initial = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent chrome = (Intent) initial[0];
        assertEquals(1, initial.length);
        assertEquals(Intent.ACTION_VIEW, chrome.getAction());
        assertEquals(Uri.parse(url), chrome.getData());
        assertEquals("com.android.chrome", chrome.getPackage());

        File file = new File(activity.getFilesDir(), "brew.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("brew");
        }
        assertTrue(page.call("share", "{\"data\":\"file://" + file.getPath() + "\",\"file\":true}").getBoolean("value"));
        Intent stream = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = stream.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zendatra.sensorspy.fileprovider", uri.getAuthority());
        // The receiving app needs the read grant flag to open the content URI.
        assertTrue((stream.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Builds a ResolveInfo with only the package and class name set, which is all that the
     * registrations and the ComponentName comparison above use.
     */
    private static ResolveInfo resolve(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }
}
