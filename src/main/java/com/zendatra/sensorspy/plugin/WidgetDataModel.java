/*
 * A static store over one private SharedPreferences file. It holds the login payload as JSON text,
 * language strings, a dark flag, an expired flag, cached data and a device id per widget. Writers
 * use apply(). Readers reparse the stored text on each call through loadJSON, which returns null
 * for absent or blank text, so callers read that as logged out. login marks cached data as expired
 * and saveData clears the mark. Text lookups fall back to the English strings in LANGUAGE.
 */
package com.zendatra.sensorspy.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class handles the widget data.
// It can save the widget details and configuration, like the selected spindel id,
// the dark mode etc
public class WidgetDataModel {
    /**
     * Every key lives in this one file, so renaming it would leave existing settings unread.
     */
    private static final String PREFS = "brewspy-widget-preferences";
    private static final String PREF_KEY_AUTH = "auth";
    private static final String PREF_KEY_LANG = "lang";
    private static final String PREF_KEY_DATA = "data";
    private static final String PREF_KEY_EXPIRED = "expired";
    private static final String PREF_KEY_DARK = "dark";

    private static final String USERNAME = "username";
    private static final String TOKEN = "token";

    /**
     * The prefix is joined with the widget id, so widget 42 uses the key "widget-spindel-42".
     */
    private static final String PREF_WIDGET_SPINDEL = "widget-spindel-";
    public static final String TS = "ts";
    public static final int TAPLIST_ID = -1000;

    public String value = "";

    public WidgetDataModel(String value) {
        this.value = value;
    }

    public static void logout(Context context) {
        // Only the auth entry is blanked; language, cached data, flags and widget mappings are
        // kept.
        context
                .getSharedPreferences(WidgetDataModel.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_KEY_AUTH, "")
                .apply();
    }

    public static void login(Context context, JSONObject data) {
        // Setting expired to true marks any cached data as stale until saveData stores fresh data.
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_KEY_AUTH, data.toString())
                .putBoolean(PREF_KEY_DARK, isDarkMode(data))
                .putBoolean(PREF_KEY_EXPIRED, true)
                .apply();
    }

    public static void language(Context context, JSONObject data) {
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_KEY_LANG, data.toString())
                .apply();
    }

    public static void setDarkMode(Context context, boolean dark) {
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_DARK, dark)
                .apply();
    }

    private static final String FORCE_WIDGET = "forceWidget";

    /**
     * False when logged out, when the key is absent, or when its value cannot be read as a
     * boolean.
     */
    public static boolean isForceWidget(Context context) {
        try {
            JSONObject auth = getAuth(context);
            if (auth != null && auth.has(FORCE_WIDGET)) {
                return auth.getBoolean(FORCE_WIDGET);
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    public static JSONObject getAuth(Context context) {
        return loadJSON(context, PREF_KEY_AUTH);
    }

    /**
     * Reads the dark flag from the login payload; an absent or unreadable value counts as false.
     */
    private static boolean isDarkMode(JSONObject data) {
        try {
            if (data.has(PREF_KEY_DARK)) {
                return data.getBoolean(PREF_KEY_DARK);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static JSONObject getLanguage(Context context) {
        return loadJSON(context, PREF_KEY_LANG);
    }

    public static String lang(Context context, LANGUAGE name) {
        return lang(getLanguage(context), name);
    }

    /**
     * Any failure, including a null language object when nothing is stored, returns the English
     * text; with no stored "select" key, SELECT gives "Select a device".
     */
    public static String lang(JSONObject language, LANGUAGE name) {
        try {
            return language.getString(name.key);
        } catch (Exception e) {
            return name.english;
        }
    }

    /**
     * Returns an empty list when logged out or when there is no "spindels" key. A parse error
     * stops the loop but keeps the earlier entries, so if the third item lacks a "name" the first
     * two are still returned.
     */
    public static List<Spindel> getSpindels(Context context) {
        List<Spindel> spindels = new ArrayList<>();
        JSONObject auth = getAuth(context);
        if (auth == null) {
            return spindels;
        }

        if (!auth.has("spindels")) {
            return spindels;
        }

        try {
            JSONArray jsonSpindels = auth.getJSONArray("spindels");
            if (jsonSpindels != null) {
                for (int i = 0; i < jsonSpindels.length(); i++) {
                    JSONObject spindel = jsonSpindels.getJSONObject(i);
                    spindels.add(new Spindel(spindel.getInt("id"), spindel.getString("name")));
                }
            }
        } catch (Exception e) {
        }

        return spindels;
    }

    /**
     * True only when "taps" holds a non-empty array; an absent or malformed value gives false.
     */
    public static boolean hasTaps(Context context) {
        JSONObject auth = getAuth(context);
        if (auth == null) {
            return false;
        }

        if (!auth.has("taps")) {
            return false;
        }

        try {
            JSONArray jsonTaps = auth.getJSONArray("taps");
            if (jsonTaps != null && jsonTaps.length() > 0) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isAuthenticated(Context context) {
        JSONObject auth = getAuth(context);

        if (auth == null) {
            return false;
        }
        // Only the presence of both keys is checked, not their values.
        return auth.has(TOKEN) && auth.has(USERNAME);
    }

    public static void saveData(Context context, JSONObject data) {
        // Storing fresh data also clears the expired mark set by login.
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_KEY_DATA, data.toString())
                .putBoolean(PREF_KEY_EXPIRED, false)
                .apply();
    }

    /**
     * Clears the expired mark without replacing the cached data.
     */
    public static void setNotExpired(Context context) {
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_EXPIRED, false)
                .apply();
    }

    public static JSONObject loadData(Context context) {
        return loadJSON(context, PREF_KEY_DATA);
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean isExpired(Context context) {
        return context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_EXPIRED, false);
    }

    public static boolean isDarkMode(Context context) {
        return context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_DARK, false);
    }

    private static JSONObject loadJSON(Context context, String key) {
        String data = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key, null);
        // A blank value covers a missing key, the empty string written by logout, and whitespace.
        if (Utils.isBlank(data)) {
            return null;
        }

        return Utils.toJSON(data);
    }

    public static void setWidgetSpindel(Context context, int appWidgetId, int spindelId) {
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_WIDGET_SPINDEL + appWidgetId, spindelId)
                .apply();
    }

    public static void deleteWidgetSpindel(Context context, int appWidgetId) {
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_WIDGET_SPINDEL + appWidgetId)
                .apply();
    }


    /**
     * Returns -1 when no device has been chosen for this widget id.
     */
    public static int getWidgetSpindel(Context context, int appWidgetId) {
        return context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(PREF_WIDGET_SPINDEL + appWidgetId, -1);
    }

    /**
     * A device from the login payload's "spindels" array; toString returns the name so adapters
     * show it as the label.
     */
    public static class Spindel {
        public int id;
        public String name;

        public Spindel(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Each entry pairs a key looked up in the stored language JSON with the English text used when
     * that key is missing.
     */
    public enum LANGUAGE {
        ABV("abv", "ABV"),
        ATTN("attn", "Attn"),
        INVALID_DEVICE("invalid-device", "Invalid Device"),
        NO_DATA("no-data", "No Data"),
        NO_DEVICES("no-devices", "Not devices found!"),
        NO_DEVICES_MSG("no-devices-msg", "Please create a device in BrewSpy first"),
        NOTHING_ON_TAP("nothing-on-tap", "Nothing on tap"),
        NO_TAPS("no-taps", "Not taps found!"),
        NO_TAPS_MSG("no-taps-msg", "Please create a tap in BrewSpy first"),
        NO_INTERNET("no-internet", "No internet connection"),
        NOT_ACTIVE("not-active", "Not Active"),
        NOT_LOGGED_IN("not-logged-in", "Not logged in"),
        PLEASE_LOGIN("please-login", "Not logged in"),
        SELECT("select", "Select a device"),
        SELECT_MSG("select-msg", "After you add the widget you can resize it to reveal more info. To do that, touch and hold on the widget and a coloured border will appear allowing you to resize"),
        SERVER_ERROR("server-error", "Could not connect to server");


        public String key;
        public String english;

        LANGUAGE(String key, String english) {
            this.key = key;
            this.english = english;
        }
    }
}
