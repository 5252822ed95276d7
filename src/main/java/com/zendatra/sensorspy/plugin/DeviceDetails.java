/*
 * Reads a device's name, temperature, temperature unit and border colour as strings from one JSON
 * object. A missing key or a failed read leaves that field null.
 */
package com.zendatra.sensorspy.plugin;

import org.json.JSONObject;

public class DeviceDetails {
    public String name;
    public String temp;
    public String tunit;
    public String colour;

    public DeviceDetails(JSONObject data) {
        this.name = getString(data, "name");
        this.temp = getString(data, "temp");
        this.tunit = getString(data, "tunit");
        this.colour = getString(data, "colour");
    }

    /**
     * JSONObject.getString turns numbers into text, so a temp of 20.1 becomes "20.1".
     */
    private String getString(JSONObject data, String key) {
        try {
            if (data.has(key)) {
                return data.getString(key);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String name() {
        return name;
    }

}
