/*
 * Exposes calls from the Capacitor web layer that write login, language and theme data into the
 * widget preference store, ask the home-screen widget to refresh, open the system share sheet for
 * text, links or files, and report night mode and a pending deep-link launch. The write calls
 * follow one order: store through WidgetDataModel, broadcast an update to
 * SensorspyAppWidgetProvider, then resolve with {value: true}. Sharing builds a send intent, asks
 * the package manager which apps handle it and which can view it, and uses the answers to set the
 * chooser's exclusions and extra targets before starting it from the current activity.
 */
package com.zendatra.sensorspy.plugin;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@CapacitorPlugin(name = "Sensorspy")
public class SensorspyPlugin extends Plugin {

    @PluginMethod
    public void login(PluginCall call) {
        // The payload arrives as JSON text. Utils.toJSON turns malformed text into an empty
        // object, so a bad login stores "{}" and isAuthenticated then reports false.
        String data = call.getString("data");

        // Besides the auth payload, login copies the payload's "dark" field into the theme flag
        // and marks cached data as expired.
        WidgetDataModel.login(getContext(), Utils.toJSON(data));
        updateWidget();
        success(call);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // The auth string is blanked rather than removed, and loadJSON reads blank text as null,
        // so the widget sees the user as logged out.
        WidgetDataModel.logout(getContext());
        updateWidget();
        success(call);
    }

    @PluginMethod
    public void language(PluginCall call) {
        String data = call.getString("data");

        // No widget broadcast is sent here; the new strings are only read on the next lang()
        // lookup.
        WidgetDataModel.language(getContext(), Utils.toJSON(data));
        success(call);
    }

    @PluginMethod
    public void darkMode(PluginCall call) {
        Boolean dark = call.getBoolean("dark");

        // A missing or null "dark" argument counts as light mode.
        WidgetDataModel.setDarkMode(getContext(), dark != null && dark);
        updateWidget();
        success(call);
    }

    @PluginMethod
    public void share(PluginCall call) {
        String data = call.getString("data");
        Boolean url = call.getBoolean("url");
        Boolean file = call.getBoolean("file");
        if (file != null && file) {
            shareFile(data);
        } else {
            shareText(data, url != null && url);
        }

        // This resolves once the chooser is started, not after the user picks a target, and always
        // reports true.
        success(call);
    }

    @PluginMethod
    public void isDarkMode(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("dark", isDark());
        call.resolve(ret);
    }

    @PluginMethod
    public void checkSendIntentReceived(PluginCall call) {
        Intent intent = this.bridge.getActivity().getIntent();

        JSObject ret = new JSObject();
        // After the first read the launch intent's action is overwritten, so a given deep link is
        // reported once and later calls resolve with an empty object. Only the "brewspy" scheme
        // counts, and missing extras default to 0.
        if (!"intent handled".equals(intent.getAction())) {
            String scheme = intent.getScheme();
            if (scheme != null && scheme.equals("brewspy")) {
                ret.put("ts", intent.getLongExtra(WidgetDataModel.TS, 0));
                ret.put("id", intent.getIntExtra("spindel", 0));
                intent.setAction("intent handled");
            }
        }

        call.resolve(ret);
    }


    private void updateWidget() {
        updateDeviceWidget();
    }

    private void updateDeviceWidget() {
        // An explicit intent aimed only at this app's widget provider, carrying the standard
        // widget update action.
        Intent intent = new Intent(getContext(), SensorspyAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        getContext().sendBroadcast(intent);
    }

    private void success(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", true);
        call.resolve(ret);
    }

    private void shareText(String data, boolean url) {
        // Activities of this app are excluded from the chooser; for URL shares, view intents are
        // added as extra targets.
        final Intent intent = createSendIntent(data);
        final List<ComponentName> excludedComponents = getComponentsToExclude(intent);
        final List<Intent> initialIntents = getInitialComponents(intent, data, url);
        Intent chooser = createChooser(intent, initialIntents, excludedComponents);
        getActivity().startActivity(chooser);
    }

    private void shareFile(String data) {
        Activity activity = getActivity();
        File file = getFile(data);
        // The authority is the package name plus ".fileprovider" and must match a provider
        // declared by the app, otherwise FileProvider throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The resolver may return null when it cannot determine a type, and that null is passed on
        // to the intents.
        String type = activity.getContentResolver().getType(contentUri);
        Intent intent = createFileIntent(Intent.ACTION_SEND, contentUri, type);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.setType(type);

        // Apps that accept ACTION_SEND are left out of the extra VIEW targets, so each app appears
        // once: one that only opens the file is added as a view target, while one that handles
        // both appears only as a share target.
        Set<String> excludePackages = getAppsForShareFileIntent(intent);
        List<Intent> initialIntents = getInitialComponentsForShareFile(contentUri, type, excludePackages);

        Intent chooser = Intent.createChooser(intent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[]{}));
        activity.startActivity(chooser);
    }

    private Intent createFileIntent(String action, Uri contentUri, String type) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setDataAndType(contentUri, type);
        // Without the read grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private Set<String> getAppsForShareFileIntent(Intent intent) {
        Set<String> packages = new HashSet<>();
        List<ResolveInfo> packagesWithShare = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo share : packagesWithShare) {
            packages.add(share.activityInfo.packageName);
        }
        return packages;
    }

    private List<Intent> getInitialComponentsForShareFile(Uri contentUri, String type, Set<String> excludePackages) {
        List<Intent> intents = new ArrayList<>();
        Intent intent = createFileIntent(Intent.ACTION_VIEW, contentUri, type);
        List<ResolveInfo> packagesWithShare = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo share : packagesWithShare) {
            if (!excludePackages.contains(share.activityInfo.packageName)) {
                Intent newIntent = createFileIntent(Intent.ACTION_VIEW, contentUri, type);
                newIntent.setPackage(share.activityInfo.packageName);
                intents.add(newIntent);
            }
        }
        return intents;
    }

    private File getFile(String data) {
        String path = data;
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }

        return new File(path);
    }

    private Intent createSendIntent(String data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, data);
        intent.setType("text/plain");
        return intent;
    }

    private List<ComponentName> getComponentsToExclude(Intent intent) {
        List<ResolveInfo> resInfos = getContext().getPackageManager().queryIntentActivities(intent, 0);
        List<ComponentName> excludedComponents = new ArrayList<ComponentName>();

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                // The package is compared case-insensitively, and only this app's own activities
                // are excluded.
                if (resInfo.activityInfo.packageName.equalsIgnoreCase(getContext().getPackageName())) {
                    excludedComponents.add(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                }
            }
        }
        return excludedComponents;
    }

    private List<Intent> getInitialComponents(Intent intent, String data, boolean url) {
        List<Intent> initialIntents = new ArrayList<Intent>();

        // Plain-text shares get no extra targets.
        if (!url) {
            return initialIntents;
        }

        Intent urlIntent = createViewIntent(data);
        final List<ResolveInfo> resInfos = getContext().getPackageManager().queryIntentActivities(urlIntent, 0);

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                // Only the one browser package named here gets a direct view target, so the link
                // can be opened as well as sent.
                if (packageName.equals("com.android.chrome")) {
                    Intent short_url_intent = createViewIntent(data);
                    short_url_intent.setPackage(resInfo.activityInfo.packageName);
                    initialIntents.add(short_url_intent);
                }
            }
        }

        return initialIntents;
    }

    private Intent createChooser(Intent intent, List<Intent> initialIntents, List<ComponentName> excludedComponents) {
        Intent chooserIntent = Intent.createChooser(intent, null);

        // Each extra is added only when its list is non-empty.
        if (!excludedComponents.isEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents.toArray(new ComponentName[]{}));
        }
        if (!initialIntents.isEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[]{}));
        }

        return chooserIntent;
    }

    private Intent createViewIntent(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    private boolean isDark() {
        int uiMode = getContext().getResources().getConfiguration().uiMode;
        // Masking keeps only the night bits, so an undefined night mode counts as not dark. This
        // reads the system configuration, not the stored preference.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
