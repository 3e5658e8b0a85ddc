package com.smarthome;

import static org.junit.Assert.assertEquals;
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;
import com.smarthome.utils.MyUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** MyTabHost's tabs and badge, and the device list (DeviceActivity on SlaveListActivity) with the home gateway account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Serial of the home gateway; it is also the login account, passed as its decimal string.
     */
    private static final long HOME = 100000000001L;
    /**
     * Serial of the camera that longPressMenusOpen files into the kitchen and then takes out
     * again.
     */
    private static final long CAM = 100000000002L;

    /**
     * Used only to read string resources, so expected texts follow the app's current locale.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by devices(); tabHost() and currentTab() read it, so they work only after devices() has
     * run in the same test.
     */
    private MyTabHost tabs;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // One start for the whole class, so a test that changes gateway state changes it for the
        // tests that run after it.
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    private String str(int id) {
        return context.getString(id);
    }

    /** The tab host's own TabHost (TabActivity.getTabHost() is Robolectric's stand-alone one). */
    private TabHost tabHost() {
        // Looks the TabHost up in the tab activity's own layout by the platform's tabhost id.
        return tabs.findViewById(android.R.id.tabhost);
    }

    private Intent currentTab() {
        // The intent the current tab would launch; tests build that tab's screen from it rather
        // than letting the tab host start it.
        return shadowOf(shadowOf(tabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    /** Logs in and opens the device tab, once the list holds the remotes and the shared-device answer. */
    private DeviceActivity devices() throws InterruptedException {
        // Each call logs in again and replaces tabs with a new tab host.
        tabs = StandIns.login(String.valueOf(HOME), "123456");
        // setup() runs create, start and resume, so the activity begins loading its list from the
        // gateway here.
        DeviceActivity d = Robolectric.buildActivity(DeviceActivity.class, currentTab()).setup().get();
        // The list fills in asynchronously. It counts as ready only when a sub-device row ("Smoke
        // Sensor"), the "+" tile and the "SharedDevice" entry in ObjectMap are all there; any one
        // alone can appear before the others.
        StandIns.waitFor("the device list", () -> row(d, "Smoke Sensor") != null && row(d, str(R.string.add)) != null
                && ObjectMap.getInstance().get("SharedDevice") != null);
        return d;
    }

    /** The row shown with this title, inside a parent as in the grid (null if there is none). */
    private static View row(DeviceActivity d, String title) {
        // Only the grid's adapter is read, and the grid is never laid out, so this works on a
        // screen that has never been drawn.
        GridView grid = d.findViewById(R.id.GridView_pagestyle_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a new view, so every call returns a
            // fresh row that shares no state with earlier ones.
            View v = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) v.findViewById(R.id.textView_menustyle_img)).getText().toString())) {
                // Gives the row a parent, as a grid cell has one, before it is clicked or
                // long-pressed.
                new FrameLayout(d).addView(v);
                return v;
            }
        }
        return null;
    }

    /**
     * Status overlay code as the tests expect it: -1 when the overlay is hidden, 0 when it is
     * shown with no drawable, otherwise the resource id the drawable was made from.
     */
    private static int statusIcon(View row) {
        ImageView status = row.findViewById(R.id.imageView_menustyle_status);
        if (status.getVisibility() != View.VISIBLE) {
            return -1;
        }
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** Taps a row (after the 500 ms double-tap guard) and returns the screen it starts, or null. */
    private static Intent tap(DeviceActivity d, String title) throws Exception {
        // MyUtils keeps the last click time in a static field. Setting it to 0 makes the 500 ms
        // guard see a long gap; without this a second tap within 500 ms would be dropped and no
        // screen would start.
        Field last = MyUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        row(d, title).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        // Popping the next started intent also removes it, so each tap reads only what it started;
        // null means the tap showed a dialog or a toast.
        return shadowOf(d).getNextStartedActivity();
    }

    private static AlertDialog longPress(DeviceActivity d, String title) {
        row(d, title).findViewById(R.id.RelativeLayout_menustyle_img).performLongClick();
        // The menu dialog that the long press just showed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<CharSequence> items(AlertDialog dialog) {
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    private static AlertDialog ok(AlertDialog dialog) {
        // Presses OK and idles the main looper so work posted by the click runs. The dialog
        // returned is whatever was shown last, which is the same dialog if OK opened no new one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Pops the screen's next started intent and gives its class name, or null if the screen
        // started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static GatewayState.Account home() {
        // The gateway's account record for HOME; callers that change it or wait on it hold the
        // state's lock.
        return StandIns.gateway.state().account(HOME);
    }

    /** The five tabs open their screens and light their icon; the security tab shows the unread-alarm count. */
    @Test
    public void fiveTabsOpenAndShowUnreadAlarms() throws Exception {
        // Every screen opened here is kept, because the unread-alarm dialog can start the log from
        // any of them.
        List<Activity> screens = new java.util.ArrayList<>();
        screens.add(devices());
        // Each row holds the tab button id, the tab tag, the screen class, the tab icon view id
        // and the icon drawable the tab shows once it is selected.
        Object[][] tabsAndScreens = {
                {R.id.FrameLayout_tab_device, "device_tab", DeviceActivity.class, R.id.ImageView_tab_device, R.drawable.tool_icon_device_sel},
                {R.id.FrameLayout_tab_category, "category_tab", AreaActivity.class, R.id.ImageView_tab_category, R.drawable.tool_icon_category_sel},
                {R.id.FrameLayout_tab_scene, "scene_tab", SceneActivity.class, R.id.ImageView_tab_scene, R.drawable.tool_icon_scene_sel},
                {R.id.FrameLayout_tab_safe, "tab_security", SecurityActivity.class, R.id.ImageView_tab_safe, R.drawable.tool_icon_security_sel},
                {R.id.FrameLayout_tab_more, "more_tab", MoreActivity.class, R.id.ImageView_tab_more, R.drawable.tool_icon_more_sel},
        };
        for (Object[] t : tabsAndScreens) {
            // Clicking the tab button both switches the TabHost's tab and swaps the button's icon
            // to its selected drawable.
            tabs.findViewById((Integer) t[0]).performClick();
            assertEquals(t[1], tabHost().getCurrentTabTag());
            ImageView icon = tabs.findViewById((Integer) t[3]);
            assertEquals(t[4], shadowOf(icon.getDrawable()).getCreatedFromResId());
            Intent content = currentTab();
            assertEquals(((Class<?>) t[2]).getName(), content.getComponent().getClassName());
            // Builds the tab's screen from the tab's own content intent, extras included, so it
            // starts just as the tab would start it.
            Activity screen = Robolectric.buildActivity(((Class<?>) t[2]).asSubclass(Activity.class), content).setup().get();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.GridView_pagestyle_list).getVisibility());
            screens.add(screen);
        }

        // the gateway's alarm log holds 3 alarms this phone has not read: the badge counts them, a dialog offers them
        TextView badge = tabs.findViewById(R.id.TextView_tab_safe_remind);
        // The badge fills in asynchronously: once the seeded alarm log has been read, it shows the
        // count of 3 unread alarms.
        StandIns.waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));
        // A one-element array lets the lambda hand back the dialog it found.
        AlertDialog[] found = new AlertDialog[1];
        StandIns.waitFor("the unread-alarm dialog", () -> {
            for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                // The dialog is picked out by its title, because other dialogs may have been shown
                // since it appeared.
                if (dialog instanceof AlertDialog && str(R.string.safe_noread_count).equals(
                        String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        AlertDialog unread = found[0];
        assertEquals("You have 3 unread alarm(s).", shadowOf(unread).getMessage().toString());
        // The negative button is the one that opens the alarm log.
        unread.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String opened = null;
        for (Activity screen : screens) {
            // started() pops each screen's next intent; the first non-null one wins, since only
            // the screen that showed the dialog has started the log.
            opened = opened != null ? opened : started(screen);
        }
        assertEquals(SecurityLogActivity.class.getName(), opened);
    }

    /** The gateway's sub-devices, modules and remotes are listed with their online and bind state. */
    @Test
    public void listShowsDevicesModulesAndRemotesWithTheirState() throws Exception {
        DeviceActivity d = devices();
        // A LinkedHashMap keeps the entries in the order written, so rows are checked in that
        // order. Each value is a statusIcon code: 0 means the overlay shows no drawable, -1 means
        // it is hidden.
        Map<String, Integer> expected = new LinkedHashMap<>();
        expected.put("Home Gateway", 0);                                // online: no overlay
        expected.put("IR Repeater", 0);
        expected.put(str(R.string.function_education), 0);             // host module 100
        expected.put(str(R.string.belter_device_name), 0);             // host module 280
        expected.put("Front Door Cam", 0);                              // camera module of a slave
        expected.put("Desk Plug", 0);                                   // plug module of a slave
        expected.put("Garage Cam", R.drawable.device_bound_offline);    // bound, offline
        expected.put("New Plug", R.drawable.device_unbind);             // not bound yet
        expected.put("Living TV", -1);                                  // remote with codes: no overlay
        expected.put("TV (repeater)", R.drawable.device_unbind);        // remote without codes
        expected.put("Smoke Sensor", -1);
        for (Map.Entry<String, Integer> e : expected.entrySet()) {
            View row = row(d, e.getKey());
            assertNotNull(e.getKey() + " is listed", row);
            // The key is the assertion message, so a failure names the row it happened on.
            assertEquals(e.getKey(), (int) e.getValue(), statusIcon(row));
        }
        // The main icon reflects the device kind: the gateway gets device_006 and the smoke sensor
        // gets the smoke drawable.
        assertEquals(R.drawable.device_006, shadowOf(((ImageView) row(d, "Home Gateway")
                .findViewById(R.id.imageView_menustyle_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.device_safe_smoke, shadowOf(((ImageView) row(d, "Smoke Sensor")
                .findViewById(R.id.imageView_menustyle_img)).getDrawable()).getCreatedFromResId());
        // module 281 (remotes) and 282 (security) only switch features on: no tile of their own
        assertNull(row(d, "Remote"));
        assertNull(row(d, "Security"));
    }

    /** A tap opens the page that matches the device, module or remote; an offline device only says so. */
    @Test
    public void tapOpensTheMatchingPage() throws Exception {
        DeviceActivity d = devices();
        // Pairs of row title and the activity class a tap on that row must start.
        Object[][] pages = {
                {"Home Gateway", GatewayInfoActivity.class},
                {"IR Repeater", Device001EListActivity.class},
                {str(R.string.function_education), EducationListActivity.class},
                {str(R.string.belter_device_name), HealthListActivity.class},
                {"Front Door Cam", VideoActivity.class},
                {"Desk Plug", PlugActivity.class},
                {"New Plug", DeviceEditActivity.class},
                {"Living TV", DeviceInfraredTVActivity.class},
                {"Bedroom AC", DeviceInfraredAir1Activity.class},
                {"Custom Remote", DeviceDIYControlActivity.class},
                {"TV (repeater)", DeviceInfraredTV2Activity.class},
                {"Box (repeater)", DeviceInfraredTVBoxActivity.class},
                {"AC (repeater)", DeviceInfraredAir2Activity.class},
                {"DIY (repeater)", DeviceDIY2ControlActivity.class},
                {"Curtain", DeviceCurtainControlActivity.class},
                {"Ceiling Light", DeviceLightControlActivity.class},
                {"Plug Strip", DevicePlugControlActivity.class},
                {"Smoke Sensor", DeviceSecurityActivity.class},
        };
        for (Object[] p : pages) {
            // tap() clears the click guard each time, so these taps can follow each other with no
            // pause.
            Intent next = tap(d, (String) p[0]);
            assertNotNull(p[0] + " opens a page", next);
            assertEquals((String) p[0], ((Class<?>) p[1]).getName(), next.getComponent().getClassName());
        }
        // A second tap on the plug checks its extras: its slave serial and module id 11.
        Intent plug = tap(d, "Desk Plug");
        assertEquals(100000000003L, plug.getLongExtra("sn", 0));
        assertEquals(11, plug.getIntExtra("moduleid", 0));
        // A remote carries its local id and the serial of the gateway that owns it.
        Intent tv = tap(d, "Living TV");
        assertEquals(1, tv.getIntExtra("local_id", 0));
        assertEquals(HOME, tv.getLongExtra("masterSn", 0));

        // Garage Cam is bound but offline, so the tap starts nothing and only shows a toast.
        assertNull(tap(d, "Garage Cam"));
        assertEquals(str(R.string.info_bind_offline), ShadowToast.getTextOfLatestToast());
    }

    /** The "+" tile opens the add dialogs: infrared, wireless (kind, maker, ways, mode) and alarm, each leading to the area step. */
    @Test
    public void addTileOpensTheAddDialogs() throws Exception {
        DeviceActivity d = devices();
        // The "+" tile starts no screen; it shows a dialog of device kinds.
        assertNull(tap(d, str(R.string.add)));
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        // The kinds come in a fixed order (infrared, wireless, alarm), and the clickOnItem indexes
        // below rely on that order.
        assertEquals(Arrays.asList(str(R.string.device_class_infr), str(R.string.device_class_wifi),
                str(R.string.device_class_alarm)), items(kinds));

        // OK with nothing picked takes the first kind, infrared.
        AlertDialog infrared = ok(kinds);
        assertEquals(str(R.string.device_infr_title), shadowOf(infrared).getTitle().toString());
        // Picks the third infrared entry; the extras below show this leads to type 12 and
        // main_type 1.
        shadowOf(infrared).clickOnItem(2);
        ok(infrared);
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(AreaListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("type", 0));                  // 001E air conditioner
        assertEquals(1, next.getIntExtra("main_type", 0));

        // Each pass starts again from the "+" tile, because ok() has closed the earlier dialogs.
        tap(d, str(R.string.add));
        kinds = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(kinds).clickOnItem(1);
        AlertDialog wifi = ok(kinds);
        assertEquals(str(R.string.device_wifi_title), shadowOf(wifi).getTitle().toString());
        shadowOf(wifi).clickOnItem(1);                                  // light
        // The maker dialog is accepted with its default choice.
        AlertDialog maker = ok(wifi);
        AlertDialog ways = ok(maker);
        assertEquals(str(R.string.light_ways_choose), shadowOf(ways).getTitle().toString());
        shadowOf(ways).clickOnItem(1);                                  // 2 ways
        AlertDialog mode = ok(ways);
        // The second mode radio button is the choice that makes the MultiMode extra true.
        mode.findViewById(R.id.radioButton_lighttype_choose2).performClick();
        ok(mode);
        next = shadowOf(d).getNextStartedActivity();
        assertEquals(AreaListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(133, next.getIntExtra("type", 0));
        assertEquals(2, next.getIntExtra("ways", 0));
        assertTrue(next.getBooleanExtra("MultiMode", false));

        // Third pass, for the alarm kind.
        tap(d, str(R.string.add));
        kinds = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(kinds).clickOnItem(2);
        AlertDialog alarm = ok(kinds);
        assertEquals(str(R.string.safe_ways_choose), shadowOf(alarm).getTitle().toString());
        shadowOf(alarm).clickOnItem(3);                                 // window sensor
        ok(alarm);
        next = shadowOf(d).getNextStartedActivity();
        assertEquals(134, next.getIntExtra("type", 0));
        assertEquals(5, next.getIntExtra("alarm_type", 0));
        // The max extra is the count of existing window sensors, and the seeded account has none.
        assertEquals("numbered among window sensors (there are none yet)", 0, next.getIntExtra("max", -1));
    }

    /**
     * Long presses open the menus of a gateway, a camera and a remote, and their items open the matching pages; the area
     * list of a camera moved to an area ticks that area.
     */
    @Test
    public void longPressMenusOpen() throws Exception {
        DeviceActivity d = devices();
        // The dialog title is the name of the long-pressed device.
        AlertDialog host = longPress(d, "Home Gateway");
        assertEquals("Home Gateway", shadowOf(host).getTitle().toString());
        List<CharSequence> hostItems = items(host);
        assertEquals(str(R.string.device_item_info), hostItems.get(0).toString());
        // The gateway menu opens with its info item and ends with reboot; rebootADevice relies on
        // reboot being last.
        assertEquals(str(R.string.device_reboot_desp), hostItems.get(hostItems.size() - 1).toString());
        shadowOf(host).clickOnItem(0);
        Intent info = shadowOf(d).getNextStartedActivity();
        assertEquals(GatewayInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(HOME, info.getLongExtra("sn", 0));

        // a camera module of a slave: its menu edits the module or moves it to an area
        AlertDialog cam = longPress(d, "Front Door Cam");
        assertEquals(Arrays.asList(str(R.string.edit_device), str(R.string.device_mod_area)), items(cam));
        shadowOf(cam).clickOnItem(0);
        Intent edit = shadowOf(d).getNextStartedActivity();
        assertEquals(ModuleEditActivity.class.getName(), edit.getComponent().getClassName());
        // Editing the camera passes its module id, 1.
        assertEquals(1, edit.getIntExtra("moduleid", 0));
        // A second long press is needed because picking an item closed the first menu.
        shadowOf(longPress(d, "Front Door Cam")).clickOnItem(1);
        Intent camArea = shadowOf(d).getNextStartedActivity();
        assertEquals(AreaListActivity.class.getName(), camArea.getComponent().getClassName());
        // The same action value shows up in the remote's area intent below.
        assertEquals(4, camArea.getIntExtra("action", 0));

        AlertDialog remote = longPress(d, "TV (repeater)");
        assertEquals(Arrays.asList(str(R.string.rename_device), str(R.string.device_mod_area),
                str(R.string.device_connect_001e), str(R.string.delete_device)), items(remote));
        shadowOf(remote).clickOnItem(1);
        Intent area = shadowOf(d).getNextStartedActivity();
        assertEquals(AreaListActivity.class.getName(), area.getComponent().getClassName());
        assertEquals(4, area.getIntExtra("action", 0));
        // For the remote, the area intent carries object type 2 and the remote's local id, 5.
        assertEquals(2, area.getIntExtra("obj_type", 0));
        assertEquals(5, area.getIntExtra("local_id", 0));

        remote = longPress(d, "TV (repeater)");
        // The third item of the remote menu leads to choosing another IR repeater.
        shadowOf(remote).clickOnItem(2);
        Intent repeater = shadowOf(d).getNextStartedActivity();
        assertEquals(DeviceIrRepeaterListActivity.class.getName(), repeater.getComponent().getClassName());
        assertTrue(repeater.getBooleanExtra("ChangeIrRepeater", false));

        // the camera moved to the kitchen through its area list: on the next visit that list ticks the kitchen
        try {
            // A missing area_id reads as -1, so 0 means the camera is in no area before the move.
            assertEquals(0, camArea.getIntExtra("area_id", -1));
            // Tapping an area bar moves the camera at once; waitFor then watches the gateway state
            // until the move arrives.
            areaRow(camArea, "Kitchen").performClick();
            StandIns.waitFor("the move", () -> {
                // The gateway changes its state on its own thread, so reads are made under the
                // state's lock.
                synchronized (StandIns.gateway.state()) {
                    // Area at index 1 is the kitchen; its items list holds a type 1 entry with the
                    // camera's serial once the move has landed.
                    return home().areas.get(1).items.stream().anyMatch(x -> x.type == 1 && x.sn == CAM);
                }
            });
            // A new login and a new list, so the menu reads the camera's area from the gateway
            // again.
            DeviceActivity again = devices();
            shadowOf(longPress(again, "Front Door Cam")).clickOnItem(1);
            Intent filed = shadowOf(again).getNextStartedActivity();
            // The area list now opens on area 2, and the kitchen bar is ticked.
            assertEquals(2, filed.getIntExtra("area_id", 0));
            assertTrue(((CheckBox) areaRow(filed, "Kitchen").findViewById(R.id.checkbox_deviceOperate_checkbox)).isChecked());
        } finally {
            // Runs even when an assertion fails: it takes the camera back out of the kitchen and
            // sets module 286's flag to 0, so later tests in the class see the seeded state.
            synchronized (StandIns.gateway.state()) {
                home().areas.get(1).items.removeIf(x -> x.type == 1 && x.sn == CAM);
                StandIns.gateway.state().devices.get(CAM).module(286).flag = 0;
            }
        }
    }

    /** Opens the area list of this intent and returns the bar of the area with this name. */
    private static View areaRow(Intent areaList, String name) throws InterruptedException {
        // The area list is built from the intent the menu item started, so the extras it was given
        // decide what it shows and ticks.
        AreaListActivity areas = Robolectric.buildActivity(AreaListActivity.class, areaList).setup().get();
        ListView lv = RemoteAddTest.list(areas);
        // The list is ready when all three seeded areas are present.
        StandIns.waitFor("the areas", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        return RemoteAddTest.row(lv, name);
    }

    /** Rename a remote (a 12-digit name is refused) and delete it: the gateway's remote list follows. */
    @Test
    public void renameAndDeleteARemote() throws Exception {
        // An extra remote with local id 20 gives this test something to rename and delete without
        // touching the remotes other tests check.
        GatewayState.Remote spare = new GatewayState.Remote();
        spare.localId = 20;
        spare.devType = 254;
        spare.name = "Spare Remote";
        spare.timeStamp = 1700000020;
        synchronized (StandIns.gateway.state()) {
            // Added under the lock and before login, so the list loaded by devices() already holds
            // it.
            home().remotes.add(spare);
        }
        DeviceActivity d = devices();
        shadowOf(longPress(d, "Spare Remote")).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = rename.findViewById(R.id.edt_device_nickname);
        // The nickname field drops the space from "Spare Remote".
        assertEquals("the name field takes no spaces", "SpareRemote", name.getText().toString());
        // A name of 12 digits is refused with the illegal-name toast, and the remote is not
        // renamed.
        name.setText("123456789012");
        ok(rename);
        assertEquals(str(R.string.info_illegal_nick), ShadowToast.getTextOfLatestToast());

        shadowOf(longPress(d, "Spare Remote")).clickOnItem(0);
        rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edt_device_nickname)).setText("HallFan");
        ok(rename);
        // The row takes the new name straight away, before the gateway has answered.
        assertNotNull(row(d, "HallFan"));
        StandIns.waitFor("the gateway renames remote 20", () -> {
            synchronized (StandIns.gateway.state()) {
                // The gateway renames the same Remote object that was added above, so its name
                // field shows when the rename has landed.
                return "HallFan".equals(spare.name);
            }
        });

        AlertDialog menu = longPress(d, "HallFan");
        // The delete item is found by its text, not by its position in the menu.
        shadowOf(menu).clickOnItem(items(menu).indexOf(str(R.string.delete_device)));
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.sure_delete_device), shadowOf(sure).getMessage().toString());
        ok(sure);
        // The row is gone locally right away; the gateway's deletion is waited for next.
        assertNull(row(d, "HallFan"));
        StandIns.waitFor("the gateway deletes remote 20", () -> {
            synchronized (StandIns.gateway.state()) {
                return StandIns.gateway.state().remote(home(), 20) == null;
            }
        });
        // This toast confirms that the gateway accepted the delete.
        assertEquals(str(R.string.belter_info_config_ok), ShadowToast.getTextOfLatestToast());
    }

    /** Reboot from the gateway's menu: after the confirmation the gateway restarts. */
    @Test
    public void rebootADevice() throws Exception {
        DeviceActivity d = devices();
        int before;
        synchronized (StandIns.gateway.state()) {
            // The count is read under the lock because the gateway thread increments it.
            before = StandIns.gateway.state().devices.get(HOME).rebootCount;
        }
        AlertDialog menu = longPress(d, "Home Gateway");
        // Reboot is the last item of the gateway menu, as longPressMenusOpen checks.
        shadowOf(menu).clickOnItem(items(menu).size() - 1);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        ok(sure);
        // Exactly one reboot has to arrive for the count to reach before + 1.
        StandIns.waitFor("the reboot", () -> {
            synchronized (StandIns.gateway.state()) {
                return StandIns.gateway.state().devices.get(HOME).rebootCount == before + 1;
            }
        });
        // The gateway's answer shows up as a toast with this fixed text.
        StandIns.waitFor("the answer", () -> "开始远程重启...".equals(ShadowToast.getTextOfLatestToast()));
    }
}
