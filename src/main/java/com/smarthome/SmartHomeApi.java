/*
 * Wraps blocking HTTP calls to the backend and maps their JSON to simple classes with public
 * fields. get is the shared read path: it prefixes the base URL, adds the token header, throws on
 * a non-2xx status and returns the body text, which each typed getter passes to Gson before
 * unwrapping its data field. Acknowledging an alert uses a separate POST with an empty JSON body.
 * Every method blocks, so callers run them off the main thread.
 */
package com.smarthome;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for Smart Home backend API.
 */
public class SmartHomeApi {
    private static final String TAG = "SmartHomeApi";
    /**
     * Read from a JVM system property when it is set, otherwise the built-in default; evaluated
     * once when the class loads.
     */
    private static final String BASE_URL = System.getProperty("smarthome.base_url", "https://home.example");
    private static final String API_TOKEN = "YOUR_API_TOKEN";

    private final OkHttpClient client;
    private final Gson gson;

    public SmartHomeApi() {
        // Each timeout bounds one phase, so a stalled call fails with an exception after about 10
        // seconds in that phase instead of hanging the caller's thread.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        this.gson = new GsonBuilder().create();
    }

    public String get(String path) throws IOException {
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .addHeader("x-api-token", API_TOKEN)
                .build();
        // try-with-resources closes the response, releasing the connection, whether the block
        // returns or throws.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // A successful response with no body becomes an empty JSON object, which Gson maps to
            // a response whose data is null.
            return response.body() != null ? response.body().string() : "{}";
        }
    }

    // --- Dashboard ---
    public static class DashboardResponse { public boolean success; public DashboardData data; }
    /**
     * Field names must match the JSON keys exactly, because the Gson instance sets no naming
     * policy.
     */
    public static class DashboardData { public boolean mqtt; public SolarInfo solar; public AlertInfo alerts; }
    public static class SolarInfo { public double battery, panel, temperature, wind, gust; public long lastUpdate; public String charge, sunMode, internet; }
    public static class AlertInfo { public int total; public AlertsData[] items, recent; }

    // --- Solar ---
    public static class SolarResponse { public boolean success; public SolarFullData data; }
    public static class SolarFullData {
        /**
         * Solar values arrive as strings and are shown as they are, unlike the numeric fields of
         * SolarInfo.
         */
        public String v_battery, v_panel, v_backup, temperature;
        public String wind_speed, wind_gust, sun_azimuth, sun_altitude;
        public String sun_mode, charge_state, internet_status;
        public double lastUpdate;
    }

    // --- Alerts ---
    public static class AlertsResponse { public boolean success; public AlertsData[] data; }
    public static class AlertsData { public int id; public String alert_type, message, severity, created_at; public boolean acknowledged; }

    public DashboardData getDashboard() throws IOException {
        String json = get("/api/mobile/v1/dashboard");
        DashboardResponse resp = gson.fromJson(json, DashboardResponse.class);
        // Returns null when the response has no data field; callers treat that as no update.
        return resp.data;
    }

    public SolarFullData getSolar() throws IOException {
        String json = get("/api/mobile/v1/solar");
        SolarResponse resp = gson.fromJson(json, SolarResponse.class);
        return resp.data;
    }

    public AlertsData[] getAlerts() throws IOException {
        String json = get("/api/mobile/v1/alerts?limit=30");
        AlertsResponse resp = gson.fromJson(json, AlertsResponse.class);
        // Never returns null: a missing list becomes an empty array, which the alerts screen shows
        // as its empty message.
        return resp.data != null ? resp.data : new AlertsData[0];
    }

    /**
     * The alert id goes into the path; the return value reports only whether the status was 2xx,
     * and network failures throw.
     */
    public boolean ackAlert(int id) throws IOException {
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/mobile/v1/alerts/" + id + "/ack")
                .addHeader("x-api-token", API_TOKEN)
                .post(RequestBody.create("", MediaType.parse("application/json")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        }
    }
}
