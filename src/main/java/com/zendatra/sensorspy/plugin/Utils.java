/*
 * Static helpers used across the plugin: blank checks, JSON access that returns fallbacks instead
 * of throwing, a check of whether a date is older than a number of minutes, a network check and
 * list joining.
 */
package com.zendatra.sensorspy.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final String TAG = "BREWSPYZ";

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static JSONObject toJSON(String value) {
        try {
            // Malformed input yields an empty object instead of an exception.
            return new JSONObject(value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String get(JSONObject json, String name) {
        try {
            // A missing key yields null instead of an exception.
            return json.getString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Moves the clock back by the given minutes and tests whether that instant is after then. For
     * example, with minutes 15 a date from 20 minutes ago gives true and one from 10 minutes ago
     * gives false.
     */
    public static boolean isMinutesOld(Date then, int minutes) {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -minutes);

         return cal.getTime().after(then);
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Each element goes through string concatenation, so null becomes "null"; for example
     * ["a","b","c"] with ", " gives "a, b, c", and an empty list gives "".
     */
    public static String join(List<?> parts, String delimiter) {
        if (parts.isEmpty()) {
            return "";
        }
        String out = "";

        for (int i = 0; i < parts.size() - 1; i++) {
            out += parts.get(i) + delimiter;
        }

        out += parts.get(parts.size() - 1);
        return out;
    }
}
