/*
 * Runs Robolectric tests of the health screens end to end: log in to the gateway account, open the
 * health device from the device grid, and then work with the member list, the add, edit and delete
 * screens, the latest measurement, the history charts and the record list. Tests seed data
 * straight into the shared GatewayState under a lock on that state object. They check results on
 * screen and in the state held by StandIns.gateway and StandIns.http.health. The helpers build on
 * each other in the order openHealth, openLately, openHistory, openRecords. nextStarted is called
 * before each click so that the following open() sees only the activity that click started.
 */
package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;
import com.smarthome.stub.HttpStubHealth;
import com.smarthome.wheel.WheelView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Health measurement (family members, latest measurement and advice, history, measurement list) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    /**
     * Account serial used throughout: account(HOST) finds its gateway state and sn(HOST) builds
     * the authkey id and the cloud member keys. It matches the login string in openHealth.
     */
    static final long HOST = 100000000001L;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Runs once for the whole class, so every test shares one set of servers and one gateway
        // state. Data a test seeds stays there for later tests unless the test removes it.
        startWhenFree();
    }

    @AfterClass
    public static void stopStandIns() {
        // Runs once after the last test of the class.
        StandIns.stop();
    }

    @After
    public void englishAgain() {
        // Restores the default locale after every test, so English text that later tests assert,
        // such as "Male, ... years old", is formatted the same whatever an earlier test changed.
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Starts the stand-ins, waiting while another test JVM on this machine holds the dispatch port. */
    static void startWhenFree() throws Exception {
        // Deadline ten minutes (600000 ms) from now.
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                // Returns on the first start that binds.
                StandIns.start();
                return;
            } catch (java.net.BindException e) {
                // Only BindException is retried; any other exception propagates at once. Past the
                // deadline the last BindException is rethrown; before it, each attempt is followed
                // by a 2 s pause, so about 300 attempts at most.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(2000);
            }
        }
    }

    static GatewayState.Account account() {
        // Callers that read or change this account's lists hold the lock on
        // StandIns.gateway.state(), as member and the seed helpers do.
        return StandIns.gateway.state().account(HOST);
    }

    static GatewayState.Member member(String name) {
        // Searches under the state lock and returns the first member with that name, or null.
        // deletesMemberFromListMenu polls on the null result.
        synchronized (StandIns.gateway.state()) {
            for (GatewayState.Member m : account().members) if (m.name.equals(name)) return m;
        }
        return null;
    }

    /** Puts a member straight into the gateway's state (setup for the edit and delete jobs). */
    static GatewayState.Member seedMember(String name, int sex, int bdYear, int height, int weightTenths) {
        // Builds and adds the member inside the state lock, so other threads using the state never
        // see it half filled.
        synchronized (StandIns.gateway.state()) {
            GatewayState.Member m = new GatewayState.Member();
            m.name = name;
            m.sex = sex;
            m.bdYear = bdYear;
            // Birth month is always 1, which is why editsMember expects age(1952, 1).
            m.bdMonth = 1;
            m.height = height;
            // Weight is stored in tenths of a kilogram: 700 shows as "70.0" on the edit screen.
            m.weight = weightTenths;
            // The new id is one above the largest existing id: with members 1 and 2 present it
            // becomes 3.
            for (GatewayState.Member o : account().members) m.id = Math.max(m.id, o.id);
            m.id++;
            account().members.add(m);
            return m;
        }
    }

    static GatewayState.Measure seedMeasure(int fmId, int mdId, int time, int[]... params) {
        // Same lock as seedMember. Time is in seconds, as the callers compute it from
        // currentTimeMillis() / 1000.
        synchronized (StandIns.gateway.state()) {
            GatewayState.Measure x = new GatewayState.Measure();
            x.fmId = fmId;
            x.mdId = mdId;
            x.time = time;
            // Each param array is added as given, in argument order; callers put the value in the
            // upper bits, for example 500 << 16.
            for (int[] p : params) x.params.add(p);
            account().measures.add(x);
            return x;
        }
    }

    static Intent nextStarted() {
        // Robolectric's shadow application removes the intent it returns from its queue, so a call
        // before a click discards older intents and the call after it sees only what the click
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Class<T> cls) {
        // Fails with "nothing started" if the last click started no activity, and fails if the
        // started activity is of another class.
        Intent next = nextStarted();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup() runs the whole lifecycle through resume and visible with the intent that was
        // actually sent, so extras reach the screen.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if root
        // has no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int i) {
        // Asks the adapter for a new view with no convert view, so the result is not one of the
        // list's children. Clicks on it still run the adapter's listeners, but it is not attached
        // or laid out.
        return list.getAdapter().getView(i, null, list);
    }

    static void idle() {
        // Runs every task posted to the main looper so far, such as list layout and dialog
        // results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The list's own row view at a position (the list is laid out by then). */
    static View shown(ListView list, int i) {
        // Idles first so the list has laid out its children.
        idle();
        // Child indices count from the first visible position. The result is null for a position
        // that is not on screen.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String toast() {
        // Latest toast text, or null if no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in to the home gateway and taps the health device on the device screen; returns the member list. */
    static HealthListActivity openHealth() throws Exception {
        // Logs in with HOST's serial.
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        // the device tab's screen, started as MyTabHost's first tab starts it
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, new Intent(tabs, DeviceActivity.class)).setup().get();
        // Finds the grid in the device screen and the label the health device's cell must show.
        GridView grid = devices.findViewById(R.id.GridView_pagestyle_list);
        String name = devices.getString(R.string.belter_device_name);
        // A one-element array, because the lambda below cannot assign a local variable.
        int[] pos = {-1};
        // Polls until the grid holds a cell labelled with the health device name and remembers its
        // position.
        StandIns.waitFor("health row", () -> {
            ListAdapter a = grid.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                if (name.equals(text(a.getView(i, null, grid), R.id.textView_menustyle_img))) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Clears earlier started intents so open() below checks only the one this click starts.
        nextStarted();
        // Clicks the layout inside a freshly built cell for that position.
        grid.getAdapter().getView(pos[0], null, grid).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        HealthListActivity list = open(HealthListActivity.class);
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        // Waits until the member list has an adapter with at least one row.
        StandIns.waitFor("members", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return list;
    }

    static int rowOf(ListView lv, String name) {
        // Builds each row view and returns the first position whose title equals name exactly, or
        // -1.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text(row(lv, i), R.id.fmlist_style_title).equals(name)) return i;
        }
        return -1;
    }

    /** Taps a member and opens its latest measurement, letting the screen get its authkey before it shows the record. */
    static BelterMeasureLatelyActivity openLately(HealthListActivity list, String name) throws Exception {
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        // Clears the started-intent queue before the tap.
        nextStarted();
        // rowOf returning -1 makes getView fail here, so a missing member stops the helper.
        row(lv, rowOf(lv, name)).findViewById(R.id.RelativeLayout_fmlist_style).performClick();
        Intent next = nextStarted();
        assertEquals(BelterMeasureLatelyActivity.class.getName(), next.getComponent().getClassName());
        // Only create() runs at first; the screen reaches start and resume only after the authkey
        // is there.
        ActivityController<BelterMeasureLatelyActivity> c = Robolectric.buildActivity(BelterMeasureLatelyActivity.class, next).create();
        // Key id is the formatted serial followed by fm_id padded to two digits: fm_id 1 gives
        // "...01", fm_id 12 gives "...12".
        String id = sn(HOST) + String.format("%02d", next.getExtras().getInt("fm_id"));
        // Polls until the activity holds a security key for that id.
        StandIns.waitFor("authkey", () -> c.get().getSecurityKey(id) != null);
        // Finishes the lifecycle so the screen shows the record with the key already available.
        return c.start().postCreate(null).resume().visible().get();
    }

    static String sn(long sn) {
        // Formats through the DsProtocol singleton; the same text joins the authkey id and the
        // cloud member key.
        return com.smarthome.proto.DsProtocol.getInstance().formatSn(sn);
    }

    static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first and pre-order: root is checked first, then each child subtree in index
        // order. Returns the first match, or null.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Opens a wheel picker with the screen's handler, turns the wheel to the given item and presses OK. */
    static void pickOnWheel(java.util.function.BooleanSupplier openPicker, int item) {
        // The returned boolean is ignored; a method reference such as year::performClick fits
        // BooleanSupplier.
        openPicker.getAsBoolean();
        // The latest dialog is assumed to be an AlertDialog that contains a WheelView.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView wheel = find(d.getWindow().getDecorView(), WheelView.class);
        // The index is a wheel position, not a value: callers pass 2015 - 1900 = 115 for the year
        // and 3 - 1 = 2 for the month.
        wheel.setCurrentItem(item);
        // Pressing the positive button applies the choice, and the idle lets posted updates reach
        // the year and month labels.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static HttpStubHealth.Member cloudMember(int fmId) {
        // Reads under the lock of the HTTP health state. The key is serial + ":" + member id, and
        // the result is null when nothing has been uploaded for that member.
        synchronized (StandIns.http.health) {
            return StandIns.http.health.members.get(sn(HOST) + ":" + fmId);
        }
    }

    static int age(int bdYear, int bdMonth) {
        Calendar now = Calendar.getInstance();
        // Whole years, lowering the year difference by one while the current month (Calendar
        // months are 0-based, hence +1) is before the birth month. Born in month 5 and now in
        // month 3: 3 < 5, so one is subtracted. Days are ignored.
        return now.get(Calendar.YEAR) - bdYear - (now.get(Calendar.MONTH) + 1 < bdMonth ? 1 : 0);
    }

    @Test
    public void listsFamilyMembersCurrentFirst() throws Exception {
        HealthListActivity list = openHealth();
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        List<GatewayState.Member> members;
        // Copies the members under the lock, then compares without holding it.
        synchronized (StandIns.gateway.state()) {
            members = new ArrayList<>(account().members);
        }
        // One row per member in the gateway account.
        assertEquals(members.size(), lv.getAdapter().getCount());
        GatewayState.Member current = null;
        // If several members are flagged current, the last one in the list is used.
        for (GatewayState.Member m : members) if (m.current) current = m;
        View first = row(lv, 0);
        // The current member comes first in the list.
        assertEquals(current.name, text(first, R.id.fmlist_style_title));
        assertEquals(View.VISIBLE, first.findViewById(R.id.fmlist_style_next).getVisibility());
        View dad = row(lv, rowOf(lv, "Dad"));
        // Description is sex, age from age(1975, 5), height in cm and weight with one decimal.
        assertEquals("Male, " + age(1975, 5) + " years old, 178 cm, 75.0 kg", text(dad, R.id.fmlist_style_desp));
        View mom = row(lv, rowOf(lv, "Mom"));
        // Mom's row is checked only for its prefix.
        assertTrue(text(mom, R.id.fmlist_style_desp).startsWith("Female, "));
    }

    @Test
    public void addsMemberWithWheelPickers() throws Exception {
        HealthListActivity list = openHealth();
        // Clears started intents before the button opens the add screen.
        nextStarted();
        list.findViewById(R.id.btn_pagestyle3list_save).performClick();
        BelterMemberAddActivity add = open(BelterMemberAddActivity.class);
        ((EditText) add.findViewById(R.id.edit_beltermemberinfo_name)).setText("Lily");
        // Choosing the woman option is expected to store sex 1.
        add.findViewById(R.id.check_beltermemberinfo_woman).performClick();
        View year = add.findViewById(R.id.text_year), month = add.findViewById(R.id.text_month);
        // Year wheel item 115 is 2015; month wheel item 2 is 3.
        pickOnWheel(year::performClick, 2015 - 1900);
        pickOnWheel(month::performClick, 3 - 1);
        assertEquals("2015", ((TextView) year).getText().toString());
        assertEquals("3", ((TextView) month).getText().toString());
        ((EditText) add.findViewById(R.id.edit_height)).setText("120");
        ((EditText) add.findViewById(R.id.edit_weight)).setText("25.5");
        // Saves, then waits for the screen to finish, which this test treats as the end of the
        // save.
        add.findViewById(R.id.btn_add_fm).performClick();
        StandIns.waitFor("member added", add::isFinishing);
        assertEquals(add.getString(R.string.belter_info_addmember_ok), toast());

        // The gateway got the member with weight "25.5" stored as 255 tenths.
        GatewayState.Member m = member("Lily");
        assertNotNull(m);
        assertEquals(1, m.sex);
        assertEquals(2015, m.bdYear);
        assertEquals(3, m.bdMonth);
        assertEquals(120, m.height);
        assertEquals(255, m.weight);
        // The cloud copy keys by the gateway id and holds age and weight in kg as a float.
        HttpStubHealth.Member cloud = cloudMember(m.id);
        assertEquals("Lily", cloud.name);
        assertEquals(Integer.valueOf(1), cloud.sex);
        assertEquals(Integer.valueOf(age(2015, 3)), cloud.age);
        assertEquals(25.5f, cloud.weight, 0.01f);
    }

    @Test
    public void editsMember() throws Exception {
        // Seeds a male member born 1950 with 170 cm and 700 tenths (70.0 kg).
        GatewayState.Member seeded = seedMember("Grandpa", 0, 1950, 170, 700);
        HealthListActivity list = openHealth();
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        nextStarted();
        // The right arrow of the row opens the edit screen, not the measurement screen.
        row(lv, rowOf(lv, "Grandpa")).findViewById(R.id.fmlist_right_arrow).performClick();
        BelterMemberEditActivity edit = open(BelterMemberEditActivity.class);
        assertEquals("70.0", ((EditText) edit.findViewById(R.id.edit_weight)).getText().toString());
        View year = edit.findViewById(R.id.text_year);
        // Wheel item 52 is 1952.
        pickOnWheel(year::performClick, 1952 - 1900);
        ((EditText) edit.findViewById(R.id.edit_weight)).setText("68.5");
        // The edit screen's save button is btn_mofify_fm.
        edit.findViewById(R.id.btn_mofify_fm).performClick();
        StandIns.waitFor("member saved", edit::isFinishing);
        assertEquals(edit.getString(R.string.belter_info_config_ok), toast());

        GatewayState.Member m = member("Grandpa");
        // The id is unchanged, so the edit changed the existing member rather than adding another.
        assertEquals(seeded.id, m.id);
        assertEquals(685, m.weight);
        assertEquals(1952, m.bdYear);
        // The upload can finish after the screen closes, so the test waits for the cloud weight.
        StandIns.waitFor("user info uploaded", () -> cloudMember(m.id) != null && cloudMember(m.id).weight != null);
        assertEquals(68.5f, cloudMember(m.id).weight, 0.01f);
        // Age follows the new year with the seeded birth month 1.
        assertEquals(Integer.valueOf(age(1952, 1)), cloudMember(m.id).age);
    }

    @Test
    public void deletesMemberFromListMenu() throws Exception {
        // Gives the new member a measurement a minute old, so the test can check that deleting the
        // member removes its records too.
        GatewayState.Member seeded = seedMember("Guest", 1, 1990, 160, 500);
        seedMeasure(seeded.id, 1, (int) (System.currentTimeMillis() / 1000) - 60, new int[]{28, 500 << 16});
        HealthListActivity list = openHealth();
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        int before = lv.getAdapter().getCount();
        // Long-presses the list's own child view from shown(), not a detached adapter view.
        shown(lv, rowOf(lv, "Guest")).findViewById(R.id.RelativeLayout_fmlist_style).performLongClick();
        // Item 0 of the long-press menu is the delete choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // After idling, the list has already dropped the row.
        assertEquals(before - 1, lv.getAdapter().getCount());
        assertEquals(-1, rowOf(lv, "Guest"));
        // The gateway deletion may land later, so the test polls for it.
        StandIns.waitFor("member deleted", () -> member("Guest") == null);
        synchronized (StandIns.gateway.state()) {
            // No measure of any member may still carry the deleted id.
            for (GatewayState.Measure x : account().measures) assertTrue(x.fmId != seeded.id);
        }
    }

    @Test
    public void showsLatestMeasurementWithRatingAndAdvice() throws Exception {
        HealthListActivity list = openHealth();
        BelterMeasureLatelyActivity lately = openLately(list, "Dad");
        View root = lately.getWindow().getDecorView();
        // Polls until the advice view exists and both the advice and the rating are filled.
        StandIns.waitFor("advice", () -> root.findViewById(R.id.text_item2_measure_content) != null
                && !text(root, R.id.text_item2_measure_content).isEmpty()
                && !text(root, R.id.text_item1_measure_result).isEmpty());
        // the seeded latest record of Dad: blood pressure 125/82, pulse 72
        assertEquals(lately.getString(R.string.belter_coordinates_pressure), text(root, R.id.text_item1_measure_title));
        // Rows 1 to 3 show high pressure, low pressure and pulse.
        assertEquals("125", text(root, R.id.text_item1_measure_Row1_content));
        assertEquals("82", text(root, R.id.text_item1_measure_Row2_content));
        assertEquals("72", text(root, R.id.text_item1_measure_Row3_content));
        // The rating text is the first healthy blood-pressure string, and the health icon is
        // shown.
        assertEquals(lately.getString(R.string.belter_blood_pressure_healthy1), text(root, R.id.text_item1_measure_result));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ImageView_measure_health).getVisibility());
        assertEquals(lately.getString(R.string.belter_colligation_score), text(root, R.id.text_item1_measure_Row4_title));
        // The combined score is only checked to be digits.
        assertTrue(text(root, R.id.text_item1_measure_Row4_content).matches("\\d+"));
        assertTrue(text(root, R.id.text_item2_measure_content).startsWith("Blood pressure 125/82 mmHg"));
        // the cloud keeps the uploaded reading for the member
        HttpStubHealth.Member cloud = cloudMember(1);
        synchronized (StandIns.http.health) {
            // The newest uploaded measurement is of kind "bloodpressure".
            assertEquals("bloodpressure", cloud.measurements.get(cloud.measurements.size() - 1).kind);
        }
    }

    @Test
    public void chineseRatingsTheCloudCallsHealthyShowAsHealthy() throws Exception {
        // Mom, 58 kg: a body composition with all four values in the healthy ranges for a woman over 30
        seedMeasure(2, 2, (int) (System.currentTimeMillis() / 1000) - 30,
                new int[]{20, 250 << 16}, new int[]{21, 500 << 16}, new int[]{22, 203 << 16}, new int[]{27, 5 << 16});
        // Stores the language preference before login so the screens opened afterwards find it.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyActivity.PREF_LOGIN, Context.MODE_PRIVATE)
                .edit().putString("language", "zh").commit();
        HealthListActivity list = openHealth();
        BelterMeasureLatelyActivity lately = openLately(list, "Mom");
        View root = lately.getWindow().getDecorView();
        // Waits for the fourth rating, the last one filled.
        StandIns.waitFor("ratings", () -> !text(root, R.id.text_item1_measure_Row4_result).isEmpty());
        assertEquals("脂肪率：", text(root, R.id.text_item1_measure_Row1_title));
        assertEquals("正常", text(root, R.id.text_item1_measure_Row1_result));
        assertEquals("标准", text(root, R.id.text_item1_measure_Row2_result));
        assertEquals("正常", text(root, R.id.text_item1_measure_Row3_result));
        assertEquals("正常", text(root, R.id.text_item1_measure_Row4_result));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ImageView_measure_health).getVisibility());
        // the range view: muscle 30%-40% of 58 kg
        root.findViewById(R.id.btn_item1_measure_result_more).performClick();
        idle();
        // Ranges replace the ratings after the more button: 30% and 40% of 58 kg give 17.4 kg and
        // 23.2 kg.
        assertEquals("17.4kg-23.2kg", text(root, R.id.text_item1_measure_Row3_result));
    }

    /** Opens Dad's history from his latest measurement. */
    static BelterMeasureDataActivity openHistory() throws Exception {
        HealthListActivity list = openHealth();
        BelterMeasureLatelyActivity lately = openLately(list, "Dad");
        View history = lately.findViewById(R.id.Button_history_measure);
        // The history button becomes clickable once the latest record has loaded.
        StandIns.waitFor("latest record", history::isClickable);
        // Clears the queue so open() sees the history screen.
        nextStarted();
        history.performClick();
        BelterMeasureDataActivity data = open(BelterMeasureDataActivity.class);
        ListView charts = data.findViewById(R.id.listview_measure_page);
        // Waits until the history shows at least seven chart rows.
        StandIns.waitFor("charts", () -> charts.getAdapter() != null && charts.getAdapter().getCount() >= 7);
        return data;
    }

    static void setDate(BelterMeasureDataActivity data, int viewId, Calendar day) {
        // The date view opens a DatePickerDialog.
        data.findViewById(viewId).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, and DatePickerDialog takes them the same way, so no
        // conversion is needed.
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the chosen date reaches the screen before the next step.
        idle();
    }

    @Test
    public void historyChartsOverDateRange() throws Exception {
        BelterMeasureDataActivity data = openHistory();
        ListView charts = data.findViewById(R.id.listview_measure_page);
        List<String> titles = new ArrayList<>();
        // Collects every chart title; the list is printed in assertion messages on failure.
        for (int i = 0; i < charts.getAdapter().getCount(); i++) titles.add(text(row(charts, i), R.id.list_style7_title));
        assertTrue(titles.toString(), titles.contains(data.getString(R.string.belter_coordinates_weight)));
        assertTrue(titles.toString(), titles.contains(data.getString(R.string.belter_coordinates_pressure)));
        assertTrue(titles.toString(), titles.contains(data.getString(R.string.belter_coordinates_fat)));

        // a range that holds only weighings: from 8 to 7 days ago
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // From 8 days ago to 7 days ago, a range the test expects to hold weighings only.
        from.add(Calendar.DAY_OF_MONTH, -8);
        to.add(Calendar.DAY_OF_MONTH, -7);
        setDate(data, R.id.date_set_measure_page_start, from);
        setDate(data, R.id.date_set_measure_page_end, to);
        data.findViewById(R.id.date_set_measure_page_search).performClick();
        // The search button is unclickable during the search; clickable again means it has
        // finished.
        StandIns.waitFor("search", () -> data.findViewById(R.id.date_set_measure_page_search).isClickable());
        // Only the weight chart remains.
        assertEquals(1, charts.getAdapter().getCount());
        assertEquals(data.getString(R.string.belter_coordinates_weight), text(row(charts, 0), R.id.list_style7_title));
    }

    @Test
    public void searchRefusesEndBeforeStart() throws Exception {
        BelterMeasureDataActivity data = openHistory();
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // End is two days before start, which is today.
        to.add(Calendar.DAY_OF_MONTH, -2);
        setDate(data, R.id.date_set_measure_page_start, from);
        setDate(data, R.id.date_set_measure_page_end, to);
        data.findViewById(R.id.date_set_measure_page_search).performClick();
        // The screen refuses with a toast instead of searching.
        assertEquals(data.getString(R.string.err_date_end_more_than_start), toast());
        // The button stays clickable because no search was started.
        assertTrue(data.findViewById(R.id.date_set_measure_page_search).isClickable());
    }

    /** Taps the newest point of the chart in the given row. */
    static void tapNewestPoint(ListView charts, int rowIndex) throws Exception {
        View row = row(charts, rowIndex);
        Coordinates chart = row.findViewById(R.id.list_style7_coordinates);
        // A row from the adapter is detached and has no size, so it is measured and laid out at a
        // fixed 480 x 400.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 480, 400);
        // Draws the chart once into a bitmap of its size, so anything it sets up while drawing is
        // in place before coordinates are read.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // xOf, yOf and series are private in Coordinates, so they are read by reflection.
        Method xOf = Coordinates.class.getDeclaredMethod("xOf", int.class);
        Method yOf = Coordinates.class.getDeclaredMethod("yOf", float.class);
        xOf.setAccessible(true);
        yOf.setAccessible(true);
        java.lang.reflect.Field series = Coordinates.class.getDeclaredField("series");
        series.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<Coordinates.pointData> first = ((ArrayList<ArrayList<Coordinates.pointData>>) series.get(chart)).get(0);
        // The last point of the series is taken as the newest.
        int last = first.size() - 1;
        // Converts point index and value to pixel coordinates inside the chart.
        float x = (Float) xOf.invoke(chart, last), y = (Float) yOf.invoke(chart, first.get(last).Data);
        long t = SystemClock.uptimeMillis();
        // A down then an up at the same spot 50 ms apart make a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the history and the record list behind the newest point of the chart titled titleId. */
    static BelterMeasureDataListActivity openRecords(int titleId) throws Exception {
        BelterMeasureDataActivity data = openHistory();
        ListView charts = data.findViewById(R.id.listview_measure_page);
        // Stays -1 if no title matches. If several titles match, the last matching row is used.
        int chartRow = -1;
        for (int i = 0; i < charts.getAdapter().getCount(); i++) {
            if (text(row(charts, i), R.id.list_style7_title).equals(data.getString(titleId))) chartRow = i;
        }
        // Clears the queue so open() sees only what the tap starts.
        nextStarted();
        tapNewestPoint(charts, chartRow);
        return open(BelterMeasureDataListActivity.class);
    }

    /** With two blood-pressure records, each row shows the high and low values of one measurement. */
    @Test
    public void pressureRecordsKeepHighAndLowTogether() throws Exception {
        // Builds an extra mdId 3 record for member 1 with params 29 and 30 holding 118 and 76 in
        // their upper bits; param 31 is shifted by 24 instead of 16.
        GatewayState.Measure older = new GatewayState.Measure();
        older.fmId = 1;
        older.mdId = 3;
        older.params.add(new int[] {29, 118 << 16});
        older.params.add(new int[] {30, 76 << 16});
        older.params.add(new int[] {31, 70 << 24});
        synchronized (StandIns.gateway.state()) {
            // Dates it one day (86400 s) before the first mdId 3 measure in the list, so it is
            // older; get() fails if there is none.
            older.time = account().measures.stream().filter(x -> x.mdId == 3).findFirst().get().time - 86400;
            // Inserted at index 0, then removed in finally so later tests of the class see the
            // original data.
            account().measures.add(0, older);
        }
        try {
            BelterMeasureDataListActivity records = openRecords(R.string.belter_coordinates_pressure);
            ListView lv = records.findViewById(R.id.listview_pagestyle2list_list);
            // Two records, with the newest first: 125/82, then the added 118/76.
            assertEquals(2, lv.getAdapter().getCount());
            assertEquals(Arrays.asList("125mmHg", "82mmHg"), Arrays.asList(text(row(lv, 0), R.id.list_style8_data1), text(row(lv, 0), R.id.list_style8_data2)));
            assertEquals(Arrays.asList("118mmHg", "76mmHg"), Arrays.asList(text(row(lv, 1), R.id.list_style8_data1), text(row(lv, 1), R.id.list_style8_data2)));
        } finally {
            synchronized (StandIns.gateway.state()) {
                account().measures.remove(older);
            }
        }
    }

    @Test
    public void listsViewsAndDeletesMeasurements() throws Exception {
        // Opens the weight record list from the newest point of the weight chart.
        BelterMeasureDataListActivity records = openRecords(R.string.belter_coordinates_weight);
        ListView lv = records.findViewById(R.id.listview_pagestyle2list_list);
        int weighings;
        synchronized (StandIns.gateway.state()) {
            // Counts Dad's weighings (fmId 1, mdId 1) in the gateway under its lock.
            weighings = (int) account().measures.stream().filter(x -> x.fmId == 1 && x.mdId == 1).count();
        }
        // One row per weighing; the first row is titled weight and shows kilograms.
        assertEquals(weighings, lv.getAdapter().getCount());
        assertEquals(records.getString(R.string.belter_measure_weight), text(row(lv, 0), R.id.list_style8_title1));
        assertTrue(text(row(lv, 0), R.id.list_style8_data1).endsWith("kg"));

        // delete the first record with the long-press menu
        shown(lv, 0).findViewById(R.id.RelativeLayout_list_style8).performLongClick();
        // Item 0 of the record's long-press menu deletes it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The row is gone right after the idle; the gateway and the toast may follow later.
        assertEquals(weighings - 1, lv.getAdapter().getCount());
        // Polls until the latest toast is the delete-success text.
        StandIns.waitFor("deleted", () -> records.getString(R.string.belter_del_measure_succeed).equals(toast()));
        synchronized (StandIns.gateway.state()) {
            // The gateway has one weighing fewer.
            assertEquals(weighings - 1, account().measures.stream().filter(x -> x.fmId == 1 && x.mdId == 1).count());
        }

        // view one record
        String kg = text(row(lv, 0), R.id.list_style8_data1);
        // Clears the queue before opening one record.
        nextStarted();
        row(lv, 0).findViewById(R.id.RelativeLayout_list_style8).performClick();
        BelterMeasureActivity one = open(BelterMeasureActivity.class);
        View root = one.getWindow().getDecorView();
        StandIns.waitFor("record", () -> !text(root, R.id.text_item1_measure_Row1_content).isEmpty());
        // The record screen shows the number without the "kg" the list row adds.
        assertEquals(kg, text(root, R.id.text_item1_measure_Row1_content) + "kg");
        StandIns.waitFor("rating", () -> !text(root, R.id.text_item1_measure_Row1_result).isEmpty());
        // The rating waits separately because it can appear after the value.
        assertEquals(one.getString(R.string.belter_weight_healthy1), text(root, R.id.text_item1_measure_Row1_result));
    }
}
