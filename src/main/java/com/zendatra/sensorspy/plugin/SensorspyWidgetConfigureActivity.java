/*
 * Lets the user choose which device a newly placed widget shows, then stores that choice under the
 * widget id and queues a widget refresh. onCreate first sets a cancelled result, colours the
 * screen from the stored dark flag, reads the widget id from the launching intent and finishes at
 * once if it is missing. initView then shows a message when no one is logged in or there are no
 * devices, binds a device immediately when there is exactly one, and otherwise fills a spinner
 * whose OK button ends in setWidgetSpindel, which returns RESULT_OK with the original id.
 */
package com.zendatra.sensorspy.plugin;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendatra.sensorspy.plugin.sensorspycapacitorplugin.R;

import java.util.List;

/**
 * The configuration screen for the {@link SensorspyAppWidgetProvider SensorspyAppWidgetProvider} AppWidget.
 */
public class SensorspyWidgetConfigureActivity extends Activity {

    /**
     * Assigned only on the path with two or more devices.
     */
    private Spinner select_;
    private int widgetId_ = AppWidgetManager.INVALID_APPWIDGET_ID;

    View.OnClickListener clickListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            // When the button is clicked, store the selected spindel for this widget
            ArrayDisplayAdapter.ValueHolder<WidgetDataModel.Spindel> holder =
                    (ArrayDisplayAdapter.ValueHolder<WidgetDataModel.Spindel>) select_.getSelectedItem();
            // When the selected holder carries no value, nothing is saved and the screen stays
            // open.
            WidgetDataModel.Spindel spindel = holder.getValue();
            if (spindel != null) {
                setWidgetSpindel(spindel.id);
            }
        }
    };

    View.OnClickListener cancelListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            // The result stays CANCELED, so the host drops the widget it was placing.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setActionBarColour();

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.brewspy_configure);
        findViewById(R.id.cancel_button).setOnClickListener(cancelListener_);
        findViewById(R.id.ok_button).setOnClickListener(clickListener_);
        ((TextView) findViewById(R.id.select_label)).setText(lang(WidgetDataModel.LANGUAGE.SELECT));
        ((TextView) findViewById(R.id.info_label)).setText(lang(WidgetDataModel.LANGUAGE.SELECT_MSG));

        // Colours follow the stored dark flag from the web layer, not the system night mode.
        Boolean dark = WidgetDataModel.isDarkMode(this);
        findViewById(R.id.configure_container).setBackgroundColor(Color.parseColor(dark ? "#212121" : "#ffffff"));
        ((TextView) findViewById(R.id.select_label)).setTextColor(Color.parseColor(dark ? "#ffffff" : "#000000"));
        ((TextView) findViewById(R.id.info_label)).setTextColor(Color.parseColor(dark ? "#ffffff" : "#000000"));
        // The selected item's view is recoloured on every selection, because the spinner recreates
        // that view each time.
        setSpinnerColor(dark);

        initWidgetId();

        // Without a valid id the activity ends with the CANCELED result set above.
        if (widgetId_ != AppWidgetManager.INVALID_APPWIDGET_ID) {
            initView();
        } else {
            finish();
        }
    }

    private void setSpinnerColor(Boolean dark) {
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                ((TextView) parent.getChildAt(0)).setTextColor(dark ? Color.WHITE : Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        Spinner select = findViewById(R.id.select);
        select.setOnItemSelectedListener(onItemSelectedListener);
    }

    private String lang(WidgetDataModel.LANGUAGE name) {
        // lang falls back to the built-in English text when no stored translation exists.
        return WidgetDataModel.lang(getBaseContext(), name);
    }

    private void setWidgetSpindel(int spindelId) {
        // The mapping is saved before the update is queued so the update can look it up for this
        // widget id.
        WidgetDataModel.setWidgetSpindel(getApplicationContext(), widgetId_, spindelId);
        WidgetUpdateService.startActionUpdateAppWidgets(getApplicationContext());

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId_);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void initView() {
        // The checks run in order: login, then an empty device list, then the single-device
        // shortcut.
        if (!WidgetDataModel.isAuthenticated(getApplicationContext())) {
            setInvalid(lang(WidgetDataModel.LANGUAGE.PLEASE_LOGIN));
            return;
        }

        List<WidgetDataModel.Spindel> spindels = WidgetDataModel.getSpindels(getApplicationContext());
        if (spindels.isEmpty()) {
            setInvalid(lang(WidgetDataModel.LANGUAGE.NO_DEVICES) + "\n" + lang(WidgetDataModel.LANGUAGE.NO_DEVICES_MSG));
            return;
        }

        if (spindels.size() == 1) {
            // With exactly one device there is nothing to choose, so it is bound without showing
            // the spinner and the activity finishes with RESULT_OK.
            setWidgetSpindel(spindels.get(0).id);
            return;
        }

        select_ = findViewById(R.id.select);
        initType(spindels);
        findViewById(R.id.empty_view).setVisibility(View.GONE);
        findViewById(R.id.select_view).setVisibility(View.VISIBLE);
    }

    private void initWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An absent extra leaves the id INVALID_APPWIDGET_ID, which makes onCreate finish.
            widgetId_ = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    private void setActionBarColour() {
        // Any exception, such as one from a missing action bar, is swallowed so colouring can
        // never stop setup.
        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c62828")));
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);
        } catch (Exception ignored) {
        }
    }

    private void setInvalid(String reason) {
        // Switches to the message panel, hiding the selector, and shows the reason.
        TextView empty_text = findViewById(R.id.empty_text);

        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        findViewById(R.id.select_view).setVisibility(View.GONE);
        empty_text.setText(reason);
    }

    private void initType(List<WidgetDataModel.Spindel> spindels) {
        ArrayDisplayAdapter<WidgetDataModel.Spindel> adapter =
                new ArrayDisplayAdapter<>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                spindels, true);
        // The adapter's entry for a null value is labelled with the same SELECT text as the screen
        // heading.
        adapter.setNullDisplay(WidgetDataModel.lang(getBaseContext(), WidgetDataModel.LANGUAGE.SELECT));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        select_.setAdapter(adapter);
        select_.setSelection(0);
    }
}
