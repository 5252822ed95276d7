package com.zendatra.sensorspy.plugin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.json.JSONObject;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class WidgetUpdateService extends JobIntentService {
    public static final String ACTION_UPDATE_APP_WIDGETS = "com.zendatra.brewspy.update-widget";
    /**
     * The same job id must be used for every enqueue of this service.
     */
    static final int JOB_ID = 1001;

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without this exact action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            handleActionUpdateAppWidgets();
        }
    }

    /**
     * Handle action UpdateAppWidgets in the provided background thread.
     */
    private void handleActionUpdateAppWidgets() {
        try {
            // When logged out the widgets get an error payload instead of a server request.
            if (!WidgetDataModel.isAuthenticated(getBaseContext())) {
                updateWidgets(SensorspyDataRetriever.error(
                        WidgetDataModel.lang(getBaseContext(), WidgetDataModel.LANGUAGE.NOT_LOGGED_IN)));
                return;
            }

            SensorspyDataRetriever dataRetriever = new SensorspyDataRetriever(getBaseContext());
            updateWidgets(dataRetriever.retrieve());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWidgets(JSONObject data) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, SensorspyAppWidgetProvider.class);
        // Refreshes every placed instance of the provider, not just the one that triggered the
        // job.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        SensorspyAppWidgetProvider.updateAllAppWidgets(this, appWidgetManager, appWidgetIds, data);
    }

    /**
     * Starts this service to perform action UpdateAppWidgets. If
     * the service is already performing a task this action will be queued.
     *
     * @see JobIntentService
     */
    public static void startActionUpdateAppWidgets(Context context) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction(ACTION_UPDATE_APP_WIDGETS);
        // Work is queued and handled off the main thread, so network retrieval in the handler is
        // allowed.
        enqueueWork(context, WidgetUpdateService.class, JOB_ID, intent);
    }

}
