package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Pressing keys on every kind of remote page, and managing custom keys, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

    static final String USER = "100000000001", PWD = "123456";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /* ------------------------------------------------------------------ helpers shared with RemoteAddTest */

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in and returns the device list once the remotes' "add" tile shows and the unread-alarm
     * summary has been answered (on a fresh phone it prompts about the gateway's alarms; the
     * prompt is closed so it cannot cover the dialogs a test opens).
     */
    static DeviceActivity devices(String user, String pwd) throws Exception {
        StandIns.login(user, pwd);
        ObjectMap.getInstance().remove("SecurityLogRemind");
        DeviceActivity d = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        GridView grid = d.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("the device list", () -> tileIndex(grid, d.getString(R.string.add)) >= 0
                && ObjectMap.getInstance().get("SecurityLogRemind") != null);
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) prompt.dismiss();
        return d;
    }

    static int tileIndex(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title"))) return i;
        }
        return -1;
    }

    static View tile(DeviceActivity d, String title) {
        GridView grid = d.findViewById(R.id.GridView_pagestyle_list);
        int i = tileIndex(grid, title);
        assertTrue("no tile " + title, i >= 0);
        return grid.getAdapter().getView(i, null, grid).findViewById(R.id.RelativeLayout_menustyle_img);
    }

    /** Taps a tile of the device list and returns the screen it starts. */
    static Intent tap(DeviceActivity d, String title) {
        tile(d, title).performClick();
        Intent next = shadowOf(d).getNextStartedActivity();
        assertNotNull("tapping " + title + " opened nothing", next);
        return next;
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Waits for the screen to start another one and returns its intent. */
    static Intent started(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        StandIns.waitFor("a screen started by " + a.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Picks an entry of the latest list dialog (single-choice or plain items). */
    static void pick(int index) {
        ListView l = dialog().getListView();
        l.performItemClick(l.getAdapter().getView(index, null, l), index, index);
        idle();
    }

    /** Picks the entry with this text in the latest list dialog. */
    static void pick(String text) {
        ListView l = dialog().getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(l.getAdapter().getItem(i)))) {
                pick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Runs a view's long-click listener (list cells built for the test have no parent to show a menu). */
    static void longPress(View v) {
        shadowOf(v).getOnLongClickListener().onLongClick(v);
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void choose(int index) {
        pick(index);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into the EditText of the latest dialog (a changenick layout) and presses its OK. */
    static void typeAndOk(String text) {
        EditText e = dialog().findViewById(R.id.edt_device_nickname);
        e.setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String text) throws InterruptedException {
        StandIns.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static GatewayState state() {
        return StandIns.gateway.state();
    }

    /** Runs f on the remote of account A with this name, under the state's lock. */
    static GatewayState.Remote remote(String name) {
        GatewayState s = state();
        synchronized (s) {
            for (GatewayState.Remote r : s.account(Long.parseLong(USER)).remotes) if (name.equals(r.name)) return r;
        }
        return null;
    }

    static void change(String name, Consumer<GatewayState.Remote> f) {
        synchronized (state()) {
            f.accept(remote(name));
        }
    }

    static GatewayState.Key key(String remote, int keyId) {
        synchronized (state()) {
            return remote(remote).key(keyId);
        }
    }

    static GatewayState.Key newKey(int id, boolean valid, String name) {
        GatewayState.Key k = new GatewayState.Key();
        k.keyId = id;
        k.valid = valid;
        k.name = name;
        return k;
    }

    static int sentMark() {
        synchronized (state()) {
            return state().sentCodes.size();
        }
    }

    /** Codes the gateway sent since the mark. */
    static List<String> sentSince(int mark) {
        synchronized (state()) {
            return new ArrayList<>(state().sentCodes.subList(mark, state().sentCodes.size()));
        }
    }

    static void waitSent(int mark, int n) throws InterruptedException {
        StandIns.waitFor(n + " codes sent", () -> sentSince(mark).size() >= n);
    }

    /** Waits until a control page has its key list (its task ends with the first reply). */
    static void keysLoaded(MyActivity page) throws InterruptedException {
        StandIns.waitFor("the key list", () -> page.myTask.getCancel());
        idle();
    }

    /** Waits for these keys of the remote to be sent since the mark (in any order: the send queue orders by priority). */
    static void assertSent(int mark, String remote, Integer... keys) throws InterruptedException {
        waitSent(mark, keys.length);
        List<String> want = new ArrayList<>(), got = new ArrayList<>();
        for (int k : keys) want.add(code(remote, k));
        for (String c : sentSince(mark)) got.add(c.substring(0, c.indexOf(" code ") + 6));
        java.util.Collections.sort(want);
        java.util.Collections.sort(got);
        assertEquals(want, got);
    }

    static String code(String remote, int keyId) {
        return "remote " + remote(remote).localId + " key " + keyId + " code ";
    }

    /* ------------------------------------------------------------------ jobs */

    /** Coded TV (ability bit 2 and a code set): each key sends the library code the gateway holds. */
    @Test
    public void codedTvSendsKeys() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredTVActivity tv = open(DeviceInfraredTVActivity.class, tap(d, "Living TV"));
        assertEquals("Living TV", ((TextView) tv.findViewById(R.id.text_remoterTv_title)).getText().toString());
        int mark = sentMark();
        tv.onClickPower(null);
        tv.onClickVolumeUp(null);
        tv.onClickChannelDown(null);
        tv.onClickAvTv(null);
        assertSent(mark, "Living TV", 38, 34, 33, 37);
        waitToast(tv.getString(R.string.remoter_control_sucess));
    }

    /** Learned TV: a learned key is sent; an unlearned one is registered and opens the learning guide. */
    @Test
    public void learnedTvSendsKeyOrOffersLearning() throws Exception {
        change("TV (repeater)", r -> {
            GatewayState.Key k = newKey(38, true, "Power");
            k.code = new byte[] {0x26, 1, 2, 3};
            r.keys.add(k);
        });
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredTV2Activity tv = open(DeviceInfraredTV2Activity.class, tap(d, "TV (repeater)"));
        keysLoaded(tv);
        int mark = sentMark();
        tv.onClickPower(null);
        assertSent(mark, "TV (repeater)", 38);
        assertEquals(code("TV (repeater)", 38) + "26010203", sentSince(mark).get(0));

        tv.onClickMute(null);
        assertEquals(tv.getString(R.string.is_learn), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent learn = started(tv);
        assertEquals(LearnGuideActivity.class.getName(), learn.getComponent().getClassName());
        assertEquals(36, learn.getIntExtra("key_id", 0));
        assertEquals(10, learn.getIntExtra("type", 0));
        StandIns.waitFor("key 36 registered", () -> key("TV (repeater)", 36) != null);
        assertFalse(key("TV (repeater)", 36).valid);
    }

    /** Set-top box: the navigation keys are sent; declining to learn an unlearned key sends nothing. */
    @Test
    public void setTopBoxSendsNavigationKeys() throws Exception {
        change("Box (repeater)", r -> {
            r.keys.add(newKey(41, true, "OK"));
            r.keys.add(newKey(42, true, "Up"));
        });
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredTVBoxActivity box = open(DeviceInfraredTVBoxActivity.class, tap(d, "Box (repeater)"));
        keysLoaded(box);
        int mark = sentMark();
        box.onClickUp(null);
        box.onClickOk(null);
        assertSent(mark, "Box (repeater)", 42, 41);
        box.onClickMenu(null);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(box).getNextStartedActivity());
        assertNull(key("Box (repeater)", 40));
    }

    /** Coded air conditioner: power, mode, temperature and fan change the state the gateway keeps. */
    @Test
    public void codedAirConditionerKeepsModeTemperatureAndFan() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredAir1Activity ac = open(DeviceInfraredAir1Activity.class, tap(d, "Bedroom AC"));
        View readout = ac.findViewById(R.id.relativeLayout_remoter_air_show);
        StandIns.waitFor("the AC state", () -> ((TextView) ac.findViewById(R.id.text_air_showwind)).getText().length() > 0);
        assertEquals(View.GONE, readout.getVisibility());
        int mark = sentMark();
        // each press carries the whole state, so the next waits until the gateway has the last
        ac.onClickOpen(null);
        assertEquals(View.VISIBLE, readout.getVisibility());
        waitSent(mark, 1);
        ac.onClickModeCool(null);
        waitSent(mark, 2);
        ac.onClickTemUp(null);
        waitSent(mark, 3);
        ac.onClickHighFan(null);
        assertSent(mark, "Bedroom AC", 35, 33, 24 + Integer.MIN_VALUE, 36);
        assertEquals(ac.getString(R.string.remoter_mode_cool), ((TextView) ac.findViewById(R.id.text_air_showmode)).getText().toString());
        assertEquals(ac.getString(R.string.remoter_wind_hi), ((TextView) ac.findViewById(R.id.text_air_showwind)).getText().toString());
        StandIns.waitFor("the new AC state", () -> Integer.valueOf(36).equals(remote("Bedroom AC").states.get(14)));
        synchronized (state()) {
            Map<Integer, Integer> st = remote("Bedroom AC").states;
            assertEquals(Integer.valueOf(35), st.get(13));
            assertEquals(Integer.valueOf(33), st.get(15));
            assertEquals(Integer.valueOf(25), st.get(16));
        }
    }

    /** Learned air conditioner: a learned key is sent, an unlearned one opens infrared learning. */
    @Test
    public void learnedAirConditionerSendsOrLearns() throws Exception {
        change("AC (repeater)", r -> r.keys.add(newKey(32, true, "Warm")));
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredAir2Activity ac = open(DeviceInfraredAir2Activity.class, tap(d, "AC (repeater)"));
        keysLoaded(ac);
        int mark = sentMark();
        ac.onCLickWarm(null);
        assertSent(mark, "AC (repeater)", 32);
        ac.onCLickCode(null);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent learn = started(ac);
        assertEquals(33, learn.getIntExtra("key_id", 0));
        assertEquals(3, learn.getIntExtra("factory_id", 0));
    }

    static View cell(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            TextView t = v.findViewById(R.id.text_diybtn_desp);
            if (t != null && name.equals(t.getText().toString())) return v.findViewById(R.id.RelativeLayout_diybtn);
        }
        throw new AssertionError("no key " + name);
    }

    /** Custom remote: press a key, add one, rename one, relearn one and delete one. */
    @Test
    public void customRemoteKeysAddRenameRelearnDelete() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        DeviceDIYControlActivity diy = open(DeviceDIYControlActivity.class, tap(d, "Custom Remote"));
        GridView grid = diy.findViewById(R.id.GridView_control_diy);
        StandIns.waitFor("the keys", () -> grid.getAdapter().getCount() == 2);
        int mark = sentMark();
        cell(grid, "Fan").performClick();
        assertSent(mark, "Custom Remote", 1);

        diy.onClickAddDIY(null);
        typeAndOk("Lamp");
        StandIns.waitFor("the new key", () -> grid.getAdapter().getCount() == 3);
        assertEquals("Lamp", key("Custom Remote", 257).name);

        longPress(cell(grid, "Fan"));
        pick(diy.getString(R.string.rename_device));
        typeAndOk("BigFan");
        StandIns.waitFor("the rename", () -> "BigFan".equals(key("Custom Remote", 1).name));

        longPress(cell(grid, "BigFan"));
        pick(diy.getString(R.string.device_btn_longac));
        Intent learn = started(diy);
        assertEquals(1, learn.getIntExtra("key_id", 0));
        assertEquals(254, learn.getIntExtra("type", 0));

        longPress(cell(grid, "Heater"));
        pick(diy.getString(R.string.delete_device_key));
        StandIns.waitFor("the deletion", () -> key("Custom Remote", 2) == null);
        assertEquals(2, grid.getAdapter().getCount());
    }

    /** Custom remote behind the IR repeater: an added key is unlearned until learned, then it is sent. */
    @Test
    public void repeaterCustomRemoteAddsAndSendsKeys() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        DeviceDIY2ControlActivity diy = open(DeviceDIY2ControlActivity.class, tap(d, "DIY (repeater)"));
        keysLoaded(diy);
        GridView grid = diy.findViewById(R.id.GridView_control_diy);
        diy.onClickAddDIY(null);
        typeAndOk("Input");
        StandIns.waitFor("the new key", () -> grid.getAdapter().getCount() == 1);
        GatewayState.Key k = key("DIY (repeater)", 257);
        assertFalse(k.valid);
        cell(grid, "Input").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent learn = started(diy);
        assertEquals(257, learn.getIntExtra("key_id", 0));
        assertEquals(13, learn.getIntExtra("type", 0));
    }

    /** Curtain: open, stop and close send their keys with the curtain's switch state. */
    @Test
    public void curtainOpenStopClose() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        DeviceCurtainControlActivity c = open(DeviceCurtainControlActivity.class, tap(d, "Curtain"));
        keysLoaded(c);
        int mark = sentMark();
        c.onClickOpen(null);
        c.onClickMid(null);
        c.onClickClose(null);
        assertSent(mark, "Curtain", 1, 3, 2);
        assertEquals(Integer.valueOf(1), remote("Curtain").states.get(16));
    }

    static View way(GridView grid, int index) {
        return grid.getAdapter().getView(index, null, grid).findViewById(R.id.relativeLayout_controllerlight_lightstyle);
    }

    /** Two-way light: each way and all on / all off send their keys. */
    @Test
    public void lightWaysAndAllOnOff() throws Exception {
        change("Ceiling Light", r -> {
            r.states.put(16, 2);
            r.keys.add(newKey(101, true, "All on"));
            r.keys.add(newKey(102, true, "All off"));
        });
        DeviceActivity d = devices(USER, PWD);
        DeviceLightControlActivity l = open(DeviceLightControlActivity.class, tap(d, "Ceiling Light"));
        keysLoaded(l);
        GridView grid = l.findViewById(R.id.GridView_controllight_ways);
        assertEquals(2, grid.getAdapter().getCount());
        int mark = sentMark();
        way(grid, 1).performClick();
        l.onClickAllOpen(null);
        l.onClickAllClose(null);
        assertSent(mark, "Ceiling Light", 2, 101, 102);
    }

    /** Plug strip with separate on and off keys per way: each key cell and all on / all off. */
    @Test
    public void plugStripWaysAndAllOnOff() throws Exception {
        change("Plug Strip", r -> {
            r.states.put(16, 2);
            r.states.put(15, 2);
            r.keys.add(newKey(0x33, true, "1 on"));
            r.keys.add(newKey(0x36, true, "2 off"));
            r.keys.add(newKey(101, true, "All on"));
            r.keys.add(newKey(102, true, "All off"));
        });
        DeviceActivity d = devices(USER, PWD);
        DevicePlugControlActivity p = open(DevicePlugControlActivity.class, tap(d, "Plug Strip"));
        keysLoaded(p);
        GridView grid = p.findViewById(R.id.GridView_controllight_ways);
        assertEquals(4, grid.getAdapter().getCount());
        int mark = sentMark();
        way(grid, 0).performClick();
        way(grid, 3).performClick();
        p.onClickAllOpen(null);
        p.onClickAllClose(null);
        assertSent(mark, "Plug Strip", 0x33, 0x36, 101, 102);
    }

    /** The older learning screen (nothing opens it) learns a way's key, tries it and saves it. */
    @Test
    public void editWifiDeviceScreenLearnsAWay() throws Exception {
        StandIns.login(USER, PWD);
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditWifiDeviceActivity.class)
                .putExtra("type", 133).putExtra("ways", 2).putExtra("local_id", remote("Ceiling Light").localId);
        EditWifiDeviceActivity e = Robolectric.buildActivity(EditWifiDeviceActivity.class, i).setup().get();
        keysLoaded(e);
        ListView ways = e.findViewById(R.id.listview_learnlight_list);
        assertEquals(2, ways.getAdapter().getCount());
        ways.getAdapter().getView(1, null, ways).findViewById(R.id.btn_learnlight_close).performClick();
        StandIns.waitFor("the learned code", () -> e.getString(R.string.learn_key_sucess).equals(ShadowToast.getTextOfLatestToast()));
        press(AlertDialog.BUTTON_POSITIVE);
        waitToast(e.getString(R.string.save));
        byte[] learned = key("Ceiling Light", 2).code;
        assertNotNull(learned);
        assertEquals(2, learned[2]);
    }

    /** A page of the learning guide's pager, as the guide built it. */
    static View page(LearnGuideActivity lg, int i) throws Exception {
        return ((List<View>) field(lg, "views")).get(i);
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Learning a curtain key step by step through the gateway (the host way): the gateway waits
     * for the remote's signal, the code is fine-tuned one step, tried and saved for the key.
     */
    @Test
    public void learnAKeyStepByStepAndFineTuneIt() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        DeviceCurtainControlActivity c = open(DeviceCurtainControlActivity.class, tap(d, "Curtain"));
        keysLoaded(c);
        longPress(c.findViewById(R.id.RelativeLayout_curtain_open));
        pick(c.getString(R.string.device_btn_longac));
        LearnGuideActivity lg = open(LearnGuideActivity.class, started(c));
        android.support.v4.view.ViewPager pager = lg.findViewById(R.id.whatsnew_viewpager);
        long auto = state().autoLearnMillis;
        state().autoLearnMillis = -1;
        try {
            page(lg, 0).findViewById(R.id.RelativeLayout_way_1).performClick();
            assertEquals(1, pager.getCurrentItem());
            lg.onClickStep2Next(null);
            page(lg, 2).findViewById(R.id.button_learnguide_next3).performClick();
            assertEquals(3, pager.getCurrentItem());
            byte[] signal = {0x26, 9, 1, 0, 10, 20, 30, 40};
            StandIns.waitFor("the gateway to learn", () -> StandIns.gateway.irSignal(Long.parseLong(USER), 1, signal));
            StandIns.waitFor("the tuning step", () -> pager.getCurrentItem() == 4 && (Boolean) fieldQuiet(lg, "canTuningCode"));

            page(lg, 4).findViewById(R.id.btn_tuning_up).performClick();
            byte[] tuned = {0x26, 9, 1, 0, 11, 21, 31, 41};
            StandIns.waitFor("the tuned code", () -> java.util.Arrays.equals(tuned, (byte[]) fieldQuiet(lg, "code")));
            int mark = sentMark();
            page(lg, 4).findViewById(R.id.button_try).performClick();
            waitSent(mark, 1);
            assertEquals(code("Curtain", 1) + "260901000B151F29", sentSince(mark).get(0));
            page(lg, 4).findViewById(R.id.button_learnguide_next3).performClick();
            StandIns.waitFor("the guide to close", lg::isFinishing);
            assertTrue(java.util.Arrays.equals(tuned, key("Curtain", 1).code));
        } finally {
            state().autoLearnMillis = auto;
        }
    }

    static Object fieldQuiet(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Infrared learning of a custom-coded TV key: the code is captured, the pulse setting changed, relearned and saved. */
    @Test
    public void learnAnInfraredKeyWithAnotherPulseSetting() throws Exception {
        synchronized (state()) {
            if (remote("Den TV") == null) {
                GatewayState.Remote r = new GatewayState.Remote();
                r.localId = 40;
                r.devType = 254;
                r.factoryId = 1;
                r.name = "Den TV";
                state().account(Long.parseLong(USER)).remotes.add(r);
            }
        }
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredTV2Activity tv = open(DeviceInfraredTV2Activity.class, tap(d, "Den TV"));
        keysLoaded(tv);
        tv.onClickVolumeUp(null);
        press(AlertDialog.BUTTON_POSITIVE);
        LearnGuideActivity lg = open(LearnGuideActivity.class, started(tv));
        android.support.v4.view.ViewPager pager = lg.findViewById(R.id.whatsnew_viewpager);
        assertEquals(View.VISIBLE, page(lg, 2).findViewById(R.id.button_step3_pulse).getVisibility());
        lg.onClickStep1Next(null);
        int mark = sentMark();
        page(lg, 1).findViewById(R.id.button_learnguide_next).performClick();
        assertEquals(2, pager.getCurrentItem());
        waitSent(mark, 1);                                   // the captured code is tried at once

        lg.onClickPulse(null);
        StandIns.waitFor("the pulse choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() == 4);
        choose(2);
        waitSent(mark, 2);                                   // relearned with the new pulse and tried
        assertEquals(2, remote("Den TV").pulse);
        page(lg, 2).findViewById(R.id.button_step3_repeat).performClick();
        waitSent(mark, 3);
        lg.onClickStep3Next(null);
        page(lg, 3).findViewById(R.id.button_learnguide_next3).performClick();
        StandIns.waitFor("the guide to close", lg::isFinishing);
        GatewayState.Key k = key("Den TV", 34);
        assertTrue(k.valid);
        assertEquals(2, k.code[3]);
        assertTrue(sentSince(mark).get(2).endsWith(hex(k.code)));
    }

    static String hex(byte[] b) {
        return com.smarthome.stub.GatewayWire.hex(b);
    }

    /** A key of a remote whose IR repeater is offline is not sent; the page says the device is offline. */
    @Test
    public void keyNotSentWhileTheRepeaterIsOffline() throws Exception {
        change("AC (repeater)", r -> {
            if (r.key(34) == null) r.keys.add(newKey(34, true, "Off"));
        });
        DeviceActivity d = devices(USER, PWD);
        DeviceInfraredAir2Activity ac = open(DeviceInfraredAir2Activity.class, tap(d, "AC (repeater)"));
        keysLoaded(ac);
        synchronized (state()) {
            state().devices.get(100000000004L).online = false;
        }
        try {
            int mark = sentMark();
            ac.onCLickClose(null);
            waitToast(ac.getString(R.string.err_dev_offline));
            assertTrue(sentSince(mark).isEmpty());
        } finally {
            synchronized (state()) {
                state().devices.get(100000000004L).online = true;
            }
        }
    }
}
