/*
 * Renders a home-screen widget for one device, using a JSON payload passed to updateAllAppWidgets.
 * For each widget id, it reads the widget's minimum size, looks up which device is bound to that
 * widget, and builds a LayoutDetails from the payload. It then applies that LayoutDetails to a
 * RemoteViews and attaches a tap intent that opens the main activity. The system callbacks do not
 * render anything themselves: they start WidgetUpdateService, and onDeleted removes each widget's
 * stored device binding.
 */
package com.zendatra.sensorspy.plugin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.zendatra.sensorspy.plugin.sensorspycapacitorplugin.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class SensorspyAppWidgetProvider extends AppWidgetProvider {

    /**
     * The payload key that holds the array of device objects.
     */
    public final static String DATA = "data";
    /**
     * The widget's minimum size in dp divided by this gives a cell count: 110dp gives 2 and 250dp
     * gives 5.
     */
    private static final int CELL_SIZE = 50;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, JSONObject data) {
        Bundle extras = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // If the options bundle has no entry, the size is 0, which makes both cell counts 0.
        int scaledWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int scaledHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        RemoteViews views = getWidgetView(context, appWidgetId, data, scaledWidth, scaledHeight);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static RemoteViews getWidgetView(Context context, int appWidgetId, JSONObject data, int scaledWidth, int scaledHeight) {
        int spindelId = WidgetDataModel.getWidgetSpindel(context, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.brewspy_layout_single);
        SensorspyAppWidgetProvider.updateViewText(context, views, data, spindelId, scaledWidth, scaledHeight);
        setClickListener(views, context, appWidgetId, spindelId);
        return views;
    }

    private static void setClickListener(RemoteViews views, Context context, int appWidgetId, int spindelId) {
        long timeStamp = System.currentTimeMillis();
        // The brewspy scheme is the one MainActivity.onNewIntent checks for.
        Intent intent = new Intent(context,  getMainActivity());
        intent.putExtra("spindel", spindelId);
        intent.putExtra("ts", timeStamp);
        // The data URI includes the device id, the current time and the widget id. Because intents
        // differ by their data, PendingIntent.getActivity with request code 0 does not return an
        // older matching PendingIntent that carries stale extras.
        intent.setData(Uri.withAppendedPath(Uri.parse("brewspy://widget/id/#"+spindelId + "/" + timeStamp),
                String.valueOf(appWidgetId)));
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.parentView, pi);
    }

    /**
     * Finds the activity by class name at run time. On failure it prints the stack trace and
     * returns null.
     */
    private static Class<?> getMainActivity() {
        Class<?> c = null;
        try {
            c = Class.forName("com.zendatra.sensorspy.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return c;
    }

    private static int cols(int width)  {
        return width/CELL_SIZE;
    }

    /**
     * Temperature size in sp, from the cell counts. For example, a 2x4 widget gets 20, a 4x2
     * widget gets 24 and a 4x3 widget gets 36.
     */
    private static int getTextSize(int height, int width) {
        if (width <= 2) {
            return 20;
        } else if (height <= 2) {
            return 24;
        } else {
            return 36;
        }
    }

    /**
     * Title size in sp. A zero width, as when size options are missing, falls through to the
     * height checks.
     */
    private static int getTitleSize(int height, int width) {
        if (width == 1) {
            return 14;
        } else if (width == 2) {
            return 16;
        } else if (height <= 2) {
            return 18;
        } else {
            return 26;
        }
    }

    /**
     * The steps are applied in this order: visibility, text, sizes, theme colours, per-view
     * colours, then background. The tempColor entries come after setTextColors, so they override
     * the theme colour of those views.
     */
    private static void updateViewText(Context context, RemoteViews views, JSONObject data, int id, int scaledWidth, int scaledHeight) {
        boolean isDark = WidgetDataModel.isDarkMode(context);
        LayoutDetails layoutDetails = createLayoutDetails(context, data, id, scaledWidth, scaledHeight);
        for (Integer viewId: layoutDetails.visibility.keySet()) {
            views.setViewVisibility(viewId, layoutDetails.visibility.get(viewId));
        }
        for (Integer viewId: layoutDetails.text.keySet()) {
            views.setTextViewText(viewId, layoutDetails.text.get(viewId));
        }
        for (Integer viewId: layoutDetails.size.keySet()) {
            views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, layoutDetails.size.get(viewId));
        }
        setTextColors(views, isDark);
        for (Integer viewId: layoutDetails.tempColor.keySet()) {
            views.setTextColor(viewId, layoutDetails.tempColor.get(viewId));
        }
        setBorderColor(views, layoutDetails.border, isDark);
    }

    private static void setTextColors(RemoteViews views, boolean isDark) {
        // Each value is six hex digits, which getColor turns into an opaque colour.
        views.setTextColor(R.id.error_label, getColor(isDark ? "ffffff" : "696969"));
        views.setTextColor(R.id.title, getColor(isDark ? "ffffff" : "000000"));
        views.setTextColor(R.id.title_single_line, getColor(isDark ? "ffffff" : "000000"));
        views.setTextColor(R.id.temp, getColor(isDark ? "e0e0e0" : "777777"));
        views.setTextColor(R.id.inactive, getColor(isDark ? "bdbdbd" : "999999"));
        views.setTextColor(R.id.subtitle, getColor(isDark ? "bdbdbd" : "999999"));
    }

    private static void setBorderColor(RemoteViews views, String colour, boolean isDark) {
        Integer border = getBorderLayout(colour, isDark);
        if (border != null) {
            views.setInt(R.id.parentView, "setBackgroundResource", border);
        }
    }

    /**
     * Colour names match without regard to case. A null or unrecognised name gets the plain
     * background for the current theme.
     */
    private static Integer getBorderLayout(String colour, boolean isDark) {
        if (colour != null) {
            if (colour.equalsIgnoreCase("black")) return isDark ? R.drawable.dark_background_black : R.drawable.background_black;
            if (colour.equalsIgnoreCase("blue")) return isDark ? R.drawable.dark_background_blue : R.drawable.background_blue;
            if (colour.equalsIgnoreCase("green")) return isDark ? R.drawable.dark_background_green : R.drawable.background_green;
            if (colour.equalsIgnoreCase("orange")) return isDark ? R.drawable.dark_background_orange : R.drawable.background_orange;
            if (colour.equalsIgnoreCase("red")) return isDark ? R.drawable.dark_background_red : R.drawable.background_red;
            if (colour.equalsIgnoreCase("yellow")) return isDark ? R.drawable.dark_background_yellow : R.drawable.background_yellow;
            if (colour.equalsIgnoreCase("pink")) return isDark ? R.drawable.dark_background_pink : R.drawable.background_pink;
            if (colour.equalsIgnoreCase("purple")) return isDark ? R.drawable.dark_background_purple : R.drawable.background_purple;
        }
        return isDark ? R.drawable.dark_background : R.drawable.background;
    }

    /**
     * The checks run in order, and the first failure decides the error text: no payload gives
     * NO_DATA, an ERROR entry in the payload shows its message, and a device id missing from the
     * array gives INVALID_DEVICE.
     */
    private static LayoutDetails createLayoutDetails(Context context, JSONObject inputData, int id, int scaledWidth, int scaledHeight) {
        LayoutDetails ld = new LayoutDetails();
        if (inputData == null)
            return ld.error(WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.NO_DATA));

        String error = SensorspyDataRetriever.getError(inputData);
        if (error != null)
            return ld.error(error);

        DeviceDetails data = getSpindel(inputData, id);
        if (data == null)
            return ld.error(WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.INVALID_DEVICE));

        int width = cols(scaledWidth);
        int height = cols(scaledHeight);

        // The inactive label is hidden, but its localized text is still set below.
        ld.notError().visible(R.id.temp, true)
                .visible(R.id.inactive, false)
                .size(R.id.title, getTitleSize(height, width));
        int csize = getTextSize(height, width);
        ld.size(R.id.temp, csize);
        ld.text(R.id.title, data.name());
        ld.text(R.id.inactive, WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.NOT_ACTIVE));
        // For example, temp "20.1" with tunit "C" shows "20.1°C".
        if (data.temp != null) {
            ld.text(R.id.temp, data.temp + "\u00B0" + data.tunit);
        } else {
            ld.text(R.id.temp, "N/A");
        }
        if (data.colour != null) {
            ld.border = data.colour;
        }

        return ld;
    }

    private static int getColor(String color) {
        return Color.parseColor("#" + color);
    }

    private static DeviceDetails getSpindel(JSONObject inputData, int spindelId) {
        JSONObject spindelData = getSpindelJSON(inputData, spindelId);
        if (spindelData == null)
            return null;
        return new DeviceDetails(spindelData);
    }

    /**
     * Returns the first item whose id equals spindelId. A missing data array, or any read
     * exception such as an item without an id, ends the search with null.
     */
    public static JSONObject getSpindelJSON(JSONObject inputData, int spindelId) {
        try {
            if (!inputData.has(DATA))
                return null;
            JSONArray data = inputData.getJSONArray(DATA);
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                int id = item.getInt("id");
                if (id == spindelId)
                    return item;
            }
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    public static void updateAllAppWidgets(Context context, AppWidgetManager appWidgetManager,
                                           int[] appWidgetIds, JSONObject data) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, data);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rendering needs fresh data, so every update request is handed to the service.
        WidgetUpdateService.startActionUpdateAppWidgets(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        WidgetUpdateService.startActionUpdateAppWidgets(context);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id: appWidgetIds) {
            // Removes the stored device binding of each deleted widget.
            WidgetDataModel.deleteWidgetSpindel(context, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast the provider receives starts the update service before super dispatches
        // it to the callbacks above.
        WidgetUpdateService.startActionUpdateAppWidgets(context);
        super.onReceive(context, intent);
    }
}
