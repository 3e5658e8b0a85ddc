package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;
import com.smarthome.sqllite.SQLiteHelper;
import com.smarthome.stub.GatewayState;
import com.smarthome.wheel.WheelView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/** A Wi-Fi plug's switch, readings, energy statistics and timers; a camera's recording timers. */
@RunWith(RobolectricTestRunner.class)
public class PlugTimerTest {
    /**
     * Serial numbers of the two devices, used as keys into the gateway's device map and compared
     * with the "sn" extra a screen is started with.
     */
    static final long PLUG = 100000000003L, CAMERA = 100000000002L;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Tests set fields on the object returned here before opening a screen and then expect the
     * screen to show them.
     */
    static GatewayState.Device device(long sn) {
        return StandIns.gateway.state().devices.get(sn);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The next activity the app started, oldest first (every screen starts through the instrumentation). */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Comparing the component first makes a wrong screen fail with both class names, not with
        // a cast error; setup() then runs the activity through create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Logs in and shows the tab as MyTabHost holds it (the device tab first, as the app does). The
     * vendor of the account is cached first, as after an earlier run: a first run downloads the
     * vendor logo on a thread that shares SQLiteHelper's one connection with the main thread, and
     * the two can close it under each other (DownloadFile.startDownload, SQLiteHelper.get_vendor).
     */
    static Activity tab(String tag) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteHelper db = SQLiteHelper.getInstance();
        db.create_main_db(app);
        DsProtocol.Vendor vendor = DsProtocol.getInstance().new_Vendro();
        vendor.vendor_id = "0";
        vendor.company_log = "";
        db.insert_vendor(app, 100000000001L, vendor);
        vendor.logo_downloaded = true;
        db.update_vendor(app, 100000000001L, vendor);
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        ShadowTabHost host = shadowOf((TabHost) tabs.findViewById(android.R.id.tabhost));
        // The device tab is built from the intent its TabSpec holds, because the shadow TabHost
        // never starts the tab's content itself.
        Activity devices = Robolectric.buildActivity(DeviceActivity.class, content(host, "device_tab")).setup().get();
        GridView grid = devices.findViewById(R.id.GridView_pagestyle_list);
        // Waiting for the plug's tile means the device list has arrived before any other tab is
        // built or a tile is tapped.
        StandIns.waitFor("device tiles", () -> tile(grid, "Desk Plug") != null);
        // The device tab was already built above, so it is returned instead of being built a
        // second time.
        if (tag.equals("device_tab")) return devices;
        Intent intent = content(host, tag);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    static Intent content(ShadowTabHost host, String tag) {
        // The spec's content intent is reached through its shadow, because TabSpec exposes no
        // getter for it.
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(tag))).getContentAsIntent();
    }

    static View tile(GridView grid, String title) {
        // Each row is built fresh from the adapter with no recycled view, so the text compared is
        // what the adapter shows now; no match returns null, which waitFor callers read as not
        // shown yet.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) v.findViewById(R.id.textView_menustyle_img)).getText().toString())) return v;
        }
        return null;
    }

    /** Taps a tile of a grid screen once it shows and returns what that starts. */
    static Intent tap(Activity screen, String title) throws Exception {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        View[] t = new View[1];
        StandIns.waitFor(title + " tile", () -> (t[0] = tile(grid, title)) != null);
        Thread.sleep(550); // the device grid drops taps within 0.5 s of the last one
        // Clearing the queue makes started() return what this click starts, not a screen queued
        // earlier in the test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        t[0].findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        return started();
    }

    static PlugActivity openPlug() throws Exception {
        PlugActivity plug = open(PlugActivity.class, tap(tab("device_tab"), "Desk Plug"));
        // The plug page adds its reading rows once the first readings arrive; three children means
        // all of them are in, and the first is the current row.
        StandIns.waitFor("plug readings", () -> ((LinearLayout) plug.findViewById(R.id.LinearLayout_plug)).getChildCount() == 3);
        return plug;
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The plug's timer list, opened from the plug page's next-timer row. */
    static PlugTimerListActivity openPlugTimers() throws Exception {
        PlugActivity plug = openPlug();
        View next = plug.findViewById(R.id.relativeLayout_plug_next);
        // The next-timer row only becomes clickable after the page has the plug's timers, so
        // clicking earlier would start nothing.
        StandIns.waitFor("next timer", next::isClickable);
        next.performClick();
        PlugTimerListActivity list = open(PlugTimerListActivity.class, started());
        ListView lv = list.findViewById(R.id.listview_pagestyle2list_list);
        // Matching the gateway's count makes sure timers a test added before opening are already
        // in the list.
        StandIns.waitFor("timer rows", () -> rows(lv) == device(PLUG).plugTimers.size());
        return list;
    }

    static GatewayState.PlugTimer plugTimer(String name) {
        // The lock is the same one held by every other place the tests change timer lists; with
        // duplicate names the first match wins, and null means no timer has that name.
        synchronized (StandIns.gateway.state()) {
            for (GatewayState.PlugTimer t : device(PLUG).plugTimers) if (t.name.equals(name)) return t;
        }
        return null;
    }

    static GatewayState.PlugTimer addPlugTimer(String name, int hours, boolean enable) {
        GatewayState.PlugTimer t = new GatewayState.PlugTimer();
        t.hours = hours;
        // 0x7F sets the low seven bits, which the list shows as every day; last is a length in
        // minutes, so 30 is shown as 00:30.
        t.week = 0x7F;
        t.last = 30;
        t.enable = enable;
        t.name = name;
        synchronized (StandIns.gateway.state()) {
            List<GatewayState.PlugTimer> all = device(PLUG).plugTimers;
            // The id is one more than the highest id present, or 1 for an empty list; with ids 1,
            // 2 and 5 the new timer gets 6.
            t.id = 1;
            for (GatewayState.PlugTimer o : all) t.id = Math.max(t.id, o.id + 1);
            all.add(t);
        }
        return t;
    }

    /** Presses a button of the dialog shown last; its listener runs from the main looper. */
    static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs whatever the listener posted to the main thread before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a list row the way the list would (a row needs a parent for the context menu that follows). */
    static void longPress(View rowView, int id) {
        // A row built by getView has no parent, so it is put into a throwaway FrameLayout before
        // the long press.
        if (rowView.getParent() == null) new FrameLayout(rowView.getContext()).addView(rowView);
        rowView.findViewById(id).performLongClick();
    }

    /** Types a name into the name dialog a timer screen opened (layout changenick) and confirms it. */
    static void enterName(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edt_device_nickname)).setText(name);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Turns the wheels of the time dialog (layout time_layout) and confirms it. */
    static void pickTime(int hours, int minutes) {
        // The wheels' items start at zero, so the index is the value itself: 6 and 45 show as
        // 06:45.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) d.findViewById(R.id.hour)).setCurrentItem(hours);
        ((WheelView) d.findViewById(R.id.mins)).setCurrentItem(minutes);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** The timer screens send hours in UTC and show them in whole-hour local time. */
    static int utcHour(int localHour) {
        // The second modulo undoes Java's negative remainder: at UTC+2, local hour 0 gives -2 % 24
        // = -2, then (-2 + 24) % 24 = 22.
        return ((localHour - zoneHours()) % 24 + 24) % 24;
    }

    static int localHour(int utcHour) {
        return ((utcHour + zoneHours()) % 24 + 24) % 24;
    }

    static int zoneHours() {
        // Integer division drops any part of an hour, so UTC+5:30 counts as 5;
        // timersKeepTheHalfHourOfTheZone therefore checks literal times instead of using these
        // helpers.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /** Takes timers a test added out of the plug again, so none of them switches it later. */
    static void dropPlugTimers(String... names) {
        synchronized (StandIns.gateway.state()) {
            // Removal matches by name, so every timer carrying one of the names goes, including
            // ones added by earlier tests.
            device(PLUG).plugTimers.removeIf(t -> java.util.Arrays.asList(names).contains(t.name));
        }
    }

    /* ------------------------------------------------------------------ plug page */

    @Test
    public void plugSwitchesOffAndOnAndShowsItsReadings() throws Exception {
        PlugActivity plug = openPlug();
        LinearLayout rows = plug.findViewById(R.id.LinearLayout_plug);
        assertEquals(str(R.string.current), ((TextView) rows.getChildAt(0).findViewById(R.id.list_plug_title)).getText().toString());
        assertEquals("0.5", ((TextView) rows.getChildAt(0).findViewById(R.id.list_plug_progress_text)).getText().toString());
        assertEquals("220.0", ((TextView) rows.getChildAt(1).findViewById(R.id.list_plug_progress_text)).getText().toString());
        assertEquals("28.0", ((TextView) rows.getChildAt(2).findViewById(R.id.list_plug_progress_text)).getText().toString());
        CheckBox sw = plug.findViewById(R.id.main_plug_slipswitch);
        assertTrue(sw.isChecked());

        sw.performClick();
        // The gateway state changing shows the command reached the plug; the switch becoming
        // clickable again is taken as the screen having its answer.
        StandIns.waitFor("plug off", () -> !device(PLUG).plug.on);
        StandIns.waitFor("switch answered", sw::isClickable);
        assertFalse(sw.isChecked());
        assertTrue(text(plug, R.id.text_plug_switchDesp).endsWith(str(R.string.switch_plug_off)));
        // with the plug off its current falls to 0 on the next reading
        StandIns.waitFor("current 0", () -> ((TextView) ((LinearLayout) plug.findViewById(R.id.LinearLayout_plug)).getChildAt(0)
                .findViewById(R.id.list_plug_progress_text)).getText().toString().equals("0.0"));

        // Switching back on leaves the plug as the other tests expect to find it.
        sw.performClick();
        StandIns.waitFor("plug on", () -> device(PLUG).plug.on);
        StandIns.waitFor("switch answered", sw::isClickable);
        assertTrue(sw.isChecked());
        assertTrue(text(plug, R.id.text_plug_switchDesp).endsWith(str(R.string.switch_plug_on)));
    }

    @Test
    public void plugShowsAndClearsItsEnergyStatistics() throws Exception {
        // Set before the page opens, so its first statistics read returns them; 678 Wh is 0.678
        // kWh, which the pattern for the period row accepts.
        device(PLUG).plug.periodWh = 678;
        device(PLUG).plug.periodTime = 1700000000;
        PlugActivity plug = openPlug();
        StandIns.waitFor("energy", () -> text(plug, R.id.period_elec_number).length() > 0);
        assertTrue(text(plug, R.id.total_elec_number), text(plug, R.id.total_elec_number).matches("12\\.3\\d+ kWh"));
        assertTrue(text(plug, R.id.period_elec_number), text(plug, R.id.period_elec_number).matches("0\\.6\\d+ kWh"));
        assertTrue(text(plug, R.id.period_elec_time_inf).startsWith("2023-11-1"));

        plug.findViewById(R.id.period_clean_button).performClick();
        // A period start later than the preset value shows the gateway restarted the period; the
        // page then shows zero and the current day.
        StandIns.waitFor("cleared on the plug", () -> device(PLUG).plug.periodTime > 1700000000);
        StandIns.waitFor("cleared on screen", () -> text(plug, R.id.period_elec_number).startsWith("0.0"));
        assertTrue(text(plug, R.id.period_elec_time_inf).startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        assertEquals(str(R.string.period_electric_clean), text(plug, R.id.period_clean_button));
    }

    @Test
    public void plugShowsItsNextTimer() throws Exception {
        PlugActivity plug = openPlug();
        StandIns.waitFor("next timer", () -> text(plug, R.id.text_next_timer_desp).length() > 0);
        // The gateway's own next action gives the expectation: bit 0x4000 picks the switch-on or
        // switch-off title and the low 14 bits are the time passed to durationFormat.
        int next = StandIns.gateway.state().nextAction(device(PLUG));
        String title = str((next & 0x4000) != 0 ? R.string.next_timer_title_open : R.string.next_timer_title_close);
        assertEquals(title, text(plug, R.id.text_next_timer));
        String desp = text(plug, R.id.text_next_timer_desp);
        // The description opens with the total label followed by the number of timers the plug
        // holds.
        assertTrue(desp, desp.startsWith(str(R.string.next_timer_desp_total) + device(PLUG).plugTimers.size()));
        assertTrue(desp, desp.contains(TimeFormat.getInstance(plug).durationFormat(next & 0x3FFF, true)));
    }

    /* ------------------------------------------------------------------ plug timers */

    @Test
    public void plugTimersAreListedAndSwitched() throws Exception {
        addPlugTimer("Lamp", 20, false);
        PlugTimerListActivity list = openPlugTimers();
        ListView lv = list.findViewById(R.id.listview_pagestyle2list_list);
        // The timer just added is taken to be the list's last row.
        int last = rows(lv) - 1;
        View lamp = row(lv, last);
        assertEquals("Lamp", ((TextView) lamp.findViewById(R.id.text_timer_list_desp)).getText().toString());
        // The gateway keeps hour 20 in UTC; the row shows it in local time.
        assertEquals(String.format("%02d:00", localHour(20)), ((TextView) lamp.findViewById(R.id.text_time_timerlist)).getText().toString());
        assertEquals(str(R.string.timer_week_every_day), ((TextView) lamp.findViewById(R.id.text_timer_list_days)).getText().toString());
        assertFalse(((CheckBox) lamp.findViewById(R.id.check_days)).isChecked());

        ((CheckBox) lamp.findViewById(R.id.check_days)).performClick();
        // Each tick must reach the gateway and come back into the row before the next tick; rows
        // are rebuilt with row() so the checkbox reflects the adapter's data now.
        StandIns.waitFor("timer on", () -> plugTimer("Lamp").enable);
        StandIns.waitFor("row on", () -> ((CheckBox) row(lv, last).findViewById(R.id.check_days)).isChecked());

        ((CheckBox) row(lv, last).findViewById(R.id.check_days)).performClick();
        StandIns.waitFor("timer off", () -> !plugTimer("Lamp").enable);
        StandIns.waitFor("row off", () -> !((CheckBox) row(lv, last).findViewById(R.id.check_days)).isChecked());
    }

    @Test
    public void plugTimerIsDeleted() throws Exception {
        addPlugTimer("Fan", 9, false);
        PlugTimerListActivity list = openPlugTimers();
        ListView lv = list.findViewById(R.id.listview_pagestyle2list_list);
        int before = rows(lv);
        longPress(row(lv, before - 1), R.id.RelativeLayout_list_plugtimer);
        // Item 0 of the context menu that the long press opened deletes the timer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StandIns.waitFor("deleted on the plug", () -> plugTimer("Fan") == null);
        StandIns.waitFor("delete answered", () -> str(R.string.timer_info_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The list drops the row itself after the gateway confirms, without being reopened.
        assertEquals(before - 1, rows(lv));
    }

    @Test
    public void plugTimerIsAdded() throws Exception {
        PlugTimerListActivity list = openPlugTimers();
        int before = device(PLUG).plugTimers.size();
        // With a null view the list's add handler starts the edit screen with action 1 and the
        // number used for the default name.
        list.onClickSave(null);
        Intent add = started();
        assertEquals(1, add.getIntExtra("action", 0));
        PlugTimerActivity edit = open(PlugTimerActivity.class, add);
        assertEquals(str(R.string.timer_name) + add.getIntExtra("num", 0), text(edit, R.id.text_timer_desp1));
        clickDialog(AlertDialog.BUTTON_POSITIVE); // the "defaults were filled in" notice

        // Start time and length each open the time dialog; a length of 01:30 is stored as 90
        // minutes.
        edit.onClickStart(null);
        pickTime(6, 45);
        assertEquals("06:45", text(edit, R.id.text_timer_desp2));
        edit.onClickLast(null);
        pickTime(1, 30);
        assertEquals("01:30", text(edit, R.id.text_timer_desp3));
        edit.onClickSave(null);

        // The count growing shows the gateway stored the timer; the screen finishing shows it
        // received the answer.
        StandIns.waitFor("added on the plug", () -> device(PLUG).plugTimers.size() == before + 1);
        StandIns.waitFor("save answered", edit::isFinishing);
        assertEquals(str(R.string.info_008_timer_save_ok), ShadowToast.getTextOfLatestToast());
        // the screen sends the name without its spaces
        GatewayState.PlugTimer t = plugTimer(text(edit, R.id.text_timer_desp1).replace(" ", ""));
        // The timer is removed before the asserts, so a failing assert still leaves the plug
        // without it.
        dropPlugTimers(t.name);
        assertEquals(utcHour(6), t.hours);
        assertEquals(45, t.minute);
        assertEquals(90, t.last);
        assertEquals(0x7F, t.week);
        assertTrue(t.enable);
    }

    @Test
    public void plugTimerIsEdited() throws Exception {
        addPlugTimer("Heater", 5, true);
        PlugTimerListActivity list = openPlugTimers();
        ListView lv = list.findViewById(R.id.listview_pagestyle2list_list);
        row(lv, rows(lv) - 1).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
        PlugTimerActivity edit = open(PlugTimerActivity.class, started());
        assertEquals("Heater", text(edit, R.id.text_timer_desp1));
        assertEquals("00:30", text(edit, R.id.text_timer_desp3));

        // Renaming and then saving must replace the timer: "Heater" must be gone afterwards, not
        // sit next to "Boiler".
        edit.onClickWriteDesp(null);
        enterName("Boiler");
        edit.onClickSelectDays(null);
        // The day list ticks its items only once laid out, so the clicks below would toggle
        // unticked items without this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the day list out, which ticks its items
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(days).clickOnItem(5); // Saturday off
        shadowOf(days).clickOnItem(6); // Sunday off
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.timer_week_workday), text(edit, R.id.text_timer_desp4));
        edit.onClickSave(null);

        StandIns.waitFor("renamed on the plug", () -> plugTimer("Boiler") != null);
        int week = plugTimer("Boiler").week;
        dropPlugTimers("Boiler");
        assertNull(plugTimer("Heater"));
        // Every day is 0x7F; dropping Saturday and Sunday clears bits 0 and 6, leaving 0x3E, shown
        // as workdays.
        assertEquals(0x3E, week);
        StandIns.waitFor("save answered", edit::isFinishing);
        assertEquals(str(R.string.info_008_timer_save_ok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The plug is filled up to MAX_PLUG_TIMERS with timers named T plus the current count, which
     * keeps the names distinct.
     */
    @Test
    public void plugTimerAddStopsAt31() throws Exception {
        while (device(PLUG).plugTimers.size() < GatewayState.MAX_PLUG_TIMERS) addPlugTimer("T" + device(PLUG).plugTimers.size(), 1, false);
        try {
            PlugTimerListActivity list = openPlugTimers();
            list.onClickSave(null);
            // At the limit the list starts no edit screen and shows the limit toast instead.
            assertNull(started());
            assertEquals(str(R.string.err_plug_timer_limit), ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (StandIns.gateway.state()) {
                // Every filler timer is removed even when an assert fails, since later tests open
                // the same plug.
                device(PLUG).plugTimers.removeIf(t -> t.name.matches("T\\d+"));
            }
        }
    }

    @Test
    public void plugTimerEditIsNotSentUnchangedAndFailsForAGoneTimer() throws Exception {
        GatewayState.PlugTimer gone = addPlugTimer("Gone", 3, true);
        PlugTimerListActivity list = openPlugTimers();
        ListView lv = list.findViewById(R.id.listview_pagestyle2list_list);
        row(lv, rows(lv) - 1).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
        // The row view is kept so it can be clicked again after its timer is gone from the
        // gateway.
        View goneRow = row(lv, rows(lv) - 1);
        goneRow.findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
        PlugTimerActivity edit = open(PlugTimerActivity.class, started());
        // Saving with nothing changed sends nothing: a toast says so and the screen stays open.
        edit.findViewById(R.id.btn_plugtimer_save).performClick();
        assertEquals(str(R.string.info_008_same_timer), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        edit.onClickBk(null);

        // Removing the timer from the gateway alone leaves the list showing its row.
        synchronized (StandIns.gateway.state()) {
            device(PLUG).plugTimers.remove(gone);
        }
        goneRow.findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
        edit = open(PlugTimerActivity.class, started());
        edit.onClickWriteDesp(null);
        enterName("Back");
        edit.findViewById(R.id.btn_plugtimer_save).performClick();
        PlugTimerActivity failed = edit;
        // The gateway rejects the edit of a timer it no longer has; the screen shows the failure
        // toast, finishes, and no timer named Back is created.
        StandIns.waitFor("save answered", failed::isFinishing);
        assertEquals(str(R.string.info_008_timer_save_fail), ShadowToast.getTextOfLatestToast());
        assertNull(plugTimer("Back"));
    }
    /* ------------------------------------------------------------------ recording timers */

    static GatewayState.RecTimer recTimer(String name) {
        synchronized (StandIns.gateway.state()) {
            for (GatewayState.RecTimer t : device(CAMERA).recTimers) if (t.name.equals(name)) return t;
        }
        return null;
    }

    /**
     * Same id rule as addPlugTimer: one more than the highest id, or 1 when the camera has none.
     */
    static GatewayState.RecTimer addRecTimer(String name) {
        GatewayState.RecTimer t = new GatewayState.RecTimer();
        t.wday = 0x7F;
        t.hours = 1;
        t.duration = 30;
        t.itemType = 1;
        t.stat = 2;
        t.name = name;
        synchronized (StandIns.gateway.state()) {
            t.id = 1;
            for (GatewayState.RecTimer o : device(CAMERA).recTimers) t.id = Math.max(t.id, o.id + 1);
            device(CAMERA).recTimers.add(t);
        }
        return t;
    }

    /** The camera's recording timers, opened from the security tab's tile (one camera records, so no picker). */
    static RecTimerListActivity openRecTimers() throws Exception {
        Intent open = tap(tab("tab_security"), str(R.string.rec_timer));
        // The tile passes the camera's serial directly in the "sn" extra.
        assertEquals(CAMERA, open.getLongExtra("sn", 0));
        RecTimerListActivity list = open(RecTimerListActivity.class, open);
        ListView lv = list.findViewById(R.id.listview_plug);
        // Equal counts mean timers added before opening are listed.
        StandIns.waitFor("recording timer rows", () -> rows(lv) == device(CAMERA).recTimers.size());
        return list;
    }

    @Test
    public void recordingTimersAreListedAndAllSwitchedOff() throws Exception {
        RecTimerListActivity list = openRecTimers();
        ListView lv = list.findViewById(R.id.listview_plug);
        assertEquals(View.VISIBLE, lv.getVisibility());
        View night = row(lv, 0);
        assertEquals("Night", ((TextView) night.findViewById(R.id.text_timer_list_desp)).getText().toString());
        // The preset "Night" timer keeps hour 22 in UTC and is listed first.
        assertEquals(String.format("%02d:00", localHour(22)), ((TextView) night.findViewById(R.id.text_time_timerlist)).getText().toString());
        assertTrue(text(list, R.id.text_plug_switchDesp).endsWith(str(R.string.rec_timer_desp_ready)));
        CheckBox all = list.findViewById(R.id.main_plug_slipswitch);
        assertTrue(all.isChecked());
        try {
            all.performClick();
            // Bit 0x80 of the camera's switch byte is the all-timers switch; the click must clear
            // it on the camera.
            StandIns.waitFor("switched off on the camera", () -> (device(CAMERA).recSwitch & 0x80) == 0);
            // A new screen built from the same intent must read the switch back from the camera
            // and hide the list.
            org.robolectric.android.controller.ActivityController<RecTimerListActivity> again =
                    Robolectric.buildActivity(RecTimerListActivity.class, list.getIntent()).setup();
            CheckBox shown = again.get().findViewById(R.id.main_plug_slipswitch);
            StandIns.waitFor("list hidden", () -> again.get().findViewById(R.id.listview_plug).getVisibility() == View.GONE);
            assertFalse(shown.isChecked());
        } finally {
            // Setting the bit again shows the list for later tests even when an assert fails.
            device(CAMERA).recSwitch |= 0x80;
        }
    }

    @Test
    public void recordingTimerIsAdded() throws Exception {
        RecTimerListActivity list = openRecTimers();
        int before = device(CAMERA).recTimers.size();
        list.findViewById(R.id.btn_plug_add).performClick();
        RecTimerActivity edit = open(RecTimerActivity.class, started());
        // Confirming the notice first lets the name and time dialogs that follow be the latest
        // dialogs.
        clickDialog(AlertDialog.BUTTON_POSITIVE); // the "defaults were filled in" notice
        edit.onClickWriteDesp(null);
        enterName("Porch");
        edit.onClickStart(null);
        pickTime(23, 15);
        edit.findViewById(R.id.btn_plugtimer_save).performClick();

        StandIns.waitFor("added on the camera", () -> recTimer("Porch") != null);
        StandIns.waitFor("save answered", edit::isFinishing);
        assertEquals(before + 1, device(CAMERA).recTimers.size());
        GatewayState.RecTimer t = recTimer("Porch");
        assertEquals(utcHour(23), t.hours);
        assertEquals(15, t.minute);
        // Length, days and type were not touched, so the defaults the screen filled in are what
        // reach the camera.
        assertEquals(30, t.duration);
        assertEquals(0x7F, t.wday);
        assertEquals(1, t.itemType);
        // The expected toast is the plug's save message with the switch word replaced by the
        // recording word.
        assertEquals(str(R.string.info_008_timer_save_ok).replace(str(R.string.rec_timer_switch), str(R.string.rec_timer_name)),
                ShadowToast.getTextOfLatestToast());
    }

    /** At UTC+5:30 plug and recording timers are sent and shown with the zone's half hour. */
    @Test
    public void timersKeepTheHalfHourOfTheZone() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // India has a fixed offset of 5:30 and no daylight saving, so the expected times below
        // hold all year.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            addPlugTimer("Lamp", 20, false);
            PlugTimerListActivity plugs = openPlugTimers();
            ListView lv = plugs.findViewById(R.id.listview_pagestyle2list_list);
            // Hour 20:00 UTC plus 5:30 is 01:30 the next day.
            assertEquals("01:30", ((TextView) row(lv, rows(lv) - 1).findViewById(R.id.text_time_timerlist)).getText().toString());
            plugs.onClickSave(null);
            PlugTimerActivity plugEdit = open(PlugTimerActivity.class, started());
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            plugEdit.onClickStart(null);
            pickTime(6, 45);
            plugEdit.onClickSave(null);
            StandIns.waitFor("plug timer saved", plugEdit::isFinishing);
            GatewayState.PlugTimer p = plugTimer(text(plugEdit, R.id.text_timer_desp1).replace(" ", ""));
            dropPlugTimers("Lamp", p.name);
            // Local 06:45 minus 5:30 is sent as 01:15 UTC, minute included.
            assertEquals("01:15", String.format("%02d:%02d", p.hours, p.minute));

            addRecTimer("Shed");
            RecTimerListActivity recs = openRecTimers();
            ListView rl = recs.findViewById(R.id.listview_plug);
            // Shed's 01:00 UTC plus 5:30 shows as 06:30.
            assertEquals("06:30", ((TextView) row(rl, rows(rl) - 1).findViewById(R.id.text_time_timerlist)).getText().toString());
            recs.findViewById(R.id.btn_plug_add).performClick();
            RecTimerActivity recEdit = open(RecTimerActivity.class, started());
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            recEdit.onClickWriteDesp(null);
            enterName("Veranda");
            recEdit.onClickStart(null);
            pickTime(23, 15);
            recEdit.findViewById(R.id.btn_plugtimer_save).performClick();
            StandIns.waitFor("recording timer saved", () -> recTimer("Veranda") != null);
            // Local 23:15 minus 5:30 is stored as 17:45 UTC.
            assertEquals("17:45", String.format("%02d:%02d", recTimer("Veranda").hours, recTimer("Veranda").minute));
        } finally {
            // The default zone is shared by every test in the JVM, so it is restored before
            // anything else.
            TimeZone.setDefault(before);
            synchronized (StandIns.gateway.state()) {
                device(CAMERA).recTimers.removeIf(t -> t.name.equals("Shed") || t.name.equals("Veranda"));
            }
        }
    }

    @Test
    public void recordingTimerIsEdited() throws Exception {
        addRecTimer("Yard");
        RecTimerListActivity list = openRecTimers();
        ListView lv = list.findViewById(R.id.listview_plug);
        row(lv, rows(lv) - 1).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
        RecTimerActivity edit = open(RecTimerActivity.class, started());
        assertEquals("Yard", text(edit, R.id.text_timer_desp1));
        edit.onClickLast(null);
        // A length of 2 hours and 0 minutes is stored as 120 minutes.
        pickTime(2, 0);
        edit.findViewById(R.id.btn_plugtimer_save).performClick();

        // The duration changing to 120 shows the edit replaced the existing "Yard" timer rather
        // than adding one.
        StandIns.waitFor("changed on the camera", () -> recTimer("Yard").duration == 120);
        StandIns.waitFor("save answered", edit::isFinishing);
    }

    @Test
    public void recordingTimerIsDeleted() throws Exception {
        addRecTimer("Drive");
        RecTimerListActivity list = openRecTimers();
        ListView lv = list.findViewById(R.id.listview_plug);
        int before = rows(lv);
        longPress(row(lv, before - 1), R.id.RelativeLayout_list_plugtimer);
        // As with plug timers, item 0 of the context menu deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StandIns.waitFor("deleted on the camera", () -> recTimer("Drive") == null);
        StandIns.waitFor("delete answered", () -> str(R.string.timer_info_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The row goes away on the gateway's answer, without reopening the list.
        assertEquals(before - 1, rows(lv));
    }
}
