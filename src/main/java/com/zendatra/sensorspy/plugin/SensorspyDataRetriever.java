/*
 * Supplies the widget's JSON payload. A cached copy from WidgetDataModel is returned while it is
 * still fresh. Otherwise, when the network is available, it POSTs the stored auth data to the
 * status endpoint, stamps the reply with save-ts and caches it. If the fetch fails or there is no
 * network, it falls back to the cached copy. If there is no cached copy, it returns an object
 * whose only key is ERROR, which the widget provider shows as the message through getError.
 */
package com.zendatra.sensorspy.plugin;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorspyDataRetriever {

    public static final String ERROR = "ERROR";
    private static final String SAVE_TS = "save-ts";
    private static final String DEV = "http://10.0.2.2:8080/bier/api/sensorspy/widgetstatus";
    private static final String PROD = "https://status-host.example/api/widgetstatus";
    /**
     * The sensorspy.url system property overrides the default endpoint.
     */
    private static final String URL = System.getProperty("sensorspy.url", PROD);
    private static final int EXPIRY_MINUTES = 1;

    private Context context_;
    /**
     * One pattern both writes and parses save-ts, so the stored timestamps must keep this format.
     */
    private SimpleDateFormat df_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SensorspyDataRetriever(Context context) {
        this.context_ = context;
    }

    /**
     * For example: a fresh cache is returned without any network use, an expired cache while
     * offline is returned as is, and no cache while offline gives a NO_INTERNET error.
     */
    public JSONObject retrieve() {
        JSONObject data = WidgetDataModel.loadData(context_);
        if (data == null || isExpired(data)) {
            if (Utils.isNetworkAvailable(context_))
                return retrieveFromInternet(data);
            else
                return data == null ? error(WidgetDataModel.lang(context_, WidgetDataModel.LANGUAGE.NO_INTERNET)) : data;
        } else {
            return data;
        }
    }

    private JSONObject retrieveFromInternet(JSONObject inputData) {
        // The expired flag is cleared before the fetch, so after a failed fetch only the save-ts
        // age decides the next refresh.
        WidgetDataModel.setNotExpired(context_);
        return retrieveSensorspyData(inputData);
    }

    /**
     * Any failure in the request or in JSON parsing keeps the previous data, or gives SERVER_ERROR
     * when there is none.
     */
    private JSONObject retrieveSensorspyData(JSONObject inputData) {
        try {
            JSONObject json = retrieveData();
            Utils.put(json, SAVE_TS, formatDate(new Date()));
            WidgetDataModel.saveData(context_, json);
            return json;
        } catch (Exception e) {
        }
        return inputData == null ? error(WidgetDataModel.lang(context_, WidgetDataModel.LANGUAGE.SERVER_ERROR)) : inputData;
    }

    private JSONObject getDemoData() {
        String data = "{\"status\":200,\"ts\":\"2019-02-27 11:24:18\",\"data\":[{\"id\":1,\"name\":\"spindel1\"},{\"id\":327,\"name\":\"spindel2\",\"gravity\":1.061,\"gunit\":\"S\",\"temp\":20.1,\"tunit\":\"C\",\"temp-color\":\"FFe600\",\"recipe\":\"Smokin' Stout\",\"alcohol\":0.31,\"attenuation\":4},{\"id\":157,\"name\":\"Tilt\",\"gravity\":1.01,\"gunit\":\"S\",\"temp\":8.7,\"tunit\":\"C\",\"temp-color\":\"0084f0\",\"recipe\":\"Hazed and Confused IPA\",\"alcohol\":5.24,\"attenuation\":80}],\"save-ts\":\"2019-02-27 18:24:23\"}\n";
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A stored expired flag forces a refresh. A missing or unreadable save-ts also counts as
     * expired, because the exception lands in the catch. Otherwise, data older than
     * EXPIRY_MINUTES, as judged by Utils.isMinutesOld, is stale.
     */
    private boolean isExpired(JSONObject data) {
        if (WidgetDataModel.isExpired(context_))
            return true;
        try {
            Date saveDate = parseDate(data.getString(SAVE_TS));
            return Utils.isMinutesOld(saveDate, EXPIRY_MINUTES);
        } catch (Exception e) {
            return true;
        }
    }

    private JSONObject retrieveData() throws Exception {
        String result = retrieveURL(new URL(URL));
        return new JSONObject(result);
    }

    /**
     * Sends the auth JSON with a current ts as a POST body, with 5-second connect and read
     * timeouts. It returns the whole response with each line ending in "\n". The connection is
     * closed in finally even when writing or reading throws.
     */
    private String retrieveURL(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.connect();
        try {
            JSONObject body = WidgetDataModel.getAuth(context_);
            body.put("ts", formatDate(new Date()));
            byte[] b = body.toString().getBytes("UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(b);
            }

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line, result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line + "\n";
                }
                return result;
            }
        } finally {
            conn.disconnect();
        }
    }

    private String formatDate(Date date) {
        return df_.format(date);
    }
    private Date parseDate(String date) {
        try {
            return df_.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Builds the error form of the payload, which createLayoutDetails recognises through getError.
     */
    public static JSONObject error(String message) {
        JSONObject data = new JSONObject();
        Utils.put(data, ERROR, message);
        return data;
    }

    public static String getError(JSONObject inputData) {
        return inputData.has(ERROR) ? Utils.get(inputData, ERROR) : null;
    }
}
