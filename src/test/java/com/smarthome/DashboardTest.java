/*
 * Runs MainActivity and VoltageHistoryActivity under Robolectric against the HttpStubHome server
 * started once for the class, and compares what the screens show with text built from that
 * server's samples and alerts. Helpers open the dashboard, switch tabs and wait for each
 * fragment's view, and read the server's lists under its monitor so the expected values match what
 * the screen could have fetched. Tests change the shared server objects (acknowledging an alert,
 * raising a temperature, swapping the token), trigger a refresh by elapsed time, a pull or a tap,
 * then poll with StandIns.waitFor until the view agrees.
 */
package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.smarthome.stub.HttpStubHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The tabbed dashboard (MainActivity) and the voltage history against the home server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Shared by every test and never reset between them, so changes a test makes to its alerts or
     * samples carry into later tests.
     */
    private static HttpStubHome home;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // SmartHomeApi goes to -Dsmarthome.base_url=http://home.example (pom), which the proxy
        // settings of StandIns lead to this class's stand-in.
        StandIns.start();
        home = StandIns.http.home;
    }

    @AfterClass
    public static void stopStandIns() {
        // Runs once after all tests; nothing is restored per test except the token in
        // wrongTokenIsRefused.
        StandIns.stop();
    }

    private static MainActivity openDashboard() {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views can be looked up at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view of the tab at position (0 dashboard, 1 solar, 2 alerts), after tapping the tab. */
    private static View tab(MainActivity main, int position) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Selecting a tab does not hand back its fragment, so the fragment is found afterwards by
        // its tag.
        tabs.getTabAt(position).view.performClick();
        // A one-element array lets the lambda store the fragment it finds, since a lambda can only
        // capture effectively final locals.
        Fragment[] f = new Fragment[1];
        // The fragment must exist and have a view, because getView() stays null until the fragment
        // has created its view.
        StandIns.waitFor("tab " + position, () -> (f[0] = main.getSupportFragmentManager().findFragmentByTag("f" + position)) != null
                && f[0].getView() != null);
        return f[0].requireView();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // root lacks it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The newest samples of the stand-in (a new one may have come since the screen asked). */
    private static List<HttpStubHome.Sample> lastSamples() {
        // Needs at least two samples, or subList throws IndexOutOfBoundsException.
        List<HttpStubHome.Sample> s = home.samples;
        synchronized (home) {
            home.latest();
            // Two samples are taken because a newer one may arrive after the screen's request, so
            // either may be on screen; copying under the lock keeps the list fixed while callers
            // compare.
            return List.copyOf(s.subList(s.size() - 2, s.size()));
        }
    }

    private static String alertsText() {
        // Counted under the lock because tests and the server's handling of a tap both change
        // acknowledged; for example 5 alerts with 2 acknowledged give "Уведомлений: 3", and 0
        // unacknowledged gives the other text.
        int n = 0;
        synchronized (home) {
            for (HttpStubHome.Alert a : home.alerts) {
                if (!a.acknowledged) n++;
            }
        }
        return n > 0 ? "Уведомлений: " + n : "Нет уведомлений";
    }

    private static HttpStubHome.Alert newestUnacked() {
        synchronized (home) {
            // Scans from the end, since the last alert in the list is the newest (the alerts test
            // checks that the first card shows it).
            for (int i = home.alerts.size() - 1; i >= 0; i--) {
                if (!home.alerts.get(i).acknowledged) return home.alerts.get(i);
            }
        }
        throw new AssertionError("no unacknowledged alert in the stand-in");
    }

    /**
     * A pull-to-refresh. The library ends the pull in a view animation that Robolectric never
     * finishes (nothing is drawn), so this calls the screen's listener as the finished pull does.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // setAccessible is needed because the field is private; getDeclaredField throws
        // NoSuchFieldException if SwipeRefreshLayout has no field of that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void dashboardShowsTheSummaryAndRefreshesEvery10s() throws Exception {
        MainActivity main = openDashboard();
        View dash = tab(main, 0);
        // The battery and MQTT texts must both match the same sample; battery is rounded to 2
        // places and then printed with 1 in the default locale, e.g. 12.634 becomes 1263.4, rounds
        // to 1263, gives 12.63, printed as "12.6 В".
        StandIns.waitFor("summary", () -> text(dash, R.id.tv_alerts).equals(alertsText())
                && lastSamples().stream().anyMatch(s -> text(dash, R.id.tv_battery).equals(
                        String.format(Locale.getDefault(), "%.1f В", Math.round(s.battery * 100) / 100.0))
                        && text(dash, R.id.tv_mqtt).equals(s.online ? "MQTT: Онлайн" : "MQTT: Оффлайн")));

        HttpStubHome.Alert a = newestUnacked();
        // Changing the server object directly means the next fetch returns one fewer
        // unacknowledged alert, so expected differs from what is shown now.
        a.acknowledged = true;
        String expected = alertsText();
        // Advancing the main looper's clock by 10 s lets the periodic refresh run without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIns.waitFor("refreshed summary", () -> text(dash, R.id.tv_alerts).equals(expected));
    }

    @Test
    public void solarReadingsRefreshOnSwipe() throws Exception {
        MainActivity main = openDashboard();
        View solar = tab(main, 1);
        StandIns.waitFor("readings", () -> lastSamples().stream().anyMatch(
                s -> text(solar, R.id.tv_solar_battery).equals(String.format(Locale.ROOT, "%.2f В", s.battery))));

        HttpStubHome.Sample s = lastSamples().get(1);
        // 99.94 prints as "99.9°C" with %.1f; Locale.ROOT fixes the decimal point, unlike the
        // dashboard's default locale.
        s.temperature = 99.94;
        pullToRefresh(solar.findViewById(R.id.swipe_refresh));
        // Rebuilt from the newest sample on every poll, so a sample arriving during the wait is
        // still compared correctly.
        StandIns.waitFor("refreshed readings", () -> text(solar, R.id.tv_solar_temp).equals(
                String.format(Locale.ROOT, "%.1f°C", lastSamples().get(1).temperature)));
    }

    @Test
    public void alertIsAcknowledgedByTapAndTheListRefreshesOnSwipe() throws Exception {
        MainActivity main = openDashboard();
        View alerts = tab(main, 2);
        LinearLayout list = alerts.findViewById(R.id.alerts_container);
        // The screen shows at most 30 cards, so with 45 alerts the wait is for 30 children.
        StandIns.waitFor("alert cards", () -> list.getChildCount() == Math.min(30, home.alerts.size()));
        HttpStubHome.Alert newest = home.alerts.get(home.alerts.size() - 1);
        assertEquals(newest.message, text(list.getChildAt(0), R.id.tv_alert_message));

        HttpStubHome.Alert a = newestUnacked();
        // Relies on ids running 1..size in list order with newest first on screen: with 40 alerts,
        // id 37 sits at index 3. The alert must fall within the shown cards.
        int index = home.alerts.size() - a.id;
        View card = list.getChildAt(index);
        assertEquals(a.message, text(card, R.id.tv_alert_message));
        assertEquals(1f, card.getAlpha(), 0f);
        card.performClick();
        // The card dims to 0.5 on the tap itself, before the server has been told.
        assertEquals(0.5f, card.getAlpha(), 0f);
        StandIns.waitFor("acknowledged on the server", () -> a.acknowledged);

        pullToRefresh(alerts.findViewById(R.id.swipe_refresh));
        // The same index holding a different view object shows the list was rebuilt, not just
        // redrawn.
        StandIns.waitFor("new cards", () -> list.getChildCount() > index && list.getChildAt(index) != card);
        assertEquals(a.message, text(list.getChildAt(index), R.id.tv_alert_message));
        // The rebuilt card is dimmed from the server's acknowledged flag, not from the earlier
        // tap.
        assertEquals(0.5f, list.getChildAt(index).getAlpha(), 0f);
    }

    @Test
    public void voltageChartsShowThePeriodsAndMoveTogether() throws Exception {
        MainActivity main = openDashboard();
        View dash = tab(main, 0);
        ((View) dash.findViewById(R.id.tv_battery).getParent()).performClick();
        // Robolectric records the started intent instead of launching it, so the history screen is
        // built from that intent by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VoltageHistoryActivity.class.getName(), open.getComponent().getClassName());
        VoltageHistoryActivity history = Robolectric.buildActivity(VoltageHistoryActivity.class, open).setup().get();
        LineChart battery = history.findViewById(R.id.chart_battery);
        LineChart panel = history.findViewById(R.id.chart_panel);
        LineChart backup = history.findViewById(R.id.chart_backup);
        View charts = history.findViewById(R.id.charts_layout);
        // The charts become visible once data has loaded; the screen opens on the 7-day period.
        StandIns.waitFor("7 days", () -> charts.getVisibility() == View.VISIBLE);
        View screen = history.getWindow().getDecorView();
        assertEquals("Напряжения — 7 дней (шаг 30 мин)", text(screen, R.id.tv_chart_title));
        String lastDay = new SimpleDateFormat("dd MMM", Locale.getDefault()).format(new Date(lastSamples().get(1).time));
        assertTrue(text(screen, R.id.tv_data_range).endsWith(" — " + lastDay));
        // The visible width is kept so the drag can be checked to move the window without resizing
        // it.
        float range = panel.getHighestVisibleX() - panel.getLowestVisibleX();
        String shown = text(screen, R.id.tv_data_range);

        // a finger drags the panel chart: the other two follow it, and the date range changes
        long t = SystemClock.uptimeMillis();
        // The finger goes from 10% to 90% of the width in eight 10% steps 20 ms apart, at half the
        // height.
        float w = panel.getWidth(), y = panel.getHeight() / 2f;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        for (int i = 1; i <= 8; i++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), y, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        for (LineChart c : new LineChart[]{battery, backup}) {
            // Each other chart must match the dragged one's left edge and width within 0.001.
            assertEquals(panel.getLowestVisibleX(), c.getLowestVisibleX(), 0.001f);
            assertEquals(range, c.getHighestVisibleX() - c.getLowestVisibleX(), 0.001f);
        }
        assertNotEquals(shown, text(screen, R.id.tv_data_range));

        // the 24 h period shows the whole last day
        LinearLayout periods = history.findViewById(R.id.period_buttons);
        assertEquals("24ч", ((TextView) periods.getChildAt(0)).getText().toString());
        periods.getChildAt(0).performClick();
        // Lowest visible x of 0 marks the 24 h data as loaded and shown from its first point.
        StandIns.waitFor("24 hours", () -> charts.getVisibility() == View.VISIBLE && battery.getLowestVisibleX() == 0);
        assertEquals("Напряжения — 24 часа (шаг 30 мин)", text(screen, R.id.tv_chart_title));
        // 24 hours at 30-minute steps is 48 points, so the right edge sits near x 48.
        assertTrue(battery.getHighestVisibleX() >= 47 && battery.getHighestVisibleX() <= 49);
    }

    @Test
    public void newerVersionOnTheServerOffersTheDownload() throws Exception {
        MainActivity main = openDashboard();
        // The dialog appears on opening the dashboard, with no tap, because the server reports
        // versionName.
        StandIns.waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступна новая версия " + home.versionName + ". Скачать и установить?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the button posted, so the download request is in place
        // before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("https://home.example/download/smarthome.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        // Any token other than the one the app sends makes the server answer 401.
        home.token = "another-token";
        try {
            VoltageHistoryActivity history = Robolectric.buildActivity(VoltageHistoryActivity.class).setup().get();
            StandIns.waitFor("error toast", () -> "Ошибка: HTTP 401".equals(ShadowToast.getTextOfLatestToast()));
            // On an error the charts stay hidden.
            assertEquals(View.GONE, history.findViewById(R.id.charts_layout).getVisibility());
        } finally {
            // Restored in finally so a failed wait does not leave later tests refused.
            home.token = "YOUR_API_TOKEN";
        }
    }
}
