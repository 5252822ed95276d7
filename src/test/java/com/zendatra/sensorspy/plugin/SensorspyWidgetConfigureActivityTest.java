/*
 * Opens SensorspyWidgetConfigureActivity the way the home screen does, after setting login,
 * language and dark mode through WidgetDataModel, then checks its views, result code and the
 * device stored for the widget. With no login or no devices it shows why and cancels. With one
 * device it chooses it and finishes at once. With several it shows a spinner whose first row is a
 * prompt, and OK only finishes once a device row is picked, storing the device and queuing the
 * widget update job. Stored state lives in the application context and carries over between the
 * opens within a test.
 */
package com.zendatra.sensorspy.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendatra.sensorspy.plugin.sensorspycapacitorplugin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorspyWidgetConfigureActivityTest.AndroidSpinner.class)
public class SensorspyWidgetConfigureActivityTest {
    /**
     * The application context shared by WidgetDataModel and the activities opened here, so stored
     * login and language apply to each later open.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Leaves setSelection to Android's own code, which tells the listener on layout, once the row
     * exists; Robolectric's own shadow tells it at once.
     */
    @Implements(AbsSpinner.class)
    public static class AndroidSpinner extends ShadowAdapterView {
    }

    @Before
    public void setUp() throws Exception {
        // Clears JobIntentService's cached scheduler so that the pending-job check below looks at
        // the scheduler of this test's application.
        WidgetTest.forgetSchedulers();
    }

    /** Opens the screen as the home screen does, for a widget. */
    private Activity open(int widgetId) {
        // The widget id extra is what the screen configures; without it the screen finishes
        // straight away, as the last test shows.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(SensorspyWidgetConfigureActivity.class, intent).setup().get();
    }

    private void login(String spindels) throws Exception {
        // Replaces the stored auth each time; only the spindels array changes between calls.
        WidgetDataModel.login(context, new JSONObject("{\"token\":\"b7e1c9\",\"username\":\"brewer\",\"spindels\":" + spindels + "}"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int result(Activity activity) {
        // Read from the shadow, which records whatever the activity passed to setResult.
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void showsWhyThereIsNothingToChoose() throws Exception {
        Activity activity = open(5);
        assertEquals("Not logged in", text(activity, R.id.empty_text));
        // Not logged in: the message is shown and the result stays canceled.
        assertEquals(Activity.RESULT_CANCELED, result(activity));

        // Logged in with an empty device list gives a different message from the not-logged-in
        // case.
        login("[]");
        activity = open(5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Not devices found!\nPlease create a device in BrewSpy first", text(activity, R.id.empty_text));
    }

    @Test
    public void choosesTheWidgetsDevice() throws Exception {
        login("[{\"id\":327,\"name\":\"Stout\"}]");
        Activity activity = open(5);
        // With exactly one device the screen finishes during setup, with no user action.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, result(activity));
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(327, WidgetDataModel.getWidgetSpindel(context, 5));

        login("[{\"id\":327,\"name\":\"Stout\"},{\"id\":157,\"name\":\"Tilt\"}]");
        // Only the select key is translated; info_label keeps SELECT_MSG's English text because
        // the language object has no key for it.
        WidgetDataModel.language(context, new JSONObject("{\"select\":\"Gerät wählen\"}"));
        activity = open(6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_view).getVisibility());
        assertEquals("Gerät wählen", text(activity, R.id.select_label));
        assertEquals(WidgetDataModel.LANGUAGE.SELECT_MSG.english, text(activity, R.id.info_label));
        Spinner select = activity.findViewById(R.id.select);
        // The spinner's first row is the translated prompt, so device rows start at index 1.
        assertEquals("Gerät wählen", ((TextView) select.getSelectedView()).getText().toString());

        activity.findViewById(R.id.ok_button).performClick();
        // OK while the prompt row is selected neither finishes nor stores a device; -1 means no
        // device.
        assertFalse(activity.isFinishing());
        assertEquals(-1, WidgetDataModel.getWidgetSpindel(context, 6));

        // Cancels every job so that the pending-job check below can only pass if this OK click
        // queued one.
        context.getSystemService(JobScheduler.class).cancelAll();
        // Row 0 is the prompt, row 1 is Stout (327) and row 2 is Tilt (157), so index 2 selects
        // device 157.
        select.setSelection(2);
        activity.findViewById(R.id.ok_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, result(activity));
        assertEquals(157, WidgetDataModel.getWidgetSpindel(context, 6));
        assertNotNull(shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(WidgetUpdateService.JOB_ID));
    }

    @Test
    public void cancelsClosesAndFollowsDarkMode() throws Exception {
        login("[{\"id\":327,\"name\":\"Stout\"},{\"id\":157,\"name\":\"Tilt\"}]");
        // Dark mode is stored before the screen opens, so the screen applies it while being
        // created.
        WidgetDataModel.setDarkMode(context, true);
        Activity activity = open(7);
        assertEquals(Color.parseColor("#212121"), ((ColorDrawable) activity.findViewById(R.id.configure_container).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.select_label)).getCurrentTextColor());

        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, result(activity));

        // Opened without any extras, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SensorspyWidgetConfigureActivity.class).setup().get().isFinishing());
    }
}
