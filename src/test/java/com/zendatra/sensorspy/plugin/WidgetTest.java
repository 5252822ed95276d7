/*
 * Runs the home-screen widget path: place() creates widgets in ShadowAppWidgetManager and binds
 * each to a device id, Page calls plugin methods (login, logout, language, darkMode) that queue
 * the update job, and runUpdateJob runs that work directly on a created WidgetUpdateService. The
 * service fetches through SensorspyDataRetriever from the status server that StandIn starts, and
 * the tests read the redrawn views back with getViewFor. Other cases cover the retriever's cache
 * rules, the widget's error messages and text sizing, a widget click reaching the page as a link,
 * and a deleted widget forgetting its device. setUp starts the server at most once per JVM and
 * clears JobIntentService's static scheduler map.
 */
package com.zendatra.sensorspy.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.zendatra.sensorspy.Page;
import com.zendatra.sensorspy.StandIn;
import com.zendatra.sensorspy.plugin.sensorspycapacitorplugin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * An account with two devices, Stout (327) and Tilt (157), whose data the server answers with.
     */
    static final String AUTH = "{\"token\":\"b7e1c9\",\"username\":\"brewer\","
            + "\"spindels\":[{\"id\":327,\"name\":\"Stout\"},{\"id\":157,\"name\":\"Tilt\"}]}";
    /**
     * An auth the server does not accept: widgets then show "Could not connect to server" and the
     * retriever keeps its cache.
     */
    static final String UNKNOWN = "{\"token\":\"000000\",\"username\":\"brewer\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager; it creates widgets and inflates their current
     * RemoteViews for reading.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void setUp() throws Exception {
        // Sets the sensorspy.url property that the retriever posts to, starting the server only on
        // the first call.
        StandIn.start();
        forgetSchedulers();
    }

    /**
     * JobIntentService keeps the JobScheduler that it first enqueued to in a static map, which
     * outlives a test here.
     */
    static void forgetSchedulers() throws Exception {
        // Reads a private static field by reflection; if the field is renamed, getDeclaredField
        // throws and every test here fails in setUp.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    static String data(String value) throws Exception {
        // Wraps the value as a JSON string, so data("not json") gives {"data":"not json"} and the
        // plugin itself must parse the inner text.
        return new JSONObject().put("data", value).toString();
    }

    private int place(int device) {
        int id = widgets.createWidget(SensorspyAppWidgetProvider.class, R.layout.brewspy_layout_single);
        // The device must be bound before the update job runs, which reads it per widget.
        WidgetDataModel.setWidgetSpindel(context, id, device);
        return id;
    }

    /** Runs the queued update job as the scheduler would. */
    private void runUpdateJob() {
        // Runs work posted to the main thread so the enqueue reaches the scheduler before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertNotNull("update job queued", shadowOf(scheduler).getPendingJob(WidgetUpdateService.JOB_ID));
        // Cancelling the job means the next runUpdateJob's assertNotNull only passes if a later
        // call queued a new one.
        scheduler.cancel(WidgetUpdateService.JOB_ID);
        // onHandleWork is called synchronously on this thread, so the widgets are redrawn when it
        // returns.
        Robolectric.buildService(WidgetUpdateService.class).create().get()
                .onHandleWork(new Intent(WidgetUpdateService.ACTION_UPDATE_APP_WIDGETS));
    }

    private TextView view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    /** The error message, or the device's title and temperature. */
    private String shown(int widget) {
        TextView error = view(widget, R.id.error_label);
        // A visible error label takes precedence; otherwise title and temperature are joined with
        // one space.
        if (error.getVisibility() == View.VISIBLE) {
            return error.getText().toString();
        }
        return view(widget, R.id.title).getText() + " " + view(widget, R.id.temp).getText();
    }

    private int background(int widget) {
        // The drawable resource the widget background was created from, which shows the state
        // colour and the dark or light variant.
        return shadowOf(widgets.getViewFor(widget).getBackground()).getCreatedFromResId();
    }

    @Test
    public void loginShowsTheAccountsDevices() throws Exception {
        int stout = place(327);
        int tilt = place(157);
        Page page = new Page();

        page.call("login", data(AUTH));
        runUpdateJob();
        assertEquals("Stout 20.1°C", shown(stout));
        assertEquals(R.drawable.background_blue, background(stout));
        // The second device shows N/A for its temperature and the red background.
        assertEquals("Tilt N/A", shown(tilt));
        assertEquals(R.drawable.background_red, background(tilt));

        // An auth that is not JSON leaves the widget showing "Not logged in".
        page.call("login", data("not json"));
        runUpdateJob();
        assertEquals("Not logged in", shown(stout));
    }

    @Test
    public void logoutShowsNotLoggedIn() throws Exception {
        int stout = place(327);
        Page page = new Page();
        page.call("login", data(AUTH));
        runUpdateJob();

        page.call("logout", "{}");
        runUpdateJob();
        assertEquals("Not logged in", shown(stout));
    }

    @Test
    public void languageShowsOnTheNextUpdate() throws Exception {
        int stout = place(327);
        Page page = new Page();

        // The first language object translates the not-logged-in message, shown after logout.
        page.call("language", data("{\"not-logged-in\":\"Nicht angemeldet\"}"));
        page.call("logout", "{}");
        runUpdateJob();
        assertEquals("Nicht angemeldet", shown(stout));

        // The second object has only no-data, and the message falls back to English, so each
        // language call replaces the earlier translations rather than adding to them.
        page.call("language", data("{\"no-data\":\"Keine Daten\"}"));
        page.call("logout", "{}");
        runUpdateJob();
        assertEquals("Not logged in", shown(stout));
    }

    @Test
    public void darkModeRedrawsTheWidgets() throws Exception {
        int stout = place(327);
        Page page = new Page();
        // Inserts "dark":true as the first key of the auth, giving {"dark":true,"token":...}, so
        // the login itself carries dark mode.
        page.call("login", data(AUTH.replace("{\"token\"", "{\"dark\":true,\"token\"")));
        runUpdateJob();
        assertEquals(Color.WHITE, view(stout, R.id.title).getCurrentTextColor());

        // darkMode without a dark key switches to light: black title and the light blue
        // background.
        page.call("darkMode", "{}");
        runUpdateJob();
        assertEquals(Color.BLACK, view(stout, R.id.title).getCurrentTextColor());
        assertEquals(R.drawable.background_blue, background(stout));

        page.call("darkMode", "{\"dark\":true}");
        runUpdateJob();
        assertEquals(Color.WHITE, view(stout, R.id.title).getCurrentTextColor());
        // In dark mode the temperature colour and the dark_ background variant change as well.
        assertEquals(Color.parseColor("#e0e0e0"), view(stout, R.id.temp).getCurrentTextColor());
        assertEquals(R.drawable.dark_background_blue, background(stout));
    }

    @Test
    public void retrieverKeepsTheCacheUntilItIsExpiredAndFetched() throws Exception {
        SensorspyDataRetriever retriever = new SensorspyDataRetriever(context);
        WidgetDataModel.login(context, new JSONObject(AUTH));
        // A cache saved now is fresh, so retrieve returns it without fetching.
        WidgetDataModel.saveData(context, cache(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        assertEquals("Cached", firstName(retriever.retrieve()));

        // A cache saved at an old time has expired, but with no active network retrieve still
        // returns it.
        WidgetDataModel.saveData(context, cache("2020-01-01 00:00:00"));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Cached", firstName(retriever.retrieve()));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Online again, but the server rejects this account, so the expired cache is kept.
        WidgetDataModel.login(context, new JSONObject(UNKNOWN));
        assertEquals("Cached", firstName(retriever.retrieve()));

        WidgetDataModel.login(context, new JSONObject(AUTH));
        // With a known account the fetch replaces the cache, and the new data is also saved, as
        // loadData shows.
        assertEquals("Stout", firstName(retriever.retrieve()));
        assertEquals("Stout", firstName(WidgetDataModel.loadData(context)));
    }

    private static JSONObject cache(String saveTs) throws Exception {
        // Shaped like a server answer plus the save-ts time that the retriever uses to judge
        // expiry.
        return new JSONObject("{\"status\":200,\"data\":[{\"id\":327,\"name\":\"Cached\"}],\"save-ts\":\"" + saveTs + "\"}");
    }

    private static String firstName(JSONObject status) throws Exception {
        return status.getJSONArray("data").getJSONObject(0).getString("name");
    }

    @Test
    public void widgetShowsWhyItHasNoDeviceAndSizesItsText() throws Exception {
        int stout = place(327);
        int unknown = place(999);
        Page page = new Page();
        page.call("login", data(UNKNOWN));
        runUpdateJob();
        assertEquals("Could not connect to server", shown(stout));

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the widget reports that before trying the server, even with a
        // valid auth.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.call("login", data(AUTH));
        runUpdateJob();
        assertEquals("No internet connection", shown(stout));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Options of 180 by 100 lead the update to size the title at 18sp and the temperature at
        // 24sp.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(stout, size);
        runUpdateJob();
        assertEquals("Stout 20.1°C", shown(stout));
        assertEquals(sp(18), view(stout, R.id.title).getTextSize(), 0.01);
        assertEquals(sp(24), view(stout, R.id.temp).getTextSize(), 0.01);
        // A device id that is not in the account's list shows "Invalid Device".
        assertEquals("Invalid Device", shown(unknown));
    }

    private float sp(int size) {
        // Converts sp to pixels with the test display's metrics, since getTextSize reports pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    @Test
    public void clickOpensTheAppOnTheWidgetsDevice() throws Exception {
        int tilt = place(157);
        Page page = new Page();
        page.call("login", data(AUTH));
        runUpdateJob();
        // Drops the scripts sent so far, so the check below sees only what the click sends.
        page.sent();

        widgets.getViewFor(tilt).performClick();
        // Hands the intent that the click started to the running activity, as the system delivers
        // a new intent.
        page.controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(page.sent().contains("window.dispatchEvent(new Event('sendIntentReceived'))"));
        // The link carries the clicked widget's device, 157.
        assertEquals(157, page.call("checkSendIntentReceived", "{}").getInt("id"));
    }

    @Test
    public void deletedWidgetForgetsItsDevice() {
        int stout = place(327);
        // An explicit broadcast to the provider class with the widget id, as the home screen sends
        // on removal.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, SensorspyAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, stout));
        // Runs the broadcast receiver, which is dispatched on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 means no device is stored for the widget any more.
        assertEquals(-1, WidgetDataModel.getWidgetSpindel(context, stout));
    }
}
