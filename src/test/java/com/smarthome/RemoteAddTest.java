package com.smarthome;

import static com.smarthome.RemoteKeysTest.USER;
import static com.smarthome.RemoteKeysTest.PWD;
import static com.smarthome.RemoteKeysTest.choose;
import static com.smarthome.RemoteKeysTest.devices;
import static com.smarthome.RemoteKeysTest.dialog;
import static com.smarthome.RemoteKeysTest.idle;
import static com.smarthome.RemoteKeysTest.open;
import static com.smarthome.RemoteKeysTest.pick;
import static com.smarthome.RemoteKeysTest.press;
import static com.smarthome.RemoteKeysTest.remote;
import static com.smarthome.RemoteKeysTest.sentMark;
import static com.smarthome.RemoteKeysTest.sentSince;
import static com.smarthome.RemoteKeysTest.started;
import static com.smarthome.RemoteKeysTest.state;
import static com.smarthome.RemoteKeysTest.tap;
import static com.smarthome.RemoteKeysTest.tile;
import static com.smarthome.RemoteKeysTest.typeAndOk;
import static com.smarthome.RemoteKeysTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding remotes of every kind, choosing brand and model, matching a code and choosing the IR repeater. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAddTest {

    /**
     * Account A's id parsed from the shared login name; it selects the account that is reseeded
     * and whose remotes the helpers search.
     */
    static final long HOME = Long.parseLong(USER);
    /**
     * The IR repeater serial that remotes added through repeaterBrands are expected to carry as
     * bindSn.
     */
    static final long REPEATER = 100000000004L;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** Each test starts from the seeded account A, whose set-top box has no codes yet. */
    @Before
    public void seed() {
        StandIns.reseed(HOME);
    }

    /** The row of a list (liststyle_deviceoperate rows) showing this title, ready to be clicked. */
    static View row(ListView list, String title) {
        // Each row is built fresh through getView with no convertView, so it is detached from the
        // list; clicking the inner layout fires the listener the adapter set on it. The first row
        // with a matching title wins, and no match fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(R.id.text_deviceOperate_list_title);
            if (title.equals(t.getText().toString())) return v.findViewById(R.id.RelativeLayout_list_deviceOperate);
        }
        throw new AssertionError("no row " + title);
    }

    static ListView list(android.app.Activity a) {
        // The area, repeater and model screens share this list id, so one lookup serves all three.
        return a.findViewById(R.id.listview_pagestyle2list_list);
    }

    /** The area screen of the add chain: picks the area and returns the next screen's intent. */
    static Intent inArea(Intent areaList, String area) throws InterruptedException {
        // The areas load asynchronously, so the row is looked up only after the adapter has at
        // least one entry.
        AreaListActivity al = open(AreaListActivity.class, areaList);
        StandIns.waitFor("the areas", () -> list(al).getAdapter().getCount() > 0);
        row(list(al), area).performClick();
        // Returns the intent of the next screen rather than an activity, so the caller decides
        // which class to open it as.
        return started(al);
    }

    /** Names the new remote on the add screen and confirms with the dialog button given. */
    static AddDeviceActivity name(Intent add, String name, int button) {
        // The Next handler is called directly with a null view. The button pressed on the dialog
        // that follows decides what happens after the add: in these tests the positive button
        // opens the new remote's page.
        AddDeviceActivity ad = open(AddDeviceActivity.class, add);
        ((EditText) ad.findViewById(R.id.editText_adddevice_name)).setText(name);
        ad.onClickNext(null);
        press(button);
        return ad;
    }

    /**
     * Polls until a remote with this name appears in account A. The returned object is a live
     * entry of the gateway state, so later reads take the state lock.
     */
    static GatewayState.Remote waitRemote(String name) throws InterruptedException {
        StandIns.waitFor("remote " + name + " at the gateway", () -> remote(name) != null);
        return remote(name);
    }

    static SharedPreferences prefs() {
        // The app's own preferences file, where the brand-list versions checked below are stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("iHome", Context.MODE_PRIVATE);
    }

    /** The brand names of the manufacturer list, in list order. */
    static List<String> brands(SelectManufacturerActivity sm) {
        ListView l = sm.findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Reads the name text of each row built fresh from the adapter, so it reflects adapter
            // order even for rows that are not on screen.
            out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.name)).getText().toString());
        }
        return out;
    }

    static void brand(SelectManufacturerActivity sm, String name) {
        ListView l = sm.findViewById(R.id.list_view);
        // indexOf takes the first row with that exact name; -1 fails the assertion before any
        // click.
        int i = brands(sm).indexOf(name);
        assertTrue("no brand " + name, i >= 0);
        l.getAdapter().getView(i, null, l).findViewById(R.id.list_item).performClick();
    }

    static SelectManufacturerActivity manufacturers(Intent i) throws InterruptedException {
        SelectManufacturerActivity sm = open(SelectManufacturerActivity.class, i);
        ListView l = sm.findViewById(R.id.list_view);
        // The adapter may still be null before the brand list arrives, so both conditions are
        // checked.
        StandIns.waitFor("the brand list", () -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
        return sm;
    }

    /** "+" → infrared → kind → area → IR repeater: the 001E brand list of that kind. */
    static SelectManufacturerActivity repeaterBrands(DeviceActivity d, int kind, String area) throws InterruptedException {
        tile(d, d.getString(R.string.add)).performClick();
        // Index 0 of the first dialog is infrared. The kind index maps to the types asserted
        // below: 0 gives type 10, 1 gives 11 and 2 gives 12.
        choose(0);
        choose(kind);
        DeviceIrRepeaterListActivity rl = open(DeviceIrRepeaterListActivity.class, inArea(started(d), area));
        // Waits for at least two rows before looking for the "IR Repeater" row.
        StandIns.waitFor("the repeaters", () -> list(rl).getAdapter() != null && list(rl).getAdapter().getCount() > 1);
        row(list(rl), "IR Repeater").performClick();
        return manufacturers(started(rl));
    }

    /* ------------------------------------------------------------------ jobs */

    /** "+" offers Wi-Fi curtain, light, plug strip, custom remote and alarm sensors; each is added under the name typed. */
    @Test
    public void addWifiAndAlarmRemotesOfEachKindAndNameThem() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        String add = d.getString(R.string.add);

        tile(d, add).performClick();
        choose(1);                       // Wi-Fi
        choose(0);                       // curtain
        press(AlertDialog.BUTTON_POSITIVE);  // factory "other"
        // Only this first add waits for the success toast; the later adds are confirmed together
        // by waitRemote.
        name(inArea(started(d), "Kitchen"), "KitchenCurtain", AlertDialog.BUTTON_NEGATIVE);
        waitToast(d.getString(R.string.adddevice_add_sucess));

        tile(d, add).performClick();
        choose(1);
        choose(1);                       // light
        press(AlertDialog.BUTTON_POSITIVE);
        choose(1);                       // 2 ways
        // This radio choice shows up as state 15 = 2 on the light.
        dialog().findViewById(R.id.radioButton_lighttype_choose2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        name(inArea(started(d), "Living Room"), "HallLight", AlertDialog.BUTTON_NEGATIVE);

        tile(d, add).performClick();
        choose(1);
        choose(2);                       // plug strip
        // This factory choice is stored as factoryId 10000.
        choose(0);                       // the AVC factory
        choose(2);                       // 3 ways
        press(AlertDialog.BUTTON_POSITIVE);
        name(inArea(started(d), "Master Bedroom"), "BedStrip", AlertDialog.BUTTON_NEGATIVE);

        tile(d, add).performClick();
        choose(1);
        choose(3);                       // Wi-Fi custom remote
        name(inArea(started(d), "Kitchen"), "Fridge", AlertDialog.BUTTON_NEGATIVE);

        tile(d, add).performClick();
        choose(2);                       // alarm
        choose(4);                       // door sensor
        name(inArea(started(d), "Living Room"), "BackDoor", AlertDialog.BUTTON_NEGATIVE);

        tile(d, add).performClick();
        choose(2);
        choose(5);                       // SOS button
        name(inArea(started(d), "Living Room"), "PanicButton", AlertDialog.BUTTON_NEGATIVE);

        // Waits for each of the six names in turn, so every add must have reached the gateway
        // before any field is checked.
        GatewayState.Remote curtain = waitRemote("KitchenCurtain"), light = waitRemote("HallLight"),
                strip = waitRemote("BedStrip"), fridge = waitRemote("Fridge"), door = waitRemote("BackDoor"),
                sos = waitRemote("PanicButton");
        synchronized (state()) {
            assertEquals(129, curtain.devType);
            assertEquals(2, curtain.areaId);
            // State 16 carries the way count chosen for the switch kinds: 1 for the curtain, 2 for
            // the two-way light, 3 for the three-way strip.
            assertEquals(Integer.valueOf(1), curtain.states.get(16));
            assertEquals(133, light.devType);
            assertEquals(Integer.valueOf(2), light.states.get(16));
            assertEquals(Integer.valueOf(2), light.states.get(15));
            assertEquals(132, strip.devType);
            // AVC factory choice from the plug-strip dialog.
            assertEquals(10000, strip.factoryId);
            assertEquals(Integer.valueOf(3), strip.states.get(16));
            assertEquals(Integer.valueOf(0), strip.states.get(15));
            assertEquals(254, fridge.devType);
            assertEquals(0, fridge.factoryId);
            assertEquals(134, door.devType);
            assertEquals(4, door.factoryId);
            // The door sensor is the only remote here that is checked for an alarm flag.
            assertEquals(2, door.alarmFlag);
            assertEquals(7, sos.factoryId);
        }
    }

    /** Without an IR repeater, "+" → infrared adds a custom-coded remote and "try now" opens its page. */
    @Test
    public void addInfraredRemoteWithoutRepeaterOpensItsPage() throws Exception {
        // A second account whose gateway has areas enabled but none set up.
        DeviceActivity d = devices("200000000001", "abcdef");
        tile(d, d.getString(R.string.add)).performClick();
        choose(0);                       // infrared
        choose(2);                       // air conditioner
        // the office gateway has areas on but none set up: the area step passes straight on
        AreaListActivity al = open(AreaListActivity.class, started(d));
        // No area is picked; the area screen starts the add screen on its own.
        AddDeviceActivity ad = open(AddDeviceActivity.class, started(al));
        // the suggested name: the kind and the next number of that kind
        assertEquals((d.getResources().getStringArray(R.array.infr_type)[2] + "1").replace(" ", ""),
                ((EditText) ad.findViewById(R.id.editText_adddevice_name)).getText().toString().replace(" ", ""));
        ((EditText) ad.findViewById(R.id.editText_adddevice_name)).setText("MeetingAC");
        ad.onClickNext(null);
        press(AlertDialog.BUTTON_POSITIVE);   // learn now
        Intent page = started(ad);
        assertEquals(DeviceInfraredAir2Activity.class.getName(), page.getComponent().getClassName());
        synchronized (state()) {
            GatewayState.Remote r = null;
            // remote() only searches account A, so this account's list is scanned directly.
            for (GatewayState.Remote x : state().account(200000000001L).remotes) if ("MeetingAC".equals(x.name)) r = x;
            assertNotNull(r);
            assertEquals(254, r.devType);
            assertEquals(3, r.factoryId);
            // The page opened after "learn now" receives the new remote's local id.
            assertEquals(r.localId, page.getIntExtra("local_id", 0));
        }
    }

    /**
     * 001E remote: brands from the ircode service (newer than the phone's copy), letter index,
     * models of the chosen brand; the remote is created bound to the repeater with the model's code set.
     */
    @Test
    public void add001ERemoteWithBrandAndModelFromTheCloud() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        SelectManufacturerActivity sm = repeaterBrands(d, 0, "Living Room");
        List<String> names = brands(sm);
        List<String> sorted = new ArrayList<>(names);
        // Sorts by upper-cased first letter only. List.sort is stable, so equality shows that the
        // list is grouped by initial letter while leaving order within a letter free.
        sorted.sort((x, y) -> Character.compare(Character.toUpperCase(x.charAt(0)), Character.toUpperCase(y.charAt(0))));
        assertEquals(sorted, names);
        assertTrue(names.containsAll(Arrays.asList("Hisense", "Sony", "Samsung", "LG")));
        // The downloaded list's version is stored, so a later visit can tell whether the cloud
        // copy is newer.
        assertEquals(2, prefs().getInt("Ir_Model_List_Version", 0));

        MyLetterListView letters = sm.findViewById(R.id.MyLetterListView01);
        // The letter bar is treated as 27 equal bands with A in band 1, so S ('S' − 'A' = 18)
        // falls in the middle of band 19. For a 270-pixel bar, y = 270 × 19.5 / 27 = 195.
        float y = letters.getHeight() * ("S".charAt(0) - 'A' + 1.5f) / 27;
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        // Runs the selection the touch posted to the main looper.
        idle();
        ListView l = sm.findViewById(R.id.list_view);
        int firstS = 0;
        while (!names.get(firstS).startsWith("S")) firstS++;
        // A jump may select the row or only scroll to it. getSelectedItemPosition is −1 when
        // nothing is selected, and then the first visible row is compared instead.
        assertEquals(firstS, l.getSelectedItemPosition() < 0 ? l.getFirstVisiblePosition() : l.getSelectedItemPosition());

        brand(sm, "Hisense");
        SelectModelActivity models = open(SelectModelActivity.class, started(sm));
        StandIns.waitFor("the models", () -> list(models).getAdapter() != null && list(models).getAdapter().getCount() > 0);
        row(list(models), "Hisense TV-2110").performClick();
        // The positive button both adds the remote and opens its control page.
        AddDeviceActivity ad = name(started(models), "BedroomTV", AlertDialog.BUTTON_POSITIVE);
        Intent page = started(ad);
        assertEquals(DeviceInfraredTV2Activity.class.getName(), page.getComponent().getClassName());

        GatewayState.Remote r = waitRemote("BedroomTV");
        synchronized (state()) {
            assertEquals(10, r.devType);
            assertEquals(REPEATER, r.bindSn);
            // The chosen model's code set (irId) and brand (factoryId) are stored on the remote.
            assertEquals(1110, r.irId);
            assertEquals(11, r.factoryId);
            assertEquals("Hisense TV-2110", r.modelName);
            assertEquals(1, r.areaId);
        }
        assertTrue(prefs().contains("modle_1_11"));
    }

    /** A brand the cloud has no models for asks for the model by hand; it is stored with the remote. */
    @Test
    public void typeTheModelWhenTheCloudHasNone() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        SelectManufacturerActivity sm = repeaterBrands(d, 2, "Master Bedroom");
        brand(sm, "Midea");
        SelectModelActivity models = open(SelectModelActivity.class, started(sm));
        // The model prompt appears only after the empty model reply, so the test waits for a
        // showing dialog that contains the nickname field.
        StandIns.waitFor("the model prompt", () -> promptShowing(R.id.edt_device_nickname));
        typeAndOk("KFR-35GW");
        AddDeviceActivity ad = name(started(models), "GuestAC", AlertDialog.BUTTON_NEGATIVE);
        GatewayState.Remote r = waitRemote("GuestAC");
        synchronized (state()) {
            assertEquals(12, r.devType);
            assertEquals("KFR-35GW", r.modelName);
            // A typed model has no code set, so irId stays 0.
            assertEquals(0, r.irId);
            // Preset air-conditioner states are still written even though no code set was chosen.
            assertEquals(Integer.valueOf(21), r.states.get(16));
            assertEquals(Integer.valueOf(34), r.states.get(13));
        }
        // With the negative button the add screen simply closes once the add is done.
        StandIns.waitFor("the add screen to close", ad::isFinishing);
    }

    static boolean promptShowing(int id) {
        AlertDialog dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can be an older one, so it must also be showing and contain this
        // field.
        return dlg != null && dlg.isShowing() && dlg.findViewById(id) != null;
    }

    /** Skipping the brand adds the repeater remote without a code set. */
    @Test
    public void skipTheBrand() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        SelectManufacturerActivity sm = repeaterBrands(d, 1, "Kitchen");
        sm.onClickSkip(null);
        Intent add = started(sm);
        // The add screen is told that the brand was skipped.
        assertTrue(add.getBooleanExtra("isSkip", false));
        name(add, "KitchenBox", AlertDialog.BUTTON_NEGATIVE);
        GatewayState.Remote r = waitRemote("KitchenBox");
        synchronized (state()) {
            assertEquals(11, r.devType);
            // A skipped brand leaves no code set, while the remote is still bound to the repeater.
            assertEquals(0, r.irId);
            assertEquals(REPEATER, r.bindSn);
            assertEquals(2, r.areaId);
        }
    }

    /**
     * A set-top box without codes: brands from the list the gateway names (CmdIrUrl), then test codes
     * with next / previous / repeat and save the one that works.
     */
    @Test
    public void matchTheWorkingCodeAndSaveIt() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        // A box with no codes opens the brand list straight from its tile.
        SelectManufacturerActivity sm = manufacturers(tap(d, "Bedroom Box"));
        assertEquals(Arrays.asList("BesTV", "Huawei", "Letv", "ZTE"), brands(sm));
        // The gateway's IR list version (3) is newer than the phone's, so its list is fetched and
        // its version stored.
        assertEquals(3, prefs().getInt("Ir_List_Version", 0));
        brand(sm, "Huawei");
        IrMatchActivity m = open(IrMatchActivity.class, started(sm));
        TextView progress = m.findViewById(R.id.textView_irmatch_progress_desp);
        // The position is 0 of Huawei's 5 codes before anything has been tried.
        assertEquals("0/5", progress.getText().toString());

        int mark = sentMark();
        String sent = m.getString(R.string.irmatch_send_code);
        for (Runnable click : new Runnable[] {() -> m.onClickNext(null), () -> m.onClickNext(null),
                () -> m.onClickPre(null), () -> m.onClickRepeat(null)}) {
            // The toast text is the same for every press, so it is cleared first; otherwise
            // waitToast would pass at once on the previous toast.
            ShadowToast.reset();
            click.run();
            waitToast(sent);
        }
        // Trace: next → 1 (2390), next → 2 (2391), previous → 1 (2390), repeat stays at 1, so the
        // progress reads 1/5 and the title names 2390.
        assertEquals("1/5", progress.getText().toString());
        assertEquals(m.getString(R.string.irmatch_trying) + "Huawei2390",
                ((TextView) m.findViewById(R.id.textView_irmatch_title)).getText().toString());
        assertEquals(Arrays.asList("ir library 2390 version 0 VOL+", "ir library 2391 version 0 VOL+",
                "ir library 2390 version 0 VOL+", "ir library 2390 version 0 VOL+"), sentSince(mark));

        // Saves the code at the current position, which is 2390.
        m.onClicComplete(null);
        StandIns.waitFor("the match screen to close", m::isFinishing);
        synchronized (state()) {
            GatewayState.Remote box = remote("Bedroom Box");
            assertEquals(2390, box.irId);
            assertEquals(39, box.factoryId);
            // The save sets ability bit 2, the bit RemoteKeysTest treats as "coded".
            assertEquals(2, box.ability & 2);
            assertEquals(4, box.areaId);
        }
    }

    /** An air conditioner matched to a code is saved with its preset states. */
    @Test
    public void matchedAirConditionerIsSavedWithItsStates() throws Exception {
        synchronized (state()) {
            // Turns the box into an air conditioner before login, so matching treats it as one.
            remote("Bedroom Box").devType = 3;
        }
        DeviceActivity d = devices(USER, PWD);
        SelectManufacturerActivity sm = manufacturers(tap(d, "Bedroom Box"));
        brand(sm, "GREE");
        IrMatchActivity m = open(IrMatchActivity.class, started(sm));
        ShadowToast.reset();
        m.onClickNext(null);
        waitToast(m.getString(R.string.irmatch_send_code));
        m.onClicComplete(null);
        StandIns.waitFor("the match screen to close", m::isFinishing);
        synchronized (state()) {
            // A matched air conditioner receives preset state 16 = 34.
            assertEquals(34, (int) remote("Bedroom Box").states.get(16));
        }
    }

    /** When the gateway's IR list is not newer than the phone's, the brands come from the built-in list. */
    @Test
    public void builtInBrandListWhenTheGatewayHasNothingNewer() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        synchronized (state()) {
            // At 0 the gateway's list is no newer than the phone's, so the app falls back to its
            // built-in list.
            state().irDbVersion = 0;
        }
        try {
            SelectManufacturerActivity sm = manufacturers(tap(d, "Bedroom Box"));
            List<String> names = brands(sm);
            assertTrue(names.toString(), names.containsAll(Arrays.asList("beijing", "guangdong", "others")));
            // Nothing is downloaded, so no version is stored.
            assertEquals(0, prefs().getInt("Ir_List_Version", 0));
            brand(sm, "beijing");
            Intent match = started(sm);
            assertEquals(IrMatchActivity.class.getName(), match.getComponent().getClassName());
            // The built-in path passes its code list to the match screen as a serializable "code"
            // extra.
            assertTrue(((ArrayList<?>) match.getSerializableExtra("code")).size() > 0);
        } finally {
            synchronized (state()) {
                // Restores the version the other tests expect (3) even if an assertion failed.
                state().irDbVersion = 3;
            }
        }
    }

    /** A repeater remote's long-press menu changes the IR repeater it is bound to. */
    @Test
    public void changeTheIrRepeater() throws Exception {
        synchronized (state()) {
            // Adds a second repeater only if it is absent, so a rerun does not add it twice.
            if (state().devices.get(100000000007L) == null) state().addDevice(100000000007L, 1, "Bedroom Repeater", HOME, HOME, "123456");
        }
        DeviceActivity d = devices(USER, PWD);
        View t = tile(d, "Box (repeater)");
        // Calls the long-click listener directly; the tile is built detached and has no parent to
        // show a menu.
        shadowOf(t).getOnLongClickListener().onLongClick(t);
        pick(d.getString(R.string.device_connect_001e));
        DeviceIrRepeaterListActivity rl = open(DeviceIrRepeaterListActivity.class, started(d));
        // Exactly two repeaters are expected: the seeded one and the one just added.
        StandIns.waitFor("the repeaters", () -> list(rl).getAdapter() != null && list(rl).getAdapter().getCount() == 2);
        row(list(rl), "Bedroom Repeater").performClick();
        waitToast(d.getString(R.string.deviceir_mod_success));
        synchronized (state()) {
            GatewayState.Remote box = remote("Box (repeater)");
            // Only the binding changes; type and name are kept.
            assertEquals(100000000007L, box.bindSn);
            assertEquals(11, box.devType);
            assertEquals("Box (repeater)", box.name);
        }
        assertTrue(rl.isFinishing());
    }

    /** An empty name is refused on the phone; at the gateway's limit of remotes the add is refused with its message. */
    @Test
    public void addRefusedWithoutANameAndAtTheRemoteLimit() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        List<GatewayState.Remote> filler = new ArrayList<>();
        synchronized (state()) {
            List<GatewayState.Remote> rs = state().account(HOME).remotes;
            // Adds numbered fillers until the account holds MAX_REMOTES; an account already at the
            // limit gets none.
            for (int id = 100; rs.size() < GatewayState.MAX_REMOTES; id++) {
                GatewayState.Remote r = new GatewayState.Remote();
                r.localId = id;
                r.devType = 254;
                r.name = "Filler " + id;
                rs.add(r);
                // The fillers are kept so the finally block removes exactly these and no seeded
                // remote.
                filler.add(r);
            }
        }
        try {
            tile(d, d.getString(R.string.add)).performClick();
            choose(1);
            choose(3);
            AddDeviceActivity ad = open(AddDeviceActivity.class, inArea(started(d), "Kitchen"));
            ((EditText) ad.findViewById(R.id.editText_adddevice_name)).setText("");
            // Clears earlier dialogs so the next assertion proves the empty name opened none.
            org.robolectric.shadows.ShadowAlertDialog.reset();
            ad.onClickNext(null);
            assertEquals(d.getString(R.string.adddevice_input_desp), RemoteKeysTest.toast());
            assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());

            ((EditText) ad.findViewById(R.id.editText_adddevice_name)).setText("OneTooMany");
            ad.onClickNext(null);
            press(AlertDialog.BUTTON_NEGATIVE);
            // The phone sends the add, and the gateway refuses it at its limit; the add screen
            // then closes without creating the remote.
            waitToast(d.getString(R.string.err_remote_limit));
            assertTrue(ad.isFinishing());
            assertNull(remote("OneTooMany"));
        } finally {
            synchronized (state()) {
                state().account(HOME).remotes.removeAll(filler);
            }
        }
    }

    /** Code matching refuses to save before a code was tried and stops at both ends of the list. */
    @Test
    public void matchingStopsAtTheEndsAndNeedsATriedCode() throws Exception {
        DeviceActivity d = devices(USER, PWD);
        SelectManufacturerActivity sm = manufacturers(tap(d, "Bedroom Box"));
        brand(sm, "BesTV");
        IrMatchActivity m = open(IrMatchActivity.class, started(sm));
        // Saving before any code was tried is refused with a toast.
        m.onClicComplete(null);
        assertEquals(m.getString(R.string.save_ir_aftermatch), RemoteKeysTest.toast());
        // Previous at the start finds no code before position 0.
        m.onClickPre(null);
        assertEquals(m.getString(R.string.irmatch_no_code), RemoteKeysTest.toast());
        // BesTV has 3 codes; three nexts reach the last one, 3/3.
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            m.onClickNext(null);
            waitToast(m.getString(R.string.irmatch_send_code));
        }
        int mark = sentMark();
        // A fourth next runs past the end: it shows the "all codes tried" toast, the progress
        // stays 3/3 and nothing more is sent.
        m.onClickNext(null);
        assertEquals(m.getString(R.string.irmatch_try_allcode), RemoteKeysTest.toast());
        assertEquals("3/3", ((TextView) m.findViewById(R.id.textView_irmatch_progress_desp)).getText().toString());
        assertTrue(sentSince(mark).isEmpty());
        // Nothing was saved, so the box still has no code set.
        assertEquals(0, remote("Bedroom Box").irId);
    }
}
