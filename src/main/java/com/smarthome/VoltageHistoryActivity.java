/*
 * Shows battery, solar panel and backup supply voltage history as three line charts, with a row of
 * buttons to choose how many hours back to load. onCreate builds the buttons and starts the first
 * load; selectPeriod restyles the buttons and loads again. loadData fetches JSON on a worker
 * thread and hands it to parseAndDisplay on the main thread. parseAndDisplay keeps at most one row
 * per 30-minute bucket, builds the point labels, timestamps and chart entries, then calls
 * setupChart and linkCharts. The fields currentHours, timeLabels, timestamps and entriesPerDay are
 * shared state between the load, the axis formatters and the gesture sync.
 */
package com.smarthome;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VoltageHistoryActivity extends AppCompatActivity {

    private SmartHomeApi api;
    private Handler handler;
    /**
     * The three charts share one x scale, the point index in the bucketed data, so linkCharts can
     * keep their visible windows aligned.
     */
    private LineChart chartBattery, chartPanel, chartBackup;
    private View loadingView;
    private ScrollView chartsLayout;
    private TextView tvDataRange;
    private TextView tvTitle;
    private LinearLayout periodButtons;
    /**
     * Holds one label per bucketed point, indexed by point position; an entry is empty when that
     * point's time could not be parsed.
     */
    private List<String> timeLabels = new ArrayList<>();
    /**
     * Holds the epoch milliseconds of each bucketed point, at the same index as timeLabels, with 0
     * for an unparsable time; updateDateRange reads it.
     */
    private List<Long> timestamps = new ArrayList<>();
    /**
     * Set while one chart's gesture is being copied to the others, so nested listener calls return
     * at once.
     */
    private boolean syncing = false;
    /**
     * Also read by the posted callbacks in loadData to drop results for a period that is no longer
     * selected.
     */
    private int currentHours = 168; // default 7 days

    /**
     * The three PERIOD_ arrays are parallel: index i gives the hours, the button text and the
     * title text of one period.
     */
    private static final int[] PERIOD_HOURS = {24, 72, 168, 336, 720};
    private static final String[] PERIOD_LABELS = {"24ч", "3 дня", "7 дней", "14 дней", "30 дней"};
    private static final String[] PERIOD_TITLES = {"24 часа", "3 дня", "7 дней", "14 дней", "30 дней"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Напряжения");

        api = new SmartHomeApi();
        handler = new Handler(Looper.getMainLooper());

        chartBattery = findViewById(R.id.chart_battery);
        chartPanel = findViewById(R.id.chart_panel);
        chartBackup = findViewById(R.id.chart_backup);
        loadingView = findViewById(R.id.loading_view);
        chartsLayout = findViewById(R.id.charts_layout);
        tvDataRange = findViewById(R.id.tv_data_range);
        tvTitle = findViewById(R.id.tv_chart_title);
        periodButtons = findViewById(R.id.period_buttons);

        // Создаём кнопки периода
        for (int i = 0; i < PERIOD_HOURS.length; i++) {
            // Copied into finals because the click lambda captures them.
            final int idx = i;
            final int hours = PERIOD_HOURS[i];
            TextView btn = new TextView(this);
            btn.setText(PERIOD_LABELS[i]);
            btn.setPadding(20, 8, 20, 8);
            btn.setTextSize(12);
            btn.setTextColor(Color.parseColor("#8b8fa3"));
            // Index 2 is the 168-hour period, so the highlighted button matches the initial
            // currentHours.
            btn.setBackground(createPeriodButtonBg(i == 2)); // default 7 days active
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setOnClickListener(v -> selectPeriod(idx));
            periodButtons.addView(btn);
        }

        // The first load uses the default period; later loads come only from button clicks.
        loadData(currentHours);
    }

    /**
     * Builds a fresh rounded background per call; the active style has a thicker, brighter stroke.
     */
    private GradientDrawable createPeriodButtonBg(boolean active) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(6);
        if (active) {
            gd.setStroke(2, Color.parseColor("#6c8cff"));
            gd.setColor(Color.parseColor("#1c1f2e"));
        } else {
            gd.setStroke(1, Color.parseColor("#2a2d3e"));
            gd.setColor(Color.parseColor("#161922"));
        }
        return gd;
    }

    /**
     * Relies on the button at child index i having been created from PERIOD_HOURS[i] in onCreate.
     */
    private void selectPeriod(int index) {
        currentHours = PERIOD_HOURS[index];
        // Обновляем стили кнопок
        for (int i = 0; i < periodButtons.getChildCount(); i++) {
            View btn = periodButtons.getChildAt(i);
            btn.setBackground(createPeriodButtonBg(i == index));
            ((TextView)btn).setTextColor(Color.parseColor(i == index ? "#6c8cff" : "#8b8fa3"));
        }
        loadData(currentHours);
    }

    private void loadData(int hours) {
        loadingView.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        // The title always names the selected period, falling back to index 0 if the hours match
        // no entry.
        if (tvTitle != null) tvTitle.setText("Напряжения — " + PERIOD_TITLES[getIndexForHours(hours)] + " (шаг 30 мин)");

        // The request runs off the main thread. Results are posted to the main looper because
        // views may only be changed there. Earlier requests are not cancelled; a result for a
        // period that is no longer selected is dropped.
        new Thread(() -> {
            try {
                String json = api.get("/api/history/solar?hours=" + hours);
                handler.post(() -> {
                    if (hours != currentHours) return;
                    loadingView.setVisibility(View.GONE);
                    chartsLayout.setVisibility(View.VISIBLE);
                    parseAndDisplay(json, hours);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (hours != currentHours) return;
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /** The zone of an ISO time's offset ("+03:00", "-05:00"); 'Z' or no offset gives UTC. */
    private static TimeZone zoneOf(String iso) {
        // The largest of the two indexes is the last sign in the string, which is the offset sign
        // when one is present.
        int i = Math.max(iso.lastIndexOf('+'), iso.lastIndexOf('-'));
        // The '-' signs of the date part lie before index 10.
        return TimeZone.getTimeZone(i > 10 ? "GMT" + iso.substring(i) : "GMT");
    }

    /**
     * Linear search over the five periods; any hours value not in the table maps to index 0.
     */
    private int getIndexForHours(int hours) {
        for (int i = 0; i < PERIOD_HOURS.length; i++) {
            if (PERIOD_HOURS[i] == hours) return i;
        }
        return 0;
    }

    /**
     * Must run on the main thread, since it shows toasts and changes the charts; any exception in
     * it ends with one generic toast.
     */
    private void parseAndDisplay(String json, int hours) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing or false "success" flag leaves the charts as they were, with no message.
            if (!root.has("success") || !root.get("success").getAsBoolean()) return;

            JsonArray rawData = root.getAsJsonArray("data");
            if (rawData == null || rawData.size() == 0) {
                Toast.makeText(this, "Нет данных", Toast.LENGTH_SHORT).show();
                return;
            }

            // ========== АГРЕГАЦИЯ: берём 1 точку на 30 минут ==========
            JsonArray data = new JsonArray();
            // Only the previous kept row's bucket is compared, so rows are expected in time order;
            // an earlier time arriving after a later one starts a new point.
            long lastBucketStart = -1;
            // 30 × 60 × 1000 = 1,800,000 ms per bucket.
            final long BUCKET_MS = 30 * 60 * 1000; // 30 минут в мс

            for (int i = 0; i < rawData.size(); i++) {
                JsonObject row = rawData.get(i).getAsJsonObject();
                if (row.has("recorded_at")) {
                    String ts = row.get("recorded_at").getAsString();
                    if (ts.contains("Z")) ts = ts.replace("Z", "+00:00");
                    if (!ts.contains("+") && !ts.contains("Z")) ts += "+00:00";

                    // A new formatter per row, since each row can carry its own offset.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    sdf.setTimeZone(zoneOf(ts));
                    try {
                        // Only the text before '+' or 'Z' is parsed, so any offset added above is
                        // cut off again. The time is read in the zone of the original offset (UTC
                        // when it is 'Z' or missing).
                        // DateFormat.parse(String) can stop before the end of the string, so
                        // trailing text such as fractional seconds is ignored.
                        Date d = sdf.parse(ts.split("\\+")[0].split("Z")[0]);
                        long tsMs = d.getTime();
                        // Rounds down to a bucket boundary in epoch time, e.g. 10:47:12 UTC
                        // becomes 10:30:00 UTC.
                        long bucketStart = (tsMs / BUCKET_MS) * BUCKET_MS;
                        if (bucketStart != lastBucketStart) {
                            data.add(row);
                            lastBucketStart = bucketStart;
                        } else {
                            // Заменяем предыдущую точку на более свежую в бакете
                            data.set(data.size() - 1, row);
                        }
                    } catch (ParseException e) {
                        // Строки с неразборчивым временем пропускаются
                    }
                }
            }

            List<Entry> entB = new ArrayList<>(), entP = new ArrayList<>(), entBk = new ArrayList<>();
            // New lists are assigned, not cleared, so each setupChart call below captures the
            // lists of this load.
            timeLabels = new ArrayList<>();
            timestamps = new ArrayList<>();

            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Both output formatters use the device's default zone, so labels show local time.
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat dateFmt = new SimpleDateFormat("dd MMM", Locale.getDefault());
            // Tracks the last day printed, so only the first point of each day gets a date label.
            String lastDay = "";

            for (int i = 0; i < data.size(); i++) {
                JsonObject row = data.get(i).getAsJsonObject();

                String label = "";
                long ts = 0;
                if (row.has("recorded_at")) {
                    try {
                        String raw = row.get("recorded_at").getAsString();
                        sdfIn.setTimeZone(zoneOf(raw));
                        // Strips 'Z' or a '+' offset before parsing, after zoneOf has already read
                        // the offset from the full string.
                        if (raw.contains("Z")) raw = raw.substring(0, raw.indexOf('Z'));
                        if (raw.contains("+")) raw = raw.substring(0, raw.indexOf('+'));
                        Date d = sdfIn.parse(raw);
                        ts = d.getTime();
                        String day = dateFmt.format(d);
                        // The first point of a new day shows "dd MMM" and the rest show "HH:mm",
                        // so the axis marks where each day starts.
                        if (!day.equals(lastDay)) {
                            label = day;
                            lastDay = day;
                        } else {
                            // Только время вместо полной даты
                            label = tf.format(d);
                        }
                    } catch (ParseException ignored) {
                    }
                }
                timeLabels.add(label);
                timestamps.add(ts);

                // Точки без значения не добавляются
                if (row.has("v_battery") && !row.get("v_battery").isJsonNull()) {
                    // The x value is the point index i, not the time, so every series lines up
                    // with timeLabels and gaps in time are not drawn to scale.
                    entB.add(new Entry(i, row.get("v_battery").getAsFloat()));
                }
                if (row.has("v_panel") && !row.get("v_panel").isJsonNull()) {
                    entP.add(new Entry(i, row.get("v_panel").getAsFloat()));
                }
                if (row.has("v_backup") && !row.get("v_backup").isJsonNull()) {
                    entBk.add(new Entry(i, row.get("v_backup").getAsFloat()));
                }
            }

            // Оцениваем число точек за сутки по фактическому охвату данных
            if (timestamps.size() >= 2) {
                // Uses the first and last timestamps; an unparsable point stored as 0 would change
                // this span.
                long span = timestamps.get(timestamps.size() - 1) - timestamps.get(0);
                long dayMs = 24 * 60 * 60 * 1000L;
                if (span > 0) {
                    // Example: 336 points over 7 days gives 336 × 86,400,000 / 604,800,000 = 48
                    // points per day; the result is never below 1.
                    entriesPerDay = Math.max(1, (int) ((float) data.size() * dayMs / span));
                }
            }

            // Y ranges are fixed per chart: 10–16 V for the battery and 0–25 V for the other two.
            setupChart(chartBattery, entB, "#FFC107", 10, 16, "Аккумулятор");
            setupChart(chartPanel, entP, "#4CAF50", 0, 25, "Солнечная панель");
            setupChart(chartBackup, entBk, "#2196F3", 0, 25, "Блок питания");
            // Called on every load; each chart's gesture listener is replaced, not added.
            linkCharts();

            // Для 24ч — показываем всё
            // Для больших периодов — показываем последние сутки чтобы не было слишком много точек
            int visibleStart;
            if (hours <= 24) {
                visibleStart = 0;
            } else {
                // Starts the view one day's worth of points before the end; with fewer points than
                // that, it starts at 0.
                visibleStart = Math.max(0, data.size() - entriesPerDay);
            }

            for (LineChart c : new LineChart[]{chartBattery, chartPanel, chartBackup}) {
                // With 48 points per day the window is at most 58 points wide; the floor of 24
                // keeps sparse data from being zoomed in too far.
                c.setVisibleXRangeMaximum(Math.max(entriesPerDay + 10, 24));
                c.moveViewToX(visibleStart);
            }

            // Shows the dates of the first visible point and the last point right after loading.
            updateDateRange(visibleStart, data.size() - 1);

        } catch (Exception e) {
            Toast.makeText(this, "Ошибка парсинга", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts at 48, that is 24 × 60 / 30 buckets; a load with fewer than two points or a zero span
     * keeps the previous value.
     */
    private int entriesPerDay = 48;

    private void setupChart(LineChart chart, List<Entry> entries, String colorHex,
                            float minY, float maxY, String label) {
        // Clears old data so a reload does not draw the previous period's series.
        chart.clear();
        chart.setBackgroundColor(Color.parseColor("#161922"));
        XAxis x = chart.getXAxis();
        x.setEnabled(true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setTextSize(8f);
        x.setTextColor(Color.parseColor("#555a6e"));
        x.setDrawGridLines(false);
        x.setGridColor(Color.parseColor("#2a2d3e"));
        x.setGranularity(1f);
        x.setLabelCount(4, true);
        x.setAxisLineColor(Color.parseColor("#2a2d3e"));
        // The formatter keeps this list; since parseAndDisplay assigns new lists before calling
        // here, the axis labels match this load's points.
        final List<String> labels = timeLabels;
        x.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // X values are point indexes; the cast drops any fraction, and indexes outside the
                // list get no label.
                int i = (int) value;
                if (i >= 0 && i < labels.size()) return labels.get(i);
                return "";
            }
        });

        YAxis y = chart.getAxisLeft();
        y.setTextSize(9f);
        y.setTextColor(Color.parseColor("#555a6e"));
        y.setAxisMinimum(minY);
        y.setAxisMaximum(maxY);
        y.setDrawGridLines(true);
        y.setGridColor(Color.parseColor("#2a2d3e"));
        y.setAxisLineColor(Color.parseColor("#2a2d3e"));
        y.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Appends the Cyrillic volt letter to the raw float, e.g. 12.5 becomes "12.5В".
                return value + "В";
            }
        });

        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setPinchZoom(true);
        chart.setScaleEnabled(true);
        chart.setDragDecelerationEnabled(true);
        chart.setDrawBorders(false);

        int color = Color.parseColor(colorHex);
        LineDataSet ds = new LineDataSet(entries, label);
        ds.setColor(color);
        ds.setLineWidth(2);
        // Point markers are hidden above 100 entries to keep dense series readable.
        ds.setCircleRadius(entries.size() > 100 ? 0 : 3);
        ds.setCircleColor(color);
        ds.setDrawFilled(true);
        // Alpha 77 of 255, about 30 percent, draws the fill as a faint shade of the line color.
        ds.setFillColor(Color.argb(77, Color.red(color), Color.green(color), Color.blue(color)));
        ds.setMode(LineDataSet.Mode.LINEAR);
        ds.setCubicIntensity(0.3f);
        ds.setDrawCircleHole(false);
        chart.setData(new LineData(ds));
        chart.invalidate();
    }

    /**
     * Copies the visible x window of whichever chart the user zooms or drags to the other two.
     */
    private void linkCharts() {
        final LineChart b = chartBattery, p = chartPanel, bk = chartBackup;
        LineChart[] all = {b, p, bk};
        for (int ci = 0; ci < all.length; ci++) {
            final LineChart src = all[ci];
            src.setOnChartGestureListener(new OnChartGestureListener() {
                @Override public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture g) {}
                @Override public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture g) {}
                @Override public void onChartLongPressed(MotionEvent me) {}
                @Override public void onChartDoubleTapped(MotionEvent me) {}
                @Override public void onChartSingleTapped(MotionEvent me) {}
                @Override public void onChartFling(MotionEvent me1, MotionEvent me2, float vx, float vy) {}
                @Override
                public void onChartScale(MotionEvent me, float sx, float sy) {
                    // Moving the other charts could call their listeners; the flag makes those
                    // calls return at once.
                    if (syncing) return;
                    syncing = true;
                    float min = src.getLowestVisibleX();
                    float max = src.getHighestVisibleX();
                    float range = max - min;
                    for (LineChart c : all) {
                        if (c != src) {
                            // Resets the target's zoom first, so the new maximum range is applied
                            // from a full view before moving to min.
                            c.fitScreen();
                            c.setVisibleXRangeMaximum(range);
                            c.moveViewToX(min);
                        }
                    }
                    syncing = false;
                }
                @Override
                public void onChartTranslate(MotionEvent me, float dx, float dy) {
                    if (syncing) return;
                    syncing = true;
                    // Reads the window after the drag, e.g. min 100 and max 158 give a range of 58
                    // points starting at 100.
                    float min = src.getLowestVisibleX();
                    float max = src.getHighestVisibleX();
                    float range = max - min;
                    for (LineChart c : all) {
                        if (c != src) {
                            c.setVisibleXRangeMaximum(range);
                            c.moveViewToX(min);
                        }
                    }
                    // Only dragging refreshes the date label; zooming leaves it as it was.
                    updateDateRange(min, max);
                    syncing = false;
                }
            });
        }
    }

    /**
     * Takes float x values because chart window edges are fractional; they are cut to indexes and
     * clamped to the list.
     */
    private void updateDateRange(float left, float right) {
        if (timestamps.isEmpty()) return;
        // A window that starts left of the first point, e.g. −0.4, maps to index 0.
        int l = Math.max(0, (int) left);
        int r = Math.min(timestamps.size() - 1, (int) right);
        if (l < timestamps.size() && r < timestamps.size()) {
            SimpleDateFormat f = new SimpleDateFormat("dd MMM", Locale.getDefault());
            String s = f.format(new Date(timestamps.get(l)));
            String e = f.format(new Date(timestamps.get(r)));
            // Shows one date when both ends fall on the same day, otherwise "start — end".
            tvDataRange.setText(s.equals(e) ? s : s + " — " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
