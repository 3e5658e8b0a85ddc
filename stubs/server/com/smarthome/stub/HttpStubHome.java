/*
 * Stand-in for the home server that SmartHomeApi reads (the app's https://home.example, reached through
 * -Dsmarthome.base_url=http://127.0.0.1:<port>, or, as in the tests, -Dsmarthome.base_url=http://home.example
 * and the JVM's HTTP proxy settings): /api/mobile/v1/dashboard, /solar, /alerts,
 * /alerts/{id}/ack, /api/history/solar, /download/smarthome-version.json and /download/smarthome.apk.
 * Part of HttpStub. /api/* and the version file need the header x-api-token == token (else 401).
 * It simulates a solar-powered station: one sample every 5 minutes from 30 days before start up to the
 * current time (extended on each request). The sun position is computed for the station's place, the
 * panel voltage follows it under each day's cloud cover, the battery's charge integrates panel input
 * minus a constant load, wind follows a mean-reverting random walk, and a few days have an internet
 * outage. Alerts are raised when a sample crosses a threshold (battery < 11.8 V / < 11.5 V, gusts
 * >= 15 m/s, internet lost / back); alerts older than two days at start count as acknowledged.
 */
package com.smarthome.stub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HttpStubHome {

    public static class Sample {
        public long time;
        public double battery, panel, temperature, wind, gust, altitude, azimuth;
        /** null when the backup sensor gave no reading. */
        public Double backup;
        /** full / charging / balance / idle */
        public String charge;
        public boolean online;
    }

    public static class Alert {
        public int id;
        public long time;
        public String type, message, severity;
        public boolean acknowledged;
    }

    static final long STEP = 5 * 60 * 1000L;
    static final long DAY = 24 * 3600 * 1000L;
    private static final long SEED = 20261217L;
    /** Battery charge used per step (fraction of capacity). */
    private static final double LOAD = 0.0025;

    public String token = "YOUR_API_TOKEN";
    public int versionCode = 2;
    public String versionName = "1.1";
    /** Station position (degrees). */
    public double lat = 55.75, lon = 37.62;
    public final List<Sample> samples = new ArrayList<>();
    /** Oldest first. */
    public final List<Alert> alerts = new ArrayList<>();

    private double soc = 0.7, windNow = 3;
    private boolean lowArmed = true, critArmed = true, windArmed = true, wasOnline = true;
    private final Map<Long, Double> clearMean = new HashMap<>();

    HttpStubHome() {
        long now = System.currentTimeMillis();
        long first = now / STEP * STEP - 30 * DAY - STEP;
        Sample s = sample(first);
        samples.add(s);
        extendTo(now);
        for (Alert a : alerts) {
            if (a.time < now - 2 * DAY) a.acknowledged = true;
        }
    }

    /** Appends the samples due up to time t. */
    public synchronized void extendTo(long t) {
        long last = samples.get(samples.size() - 1).time;
        for (long x = last + STEP; x <= t; x += STEP) {
            Sample s = sample(x);
            samples.add(s);
            raiseAlerts(s);
        }
    }

    public synchronized Sample latest() {
        extendTo(System.currentTimeMillis());
        return samples.get(samples.size() - 1);
    }

    /** {altitude, azimuth from north} of the sun in degrees at time t. */
    double[] sun(long t) {
        double d = t / (double) DAY + 2440587.5 - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
        double dec = Math.asin(Math.sin(e) * Math.sin(l));
        double gmst = 18.697374558 + 24.06570982441908 * d;
        double h = Math.toRadians(gmst * 15 + lon) - ra;
        double la = Math.toRadians(lat);
        double alt = Math.asin(Math.sin(la) * Math.sin(dec) + Math.cos(la) * Math.cos(dec) * Math.cos(h));
        double az = Math.atan2(-Math.sin(h) * Math.cos(dec), Math.sin(dec) * Math.cos(la) - Math.cos(dec) * Math.sin(la) * Math.cos(h));
        return new double[]{Math.toDegrees(alt), (Math.toDegrees(az) + 360) % 360};
    }

    /** Mean of max(0, sin altitude) over a UTC day, for scaling the panel input to the season. */
    private double clearMean(long day) {
        Double m = clearMean.get(day);
        if (m == null) {
            double sum = 0;
            for (long x = day * DAY; x < (day + 1) * DAY; x += STEP) {
                sum += Math.max(0, Math.sin(Math.toRadians(sun(x)[0])));
            }
            m = sum / (DAY / STEP);
            clearMean.put(day, m);
        }
        return m;
    }

    private Sample sample(long t) {
        long day = Math.floorDiv(t, DAY);
        Random dr = new Random(SEED * 1000003L + day);
        double cloud = 0.45 + 0.55 * dr.nextDouble();
        double meanWind = 2 + 5 * dr.nextDouble();
        double dayTemp = dr.nextGaussian() * 3;
        boolean outage = dr.nextDouble() < 0.15;
        long outStart = day * DAY + dr.nextInt(288) * STEP, outEnd = outStart + (6 + dr.nextInt(13)) * STEP;
        Random sr = new Random(SEED ^ (t / STEP) * 0x9E3779B97F4A7C15L);

        Sample s = new Sample();
        s.time = t;
        double[] pos = sun(t);
        s.altitude = pos[0];
        s.azimuth = pos[1];
        double power = Math.max(0, Math.sin(Math.toRadians(pos[0]))) * cloud * (0.85 + 0.3 * sr.nextDouble());
        double mean = clearMean(day);
        double in = mean > 0 ? power / mean * LOAD * 1.45 : 0;
        double net = in - LOAD;
        soc = Math.max(0, Math.min(1, soc + net));
        if (in <= 0.0001) s.charge = "idle";
        else if (soc >= 0.999) s.charge = "full";
        else if (net > 0.0003) s.charge = "charging";
        else s.charge = "balance";
        s.battery = 11.4 + 1.6 * soc + sr.nextGaussian() * 0.02
                + (s.charge.equals("charging") ? 0.9 * Math.min(1, net / 0.004) : 0)
                + (s.charge.equals("full") ? 0.6 : 0) - (s.charge.equals("idle") ? 0.05 : 0);
        s.panel = power > 0 ? Math.max(0, 21.0 * (1 - Math.exp(-power * 10)) + sr.nextGaussian() * 0.1) : 0;
        s.backup = sr.nextDouble() < 0.02 ? null : 12.9 + sr.nextGaussian() * 0.03;
        double doy = (t % (365.25 * DAY)) / DAY;
        double hour = (t % DAY) / 3600000.0 + lon / 15;
        s.temperature = 6 - 14 * Math.cos(2 * Math.PI * (doy - 15) / 365.25) + 3 * Math.sin(2 * Math.PI * (hour - 9) / 24)
                + dayTemp + sr.nextGaussian() * 0.2;
        windNow = Math.max(0, windNow + 0.08 * (meanWind - windNow) + sr.nextGaussian() * 0.5);
        s.wind = windNow;
        s.gust = windNow * (1.25 + 0.35 * sr.nextDouble()) + sr.nextDouble();
        s.online = !(outage && t >= outStart && t < outEnd);
        return s;
    }

    private void raiseAlerts(Sample s) {
        if (s.battery >= 12.2) {
            lowArmed = true;
            critArmed = true;
        }
        if (s.battery < 11.5 && critArmed) {
            alert(s.time, "Батарея", "error", String.format(Locale.ROOT, "Критически низкое напряжение батареи: %.2f В", s.battery));
            critArmed = false;
            lowArmed = false;
        } else if (s.battery < 11.8 && lowArmed) {
            alert(s.time, "Батарея", "warning", String.format(Locale.ROOT, "Низкое напряжение батареи: %.2f В", s.battery));
            lowArmed = false;
        }
        if (s.gust < 10) windArmed = true;
        if (s.gust >= 15 && windArmed) {
            alert(s.time, "Ветер", "warning", String.format(Locale.ROOT, "Сильные порывы ветра: %.1f м/с", s.gust));
            windArmed = false;
        }
        if (s.online != wasOnline) {
            alert(s.time, "Интернет", s.online ? "info" : "error",
                    s.online ? "Подключение к интернету восстановлено" : "Нет подключения к интернету");
            wasOnline = s.online;
        }
    }

    private void alert(long t, String type, String severity, String message) {
        Alert a = new Alert();
        a.id = alerts.size() + 1;
        a.time = t;
        a.type = type;
        a.severity = severity;
        a.message = message;
        alerts.add(a);
    }

    private static Map<String, Object> json(Alert a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("alert_type", a.type);
        m.put("message", a.message);
        m.put("severity", a.severity);
        m.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.time)));
        m.put("acknowledged", a.acknowledged);
        return m;
    }

    /** Newest first, at most limit, only unacknowledged ones if asked. */
    private List<Object> alertList(int limit, boolean unackedOnly) {
        List<Object> out = new ArrayList<>();
        for (int i = alerts.size() - 1; i >= 0 && out.size() < limit; i--) {
            if (!unackedOnly || !alerts.get(i).acknowledged) out.add(json(alerts.get(i)));
        }
        return out;
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String f(String f, double v) {
        return String.format(Locale.ROOT, f, v);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("data", data);
        return m;
    }

    synchronized void handle(HttpStub.Req r) throws IOException {
        if (r.path.equals("/download/smarthome.apk")) {
            r.send(200, "application/vnd.android.package-archive", HttpStub.apk("com.smarthome", versionName));
            return;
        }
        if (!token.equals(r.header("x-api-token"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", false);
            m.put("error", "invalid token");
            r.json(401, m);
            return;
        }
        Sample s = latest();
        String p = r.path;
        boolean get = r.method.equals("GET");
        if (get && p.equals("/download/smarthome-version.json")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("versionCode", versionCode);
            m.put("versionName", versionName);
            r.json(200, m);
        } else if (get && p.equals("/api/mobile/v1/dashboard")) {
            Map<String, Object> solar = new LinkedHashMap<>();
            solar.put("battery", r2(s.battery));
            solar.put("panel", r2(s.panel));
            solar.put("temperature", r2(s.temperature));
            solar.put("wind", r2(s.wind));
            solar.put("gust", r2(s.gust));
            solar.put("lastUpdate", s.time);
            solar.put("charge", s.charge);
            solar.put("sunMode", s.altitude > 0 ? "day" : "night");
            solar.put("internet", s.online ? "online" : "offline");
            int unacked = 0;
            for (Alert a : alerts) {
                if (!a.acknowledged) unacked++;
            }
            Map<String, Object> al = new LinkedHashMap<>();
            al.put("total", unacked);
            al.put("items", alertList(30, true));
            al.put("recent", alertList(5, false));
            Map<String, Object> d = new LinkedHashMap<>();
            // the station's readings come over MQTT, which its internet link carries
            d.put("mqtt", s.online);
            d.put("solar", solar);
            d.put("alerts", al);
            r.json(200, ok(d));
        } else if (get && p.equals("/api/mobile/v1/solar")) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("v_battery", f("%.2f", s.battery));
            d.put("v_panel", f("%.2f", s.panel));
            d.put("v_backup", s.backup == null ? null : f("%.2f", s.backup));
            d.put("temperature", f("%.1f", s.temperature));
            d.put("wind_speed", f("%.1f", s.wind));
            d.put("wind_gust", f("%.1f", s.gust));
            d.put("sun_azimuth", f("%.1f", s.azimuth));
            d.put("sun_altitude", f("%.1f", s.altitude));
            d.put("sun_mode", s.altitude > 0 ? "day" : "night");
            d.put("charge_state", s.charge);
            d.put("internet_status", s.online ? "online" : "offline");
            d.put("lastUpdate", s.time / 1000.0);
            r.json(200, ok(d));
        } else if (get && p.equals("/api/mobile/v1/alerts")) {
            r.json(200, ok(alertList(Math.max(0, r.intParam("limit", 30)), false)));
        } else if (p.matches("/api/mobile/v1/alerts/\\d+/ack")) {
            if (!r.method.equals("POST")) {
                r.text(405, "POST only");
                return;
            }
            int id = Integer.parseInt(p.split("/")[5]);
            if (id < 1 || id > alerts.size()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("success", false);
                m.put("error", "no alert " + id);
                r.json(404, m);
                return;
            }
            alerts.get(id - 1).acknowledged = true;
            r.json(200, ok(json(alerts.get(id - 1))));
        } else if (get && p.equals("/api/history/solar")) {
            int hours = r.intParam("hours", 24);
            if (hours <= 0) hours = 24;
            long from = System.currentTimeMillis() - hours * 3600000L;
            List<Object> rows = new ArrayList<>();
            DateTimeFormatter iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            for (Sample x : samples) {
                if (x.time < from) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("recorded_at", OffsetDateTime.ofInstant(Instant.ofEpochMilli(x.time), ZoneId.systemDefault())
                        .truncatedTo(ChronoUnit.SECONDS).format(iso));
                m.put("v_battery", r2(x.battery));
                m.put("v_panel", r2(x.panel));
                m.put("v_backup", x.backup == null ? null : r2(x.backup));
                rows.add(m);
            }
            r.json(200, ok(rows));
        } else {
            r.text(404, "not found: " + p);
        }
    }
}
