/*
 * Records pending widget view changes as maps keyed by view id. The widget provider later applies
 * them to RemoteViews. Each builder method returns this, and a later call for the same id replaces
 * the earlier value. error shows the error label and hides the main layout; notError does the
 * reverse.
 */
package com.zendatra.sensorspy.plugin;

import android.view.View;

import com.zendatra.sensorspy.plugin.sensorspycapacitorplugin.R;

import java.util.HashMap;
import java.util.Map;

public class LayoutDetails {
    public Map<Integer, Integer> visibility = new HashMap<>();
    public Map<Integer, Integer> size = new HashMap<>();
    public Map<Integer, Integer> tempColor = new HashMap<>();
    public Map<Integer, String> text = new HashMap<>();
    /**
     * A colour name such as "blue". Null leaves the default background.
     */
    public String border;

    public LayoutDetails() {
    }

    public LayoutDetails error(String message) {
        text.put(R.id.error_label, message);
        visibility.put(R.id.error_label, View.VISIBLE);
        visibility.put(R.id.layout, View.GONE);
        return this;
    }

    public LayoutDetails notError() {
        visibility.put(R.id.error_label, View.GONE);
        visibility.put(R.id.layout, View.VISIBLE);
        return this;
    }

    public LayoutDetails size(int id, Integer size) {
        this.size.put(id, size);
        return this;
    }

    public LayoutDetails tempColor(int id, Integer color) {
        this.tempColor.put(id, color);
        return this;
    }

    public LayoutDetails text(int id, String text) {
        this.text.put(id, text);
        return this;
    }

    public LayoutDetails visible(int id, boolean visible) {
        this.visibility.put(id, visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
