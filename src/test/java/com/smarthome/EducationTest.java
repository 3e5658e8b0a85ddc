/*
 * Drives the education (child internet control) screens against the seeded home account on the
 * gateway and checks both the screen and the gateway state after each action. Each test logs in,
 * reaches the education list through the device tab, and then opens one sub-screen by calling its
 * click handler. The test reads the next started intent and builds that activity from it. Direct
 * edits to the shared gateway state are made under the state object's monitor. Conditions that
 * depend on gateway replies are awaited with StandIns.waitFor, not asserted at once.
 */
package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;
import com.smarthome.wheel.WheelView;

import org.junit.AfterClass;
import org.junit.Before;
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

import java.util.Locale;

/** Child internet control from the education sub-device. */
@RunWith(RobolectricTestRunner.class)
public class EducationTest {
    /**
     * Serial of the home account; login passes the same digits as a string with password 123456.
     */
    private static final long HOME = 100000000001L;

    /**
     * Runs once per class, so every test in the class shares the same StandIns instance until the
     * class-level stop.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** Each test starts from the seeded home account. */
    @Before
    public void seed() {
        // Tests edit gnet hosts and times directly, so reseeding undoes those edits before the
        // next test reads the gateway.
        StandIns.reseed(HOME);
    }

    /**
     * Looks the account up on each call, so waitFor lambdas see the gateway's latest values rather
     * than a snapshot.
     */
    private static GatewayState.Account home() {
        return StandIns.gateway.state().account(HOME);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Casts without checking, so the id must name a TextView inside parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's data
     * at call time, not what is on screen.
     */
    private static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Gives 0 while no adapter is set yet, so waitFor conditions can be polled before the list has
     * loaded.
     */
    private static int rows(AbsListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Logs in, opens the device tab and taps the education tile; waits for the settings. */
    private static EducationListActivity openEducation() throws InterruptedException {
        EducationListActivity edu = startEducation();
        // Counts all hosts and those with limit set; with the seeded single restricted host and
        // the added tablet in markChildComputers this gives total 2, limited 1.
        int total = home().gnet.hosts.size(), limited = 0;
        for (GatewayState.Host h : home().gnet.hosts) limited += h.limit ? 1 : 0;
        // Fills the X and Y placeholders of the summary string the same way the screen is expected
        // to, e.g. X to 2 and Y to 1.
        String computers = str(R.string.info_childcomputer).replace("X", "" + total).replace("Y", "" + limited);
        // The summary only matches once the gateway's host list has reached the screen, so this
        // doubles as waiting for the settings to load.
        StandIns.waitFor("child internet settings", () -> computers.equals(text(edu.getWindow().getDecorView(), R.id.edu_childpc_desp)));
        return edu;
    }

    private static EducationListActivity startEducation() throws InterruptedException {
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        tabs.findViewById(R.id.FrameLayout_tab_device).performClick();
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        // Reads the device tab's content intent from the current tab spec and builds
        // DeviceActivity from it, so the test holds that activity directly.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(((ShadowTabHost) Shadow.extract(host)).getCurrentTabSpec());
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, spec.getContentAsIntent()).setup().get();
        GridView grid = devices.findViewById(R.id.GridView_pagestyle_list);
        // One-element array so the waitFor lambda can hand the found tile out.
        View[] tile = new View[1];
        StandIns.waitFor("education tile", () -> {
            // Rebuilds every tile on each poll and matches by its label text, so the tile is found
            // whatever its position in the grid.
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View v = grid.getAdapter().getView(i, null, grid);
                if (str(R.string.function_education).equals(text(v, R.id.textView_menustyle_img))) {
                    tile[0] = v.findViewById(R.id.RelativeLayout_menustyle_img);
                }
            }
            return tile[0] != null;
        });
        tile[0].performClick();
        return next(devices, EducationListActivity.class);
    }

    /**
     * Takes the pending start intent off the queue, checks it targets screen, and runs the new
     * activity through create, start and resume with that intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks an item of the wheel dialog that a time or duration field opened, and confirms it. */
    private static void pick(int item) {
        // The latest dialog is the one the preceding field click opened; its content view is the
        // WheelView.
        AlertDialog d = dialog();
        ((WheelView) shadowOf(d).getView()).setCurrentItem(item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted to the main looper so the field text is updated
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The switch turns child internet control on; the other settings stay as they were. */
    @Test
    public void switchChildInternetControlOn() throws Exception {
        // Seeds the control as off so the test starts from the unchecked switch.
        synchronized (StandIns.gateway.state()) {
            home().gnet.enable = false;
        }
        EducationListActivity edu = openEducation();
        View page = edu.getWindow().getDecorView();
        CheckBox on = edu.findViewById(R.id.check_edu_slipswitch);
        assertFalse(on.isChecked());
        assertEquals(str(R.string.switch_status) + str(R.string.switch_off), text(page, R.id.text_edu_switch_state));
        // The state label flips at once on the click; the gateway change arrives later and is
        // awaited separately.
        on.performClick();
        assertEquals(str(R.string.switch_status) + str(R.string.switch_on), text(page, R.id.text_edu_switch_state));
        StandIns.waitFor("control on", () -> home().gnet.enable);
        // The seeded start time and host name must survive the switch, so turning control on does
        // not rewrite the other settings.
        assertEquals("8:00", home().gnet.permitStart);
        assertEquals("kid-pc", home().gnet.hosts.get(0).hostname);
    }

    /** The switch turns the control off; while it is off the sub-pages stay closed. */
    @Test
    public void switchOffAndSubPagesStayClosed() throws Exception {
        EducationListActivity edu = openEducation();
        assertEquals(str(R.string.switch_status) + str(R.string.switch_on), text(edu.getWindow().getDecorView(), R.id.text_edu_switch_state));
        edu.<CheckBox>findViewById(R.id.check_edu_slipswitch).performClick();
        assertEquals(str(R.string.switch_status) + str(R.string.switch_off), text(edu.getWindow().getDecorView(), R.id.text_edu_switch_state));
        StandIns.waitFor("control off", () -> !home().gnet.enable);
        // With control off the settings page is refused with a toast instead of being started.
        edu.onClickNetSet(null);
        assertEquals(str(R.string.info_green_internet_switch), ShadowToast.getTextOfLatestToast());
        edu.onClickHistory(null);
        // History likewise starts nothing, so no intent is pending.
        assertNull(shadowOf(edu).getNextStartedActivity());
    }

    /** A computer name with a space in the first host line: the settings still load. */
    @Test
    public void hostNameWithASpace() throws Exception {
        synchronized (StandIns.gateway.state()) {
            home().gnet.hosts.get(0).hostname = "kid pc";
        }
        // Waits on the switch label rather than the computer summary, since only loading the
        // settings is under test.
        EducationListActivity edu = startEducation();
        String on = str(R.string.switch_status) + str(R.string.switch_on);
        StandIns.waitFor("child internet settings", () -> on.equals(text(edu.getWindow().getDecorView(), R.id.text_edu_switch_state)));
    }

    /** Child computers: the tablet is marked as a child's, the child's PC stays marked. */
    @Test
    public void markChildComputers() throws Exception {
        synchronized (StandIns.gateway.state()) {
            GatewayState.Host tablet = new GatewayState.Host();
            // The new host has limit unset, so it is counted as unrestricted and appears as the
            // second row.
            tablet.type = 1;
            tablet.mac = "00:11:22:33:44:77";
            tablet.hostname = "tablet";
            home().gnet.hosts.add(tablet);
        }
        EducationListActivity edu = openEducation();
        edu.onClickSetChild(null);
        EducationChildrenPCActivity pcs = next(edu, EducationChildrenPCActivity.class);
        AbsListView list = pcs.findViewById(R.id.listview_pagestyle2list_list);
        StandIns.waitFor("computers", () -> rows(list) == 2);
        assertEquals("kid-pc", text(row(list, 0), R.id.list_style2_title));
        assertEquals(str(R.string.mac) + "00:11:22:33:44:77", text(row(list, 1), R.id.list_style2_desp));

        // Tapping row 1's arrow marks the tablet; the gateway change is then awaited.
        row(list, 1).<ImageView>findViewById(R.id.list_style2_right_arrow).performClick();
        StandIns.waitFor("tablet restricted", () -> home().gnet.hosts.get(1).limit);
        // The first host keeps its restriction, so marking one computer leaves the others as they
        // were.
        assertTrue(home().gnet.hosts.get(0).limit);
    }

    /** Allowed window 9:00 to the end of the day, 1.5 h on weekdays with chat; weekend settings kept. */
    @Test
    public void setAllowedTimesAndDurations() throws Exception {
        EducationListActivity edu = openEducation();
        edu.onClickNetSet(null);
        EducationNetsetActivity set = next(edu, EducationNetsetActivity.class);
        View page = set.getWindow().getDecorView();
        // Waits for the seeded 8:00 start before editing, so later picks do not race the loading.
        StandIns.waitFor("settings", () -> "8:00".equals(text(page, R.id.net_set_time_set_start_normal)));
        assertTrue(set.<CheckBox>findViewById(R.id.net_set_content_set_entertainment_weekend).isChecked());

        // In these tests start item 9 shows 9:00, end item 0 shows 24:00 and duration item 3 shows
        // 1.5.
        set.OnClickTimeSetStart(null);
        pick(9);
        set.OnClickTimeSetEnd(null);
        pick(0);
        assertEquals("24:00", text(page, R.id.net_set_time_set_end_normal));
        set.OnClickNormalTimeSetLong(null);
        pick(3);
        assertEquals("1.5", text(page, R.id.net_set_how_long_time_set_normal));
        // Adds chat (qq) to the weekday apps, giving study,qq after the save.
        set.<CheckBox>findViewById(R.id.net_set_content_set_qq_normal).performClick();
        set.onClickOk(null);
        assertEquals(str(R.string.info_save), ShadowToast.getTextOfLatestToast());
        // 1.5 hours times 60 is 90 minutes; waiting on this field means the whole save has reached
        // the gateway.
        StandIns.waitFor("saved on the gateway", () -> home().gnet.workdayMinute == 90);
        GatewayState.Gnet g = home().gnet;
        assertEquals("9:00", g.permitStart);
        assertEquals("24:00", g.permitEnd);
        assertEquals("study,qq", g.workdayApp);
        // Weekend minutes and apps keep their seeded values and the host list stays at one, so
        // only weekday settings were written.
        assertEquals(120, g.weekendMinute);
        assertEquals("study,play", g.weekendApp);
        assertEquals(1, g.hosts.size());
    }

    /** An end hour not after the start hour is refused and nothing is saved. */
    @Test
    public void endTimeMustBeAfterStart() throws Exception {
        EducationListActivity edu = openEducation();
        edu.onClickNetSet(null);
        EducationNetsetActivity set = next(edu, EducationNetsetActivity.class);
        StandIns.waitFor("settings", () -> "8:00".equals(text(set.getWindow().getDecorView(), R.id.net_set_time_set_start_normal)));
        set.OnClickTimeSetEnd(null);
        // End item 8 is not after the seeded 8:00 start, so the screen warns as soon as it is
        // picked.
        pick(8);
        assertEquals(str(R.string.info_netset_timeset), ShadowToast.getTextOfLatestToast());
        set.onClickOk(null);
        // Saving is refused too, and permitEnd keeps its seeded 21:30.
        assertEquals(str(R.string.err_time_set), ShadowToast.getTextOfLatestToast());
        assertEquals("21:30", home().gnet.permitEnd);
    }

    /** Temporary internet: open for 2 hours for study and games, see the time left, close it. */
    @Test
    public void openAndCloseTemporaryInternet() throws Exception {
        EducationListActivity edu = openEducation();
        edu.onClickTempInternet(null);
        EducationTempInternetActivity temp = next(edu, EducationTempInternetActivity.class);
        View page = temp.getWindow().getDecorView();
        // The reminder reads time_finished while temporary internet is closed.
        StandIns.waitFor("closed", () -> str(R.string.time_finished).equals(text(page, R.id.text_temporary_internet_time_remind)));
        CheckBox open = temp.findViewById(R.id.checkbox_addsencelist_slipswitch);
        open.performClick();
        // Opening the switch reveals the duration row.
        assertEquals(View.VISIBLE, page.findViewById(R.id.RelativeLayout_temporary_internet_how_long).getVisibility());
        temp.onClickOk(null);                    // no duration chosen yet: 0.0 hours keeps it closed
        StandIns.waitFor("switched back off", () -> !open.isChecked());
        assertEquals(str(R.string.close_net) + str(R.string.success), ShadowToast.getTextOfLatestToast());
        open.performClick();
        temp.OnClickTimeSetLong(null);
        // Item 4 of the duration wheel is two hours here.
        pick(4);
        temp.<CheckBox>findViewById(R.id.temporary_internet_content_set_study).performClick();
        temp.<CheckBox>findViewById(R.id.temporary_internet_content_set_entertainment).performClick();
        temp.onClickOk(null);
        // Once open, the reminder switches to the net_status prefix followed by the time left.
        StandIns.waitFor("time left", () -> text(page, R.id.text_temporary_internet_time_remind).startsWith(str(R.string.net_status)));
        assertEquals(str(R.string.open_net) + str(R.string.success), ShadowToast.getTextOfLatestToast());
        // openUntil is an epoch time in ms; two hours is 120 times 60000 = 7,200,000 ms, and the
        // lower bound allows up to one minute elapsed since saving.
        long left = home().edu.openUntil - System.currentTimeMillis();
        assertTrue(left > 119 * 60000L && left <= 120 * 60000L);
        // Only the two ticked categories are enabled; chat stays off.
        assertTrue(home().edu.study && home().edu.play && !home().edu.qq);

        open.performClick();
        StandIns.waitFor("closed again", () -> str(R.string.time_finished).equals(text(page, R.id.text_temporary_internet_time_remind)));
        // Closing resets openUntil to 0.
        assertEquals(0, home().edu.openUntil);
        assertEquals(str(R.string.close_net) + str(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    /** Recent records with their time; a record opens its address in the browser. */
    @Test
    public void recentRecords() throws Exception {
        EducationListActivity edu = openEducation();
        edu.onClickLatelyRecords(null);
        EducationLatelyRecordActivity recent = next(edu, EducationLatelyRecordActivity.class);
        AbsListView list = recent.findViewById(R.id.listview_pagestyle2list_list);
        StandIns.waitFor("records", () -> rows(list) == 2);
        View homework = row(list, 0);
        assertEquals("Homework", text(homework, R.id.list_latelyrecord_title));
        // Compares with the screen's own formatter output for 25, so the check does not depend on
        // locale wording.
        assertEquals(TimeFormat.getInstance(recent).durationFormat(25, true), text(homework, R.id.list_latelyrecord_time));
        homework.findViewById(R.id.RelativeLayout_list_latelyrecord).performClick();
        Intent browse = shadowOf(recent).getNextStartedActivity();
        // Tapping the row starts a VIEW intent carrying the record's address as data.
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.school.example", browse.getDataString());
    }

    /** Usage per category for today, this week and last week, named in English and in Chinese. */
    @Test
    public void usageHistoryInBothLanguages() throws Exception {
        EducationListActivity edu = openEducation();
        edu.onClickHistory(null);
        EducationHistoryActivity history = next(edu, EducationHistoryActivity.class);
        AbsListView list = history.findViewById(R.id.listview_pagestyle2list_list);
        // Four rows, one per category, in the order checked below.
        StandIns.waitFor("history", () -> rows(list) == 4);
        String[] en = {"Study", "Game", "IM", "Other"};
        for (int i = 0; i < 4; i++) assertEquals(en[i], text(row(list, i), R.id.history_type));
        TimeFormat minutes = TimeFormat.getInstance(history);
        // The three period columns of the Study row hold 40, 200 and 260 minutes, rendered with
        // the same formatter and flag false.
        assertEquals(minutes.durationFormat(40, false), text(row(list, 0), R.id.history_textView2));
        assertEquals(minutes.durationFormat(200, false), text(row(list, 0), R.id.history_textView4));
        assertEquals(minutes.durationFormat(260, false), text(row(list, 0), R.id.history_textView6));

        Locale phone = Locale.getDefault();
        try {
            // Both the default locale and the app's language preference are set to Chinese before
            // a fresh history screen is built, so its category names come out in Chinese.
            Locale.setDefault(Locale.CHINESE);
            history.getSharedPreferences("iHome", Context.MODE_PRIVATE).edit().putString("language", "zh").commit();
            EducationHistoryActivity zh = Robolectric.buildActivity(EducationHistoryActivity.class).setup().get();
            AbsListView zhList = zh.findViewById(R.id.listview_pagestyle2list_list);
            StandIns.waitFor("history in Chinese", () -> rows(zhList) == 4);
            String[] names = {"学习", "娱乐", "聊天", "其他"};
            for (int i = 0; i < 4; i++) assertEquals(names[i], text(row(zhList, i), R.id.history_type));
        } finally {
            // Restores the default locale so later tests see the original language.
            Locale.setDefault(phone);
        }
    }
}
