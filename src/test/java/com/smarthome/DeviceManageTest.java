/*
 * Robolectric tests of the jobs reached from the device grid: the gateway status page, binding,
 * unbinding, renaming and re-passwording a sub-device, its ITV switch, renaming a module, the IR
 * repeater's remotes, and moving objects between areas. Package-level static helpers log in,
 * rebuild DeviceActivity, find a tile through the "title" and "dev" keys of the adapter's item
 * maps, and open a started intent as a real activity once its class has been checked. Each test
 * drives a screen, waits with StandIns.waitFor for the gateway's asynchronous reply (often the
 * screen finishing), then checks GatewayState under its lock and puts back most of the fields it
 * changed.
 */
package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;
import com.smarthome.stub.GatewayState;
import com.smarthome.utils.MyUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Device list jobs: gateway status, bind / rename / password / ITV, module names, the 001E list, areas. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {
    static final long HOME = 100000000001L;
    static final long NEW_PLUG = 100000000006L, DESK_PLUG = 100000000003L, CAM = 100000000002L, REPEATER = 100000000004L;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    static GatewayState state() {
        return StandIns.gateway.state();
    }

    /** Logs in as the home gateway's owner and opens the device list (the first tab) with every tile loaded. */
    static DeviceActivity deviceList() throws Exception {
        // Logs in as the owner of HOME, using that serial's decimal string as the account name.
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        return reopenList(tabs);
    }

    /** A fresh device list screen, as the device tab starts it; it asks the gateway again. */
    static DeviceActivity reopenList(Activity from) throws Exception {
        // A plain intent to DeviceActivity with no extras. Each call makes a new screen that asks
        // the gateway again, which is how the tests see changed state.
        DeviceActivity list = Robolectric.buildActivity(DeviceActivity.class, new Intent(from, DeviceActivity.class)).setup().get();
        // Ready once the "+" tile is in the adapter.
        StandIns.waitFor("device tiles", () -> tileIndex(list, list.getString(R.string.add)) >= 0);
        return list;
    }

    static int tileIndex(Activity screen, String title) {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are maps; a title absent from every item gives -1.
            if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title"))) return i;
        }
        return -1;
    }

    /** The tile's cell, laid out as the grid shows it. */
    static View cell(Activity screen, String title) {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        // Measuring at 480 wide and 20000 tall, both exact, and then laying out makes the grid
        // create child views for all its tiles; without a layout getChildAt would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 20000);
        int i = tileIndex(screen, title);
        assertTrue("no tile " + title, i >= 0);
        // Children are indexed from the first visible position, so the offset turns an adapter
        // position into a child index.
        return grid.getChildAt(i - grid.getFirstVisiblePosition());
    }

    /** The tile's touch area. */
    static View tile(Activity screen, String title) {
        return cell(screen, title).findViewById(R.id.RelativeLayout_menustyle_img);
    }

    static Object tileDev(Activity screen, String title) {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        // The "dev" entry is the device object behind the tile; the tests cast it to
        // DsProtocol.SubDevice to read status, Exflag and area_id.
        return ((Map<?, ?>) grid.getAdapter().getItem(tileIndex(screen, title))).get("dev");
    }

    /** Taps a tile (past the double-tap guard) and returns the screen it starts. */
    static Intent tap(Activity screen, String title) throws Exception {
        Field last = MyUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Clears the same 500 ms double-tap guard that DeviceListTest clears, so back-to-back taps
        // are not dropped.
        last.setLong(null, 0);
        tile(screen, title).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Long-presses a tile, picks an item of its menu and returns the screen it starts. */
    static Intent menu(Activity screen, String title, int item) {
        // Clears earlier dialogs so the latest dialog is the menu from this long press.
        ShadowAlertDialog.reset();
        tile(screen, title).performLongClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no menu on " + title, dlg);
        List<CharSequence> items = Arrays.asList(shadowOf(dlg).getItems());
        // The item is matched by its string resource text, so menus with a different order still
        // work.
        int i = items.indexOf(screen.getString(item));
        assertTrue(screen.getString(item) + " not in " + items, i >= 0);
        shadowOf(dlg).clickOnItem(i);
        return shadowOf(screen).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertNotNull("no screen started", intent);
        // Fails with a clear message if no screen started or the wrong screen started, before
        // trying to build it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String toast() {
        // String.valueOf turns a missing toast into "null", so equality checks fail with a
        // readable message.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Rows of a list screen as "title=description" texts, read through its adapter. */
    static List<String> rows(AdapterView<?> list, int titleId, int despId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter, so rows that are not on screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(titleId)).getText() + "=" + ((TextView) row.findViewById(despId)).getText());
        }
        return out;
    }

    @Test
    public void gatewayStatusShowsEveryPartAndARowsDetail() throws Exception {
        DeviceActivity list = deviceList();
        GatewayInfoActivity info = open(GatewayInfoActivity.class, tap(list, "Home Gateway"));
        ListView lv = info.findViewById(R.id.listview_pagestyle2list_list);
        // The status rows come in asynchronously.
        StandIns.waitFor("status rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        List<String> shown = rows(lv, R.id.list_gatewayinfo_content_title, R.id.list_gatewayinfo_content_desp);
        // All rows joined into one text, passed as the message of every assertion so a failure
        // lists everything shown.
        String all = String.join("\n", shown);

        // The serial is shown in groups of four digits: 100000000001 becomes "1000 0000 0001".
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_sys_sn) + "=1000 0000 0001"));
        // CPU and RAM only have to be a decimal percentage such as 12.5%; their values are not
        // fixed.
        assertTrue(all, all.matches("(?s).*" + info.getString(R.string.intelcenter_cpu_info) + "=\\d+\\.\\d+%.*"));
        assertTrue(all, all.matches("(?s).*" + info.getString(R.string.intelcenter_ram_info) + "=\\d+\\.\\d+%.*"));
        assertTrue(all, shown.contains(info.getString(R.string.gateway_sofe_version) + "=2.1.3"));
        assertTrue(all, shown.contains(info.getString(R.string.gateway_upgrade_version) + "=2.2.0"));
        // The three time rows are only checked for being present.
        for (int t : new int[] {R.string.gateway_online_time, R.string.gateway_connect_time, R.string.gateway_wan_time}) {
            assertTrue(all, all.contains(info.getString(t) + "="));
        }
        assertTrue(all, shown.contains("SSID:=HomeNet"));
        // Two rows share the interface title, one for the outside port and one for the inside
        // port.
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_interface_name) + "=" + info.getString(R.string.intelcenter_outside_port)));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_interface_name) + "=" + info.getString(R.string.intelcenter_inside_port)));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_computer_name) + "=kid-pc"));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_computer_name) + "=phone"));

        // a row's detail: the wireless network with its password
        View ssidRow = lv.getAdapter().getView(shown.indexOf("SSID:=HomeNet"), null, lv);
        ssidRow.findViewById(R.id.RelativeLayout_list_gatewayinfo_content).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The detail list sits inside the dialog's custom view.
        ListView detail = shadowOf(dlg).getView().findViewById(R.id.pop_gateway_detail_listview);
        assertEquals(Arrays.asList("SSID:=HomeNet", info.getString(R.string.intelcenter_access_way_wireless_password) + "=wifi-pass-1"),
                rows(detail, R.id.gateway_detail_title, R.id.gateway_detail_desp));
    }

    @Test
    public void bindANeighbourPlugWithItsPasswordWatchItBindThenUnbindIt() throws Exception {
        DeviceActivity list = deviceList();
        DeviceEditActivity edit = open(DeviceEditActivity.class, tap(list, "New Plug"));
        assertEquals(edit.getString(R.string.unbind), text(edit, R.id.text_device_edit_device_status));
        // With bindMillis at 60000 the plug stays in its binding phase (status 1 below) until
        // bindingUntil is cleared by hand further down; it is set back to 0 once the reply is in.
        state().bindMillis = 60000;
        ((EditText) edit.findViewById(R.id.text_edit_devic_bind_passwd)).setText("888888");
        edit.findViewById(R.id.btn_edit_devic_bind).performClick();
        // The page shows binding as soon as the button is pressed, before the gateway answers.
        assertEquals(edit.getString(R.string.binding), text(edit, R.id.text_device_edit_device_status));
        // The edit screen finishes when the bind reply arrives.
        StandIns.waitFor("bind reply", edit::isFinishing);
        state().bindMillis = 0;
        synchronized (state()) {
            assertEquals(HOME, state().devices.get(NEW_PLUG).owner);
        }

        // while the plug takes the bind the list shows it binding, and so does its page
        DeviceActivity binding = reopenList(list);
        // The tile's device object reports status 1 while binding and 2 once bound.
        assertEquals(1, ((DsProtocol.SubDevice) tileDev(binding, "New Plug")).status);
        DeviceEditActivity progress = open(DeviceEditActivity.class, tap(binding, "New Plug"));
        assertEquals(edit.getString(R.string.binding), text(progress, R.id.text_device_edit_device_status));
        assertEquals(edit.getString(R.string.hint_binding), ((EditText) progress.findViewById(R.id.text_edit_devic_bind_passwd)).getHint().toString());
        synchronized (state()) {
            state().devices.get(NEW_PLUG).bindingUntil = 0; // the plug has taken the bind
        }

        // then bound and online; its menu leads to unbinding it
        DeviceActivity again = reopenList(list);
        assertEquals(2, ((DsProtocol.SubDevice) tileDev(again, "New Plug")).status);
        DeviceEditActivity bound = open(DeviceEditActivity.class, menu(again, "New Plug", R.string.edit_device));
        assertEquals(edit.getString(R.string.bind_online), text(bound, R.id.text_device_edit_device_status));
        assertEquals(edit.getString(R.string.bind_off), text(bound, R.id.btn_edit_devic_bind));
        // On a bound device the same button unbinds it, and the owner drops back to 0.
        bound.findViewById(R.id.btn_edit_devic_bind).performClick();
        StandIns.waitFor("unbind reply", bound::isFinishing);
        synchronized (state()) {
            assertEquals(0, state().devices.get(NEW_PLUG).owner);
        }
    }

    @Test
    public void aWrongBindPasswordShowsAsABindErrorWithItsReason() throws Exception {
        DeviceActivity list = deviceList();
        DeviceEditActivity edit = open(DeviceEditActivity.class, tap(list, "New Plug"));
        ((EditText) edit.findViewById(R.id.text_edit_devic_bind_passwd)).setText("000000");
        edit.findViewById(R.id.btn_edit_devic_bind).performClick();
        StandIns.waitFor("bind reply", edit::isFinishing);

        DeviceActivity again = reopenList(list);
        DsProtocol.SubDevice plug = (DsProtocol.SubDevice) tileDev(again, "New Plug");
        // Refused: status stays 0 and Exflag is 1, and the edit page shows the wrong-password
        // reason.
        assertEquals(0, plug.status);
        assertEquals(1, plug.Exflag);
        DeviceEditActivity retry = open(DeviceEditActivity.class, tap(again, "New Plug"));
        StandIns.waitFor("bind info", () -> text(retry, R.id.text_device_edit_device_status).equals(retry.getString(R.string.bind_fail_pwd)));
        synchronized (state()) {
            assertEquals(0, state().devices.get(NEW_PLUG).owner);
            // Clears the recorded bind error so later tests see the plug without it.
            state().devices.get(NEW_PLUG).bindErrno = 0;
        }
    }

    @Test
    public void renameADevice() throws Exception {
        DeviceActivity list = deviceList();
        DeviceEditActivity edit = open(DeviceEditActivity.class, menu(list, "Desk Plug", R.string.edit_device));
        ((EditText) edit.findViewById(R.id.text_edit_device_change_nickname)).setText("DeskLamp");
        // The handler is called directly with a null view, so it must not depend on the view
        // passed to it.
        edit.onClickChangeNickname(null);
        StandIns.waitFor("rename reply", edit::isFinishing);
        assertEquals(edit.getString(R.string.setname_ok), toast());
        synchronized (state()) {
            assertEquals("DeskLamp", state().devices.get(DESK_PLUG).name);
            // Puts the seeded name back for later tests.
            state().devices.get(DESK_PLUG).name = "Desk Plug";
        }
    }

    @Test
    public void changeADevicePasswordAndKeepItBound() throws Exception {
        DeviceActivity list = deviceList();
        DeviceEditActivity edit = open(DeviceEditActivity.class, menu(list, "Desk Plug", R.string.edit_device));
        ((EditText) edit.findViewById(R.id.text_edit_device_change_passwd)).setText("654321");
        edit.onClickChangePasswd(null);
        StandIns.waitFor("password reply", edit::isFinishing);
        assertEquals(edit.getString(R.string.info_chgok), toast());
        // The gateway stores a digest of the password made by MyCrypt.encodeByMd5; the expected
        // digest is built the same way, with the same arguments.
        byte[] md5 = com.smarthome.utils.MyCrypt.encodeByMd5("654321".getBytes("UTF-8"), 6);
        synchronized (state()) {
            GatewayState.Device d = state().devices.get(DESK_PLUG);
            assertTrue(Arrays.equals(md5, d.pwdMd5));
            // Changing the password leaves the plug bound to HOME.
            assertEquals(HOME, d.owner);
            // Puts back the digest of the seeded password "123456".
            d.pwdMd5 = com.smarthome.utils.MyCrypt.encodeByMd5("123456".getBytes("UTF-8"), 6);
        }
    }

    /** The ITV switch shows for an online device with an ITV module (200), opened from its "Edit device" item. */
    @Test
    public void turnItvOnAndOffAndRefuseOnADeviceWithoutIt() throws Exception {
        // The intent is kept so it can be reused below for another device with only its sn
        // changed.
        Intent intent = menu(deviceList(), "Desk Plug", R.string.edit_device);
        DeviceEditActivity edit = open(DeviceEditActivity.class, intent);
        android.widget.CheckBox sw = edit.findViewById(R.id.checkbox_deviceedit_slipswitch);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.relativeLayout_switch_device_edit).getVisibility());
        assertFalse(sw.isChecked());
        sw.performClick();
        // Bit 0 of module 200's flag records the ITV switch.
        StandIns.waitFor("itv on", () -> (state().devices.get(DESK_PLUG).module(200).flag & 1) == 1);
        assertTrue(text(edit, R.id.text_device_edit_switch_desp).endsWith(edit.getString(R.string.switch_on)));
        sw.performClick();
        StandIns.waitFor("itv off", () -> (state().devices.get(DESK_PLUG).module(200).flag & 1) == 0);

        // a device without the ITV module refuses the switch
        DeviceEditActivity other = open(DeviceEditActivity.class, new Intent(intent).putExtra("sn", NEW_PLUG));
        // Clears earlier toasts so only this refusal can pass the wait.
        ShadowToast.reset();
        ((android.widget.CheckBox) other.findViewById(R.id.checkbox_deviceedit_slipswitch)).performClick();
        StandIns.waitFor("refusal", () -> other.getString(R.string.err_operate).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renameAModuleAndRefuseAnEmptyName() throws Exception {
        DeviceActivity list = deviceList();
        ModuleEditActivity edit = open(ModuleEditActivity.class, menu(list, "Front Door Cam", R.string.edit_device));
        EditText name = edit.findViewById(R.id.text_edit_module_change_nickname);
        assertEquals("FrontDoorCam", name.getText().toString()); // names take no spaces
        // An empty name is refused at once with a toast, and the screen stays open.
        name.setText("");
        edit.onClickChangeNickname(null);
        assertEquals(edit.getString(R.string.info_modulename), toast());
        assertFalse(edit.isFinishing());

        name.setText("PorchCam");
        edit.onClickChangeNickname(null);
        StandIns.waitFor("rename reply", edit::isFinishing);
        synchronized (state()) {
            GatewayState.Module m = state().devices.get(CAM).module(1);
            assertEquals("PorchCam", m.name);
            // Puts the seeded module name back.
            m.name = "Front Door Cam";
        }
    }

    @Test
    public void theRemotesBoundToTheIrRepeater() throws Exception {
        DeviceActivity list = deviceList();
        Device001EListActivity repeater = open(Device001EListActivity.class, tap(list, "IR Repeater"));
        ListView lv = repeater.findViewById(R.id.listview_pagestyle2list_list);
        // Waiting for the adapter alone is enough; its rows come from the account's remotes.
        StandIns.waitFor("repeater remotes", () -> lv.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            shown.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text_deviceOperate_list_title)).getText().toString());
        }
        List<String> bound = new ArrayList<>();
        synchronized (state()) {
            // The expected names are the account's remotes bound to the repeater, taken in the
            // state's order.
            for (GatewayState.Remote r : state().account(HOME).remotes) if (r.bindSn == REPEATER) bound.add(r.name);
        }
        // The comparison includes order, so the page must list the remotes in the gateway's order.
        assertEquals(bound, shown);

        // a remote of the list opens its control page
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
        // The first remote is "TV (repeater)", and its control page receives its name.
        Intent next = shadowOf(repeater).getNextStartedActivity();
        assertEquals(DeviceInfraredTV2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("TV (repeater)", next.getStringExtra("name"));
    }

    @Test
    public void moveARemoteAndADeviceToAnotherArea() throws Exception {
        DeviceActivity list = deviceList();
        AreaListActivity areas = open(AreaListActivity.class, menu(list, "Living TV", R.string.device_mod_area));
        ListView lv = areas.findViewById(R.id.listview_pagestyle2list_list);
        // Three seeded areas; index 2 is Master Bedroom, which does not hold this remote yet.
        StandIns.waitFor("areas", () -> lv.getAdapter().getCount() == 3);
        View bedroom = lv.getAdapter().getView(2, null, lv);
        assertEquals("Master Bedroom", ((TextView) bedroom.findViewById(R.id.text_deviceOperate_list_title)).getText().toString());
        assertFalse(((android.widget.CheckBox) bedroom.findViewById(R.id.checkbox_deviceOperate_checkbox)).isChecked());
        bedroom.findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
        // The area screen finishes when the gateway confirms the move.
        StandIns.waitFor("area reply", areas::isFinishing);
        assertEquals(areas.getString(R.string.arealist_mod_success), toast());
        synchronized (state()) {
            GatewayState.Account a = state().account(HOME);
            // Remote 1 is Living TV (local_id 1 in DeviceListTest); it now sits in area 4.
            assertEquals(4, state().remote(a, 1).areaId);
            assertEquals(1, a.areas.get(1).items.size()); // the kitchen keeps its smoke sensor
        }

        // the gateway itself: from the living room to the kitchen
        AreaListActivity areas2 = open(AreaListActivity.class, menu(list, "Home Gateway", R.string.device_mod_area));
        ListView lv2 = areas2.findViewById(R.id.listview_pagestyle2list_list);
        StandIns.waitFor("areas", () -> lv2.getAdapter().getCount() == 3);
        View kitchen = lv2.getAdapter().getView(1, null, lv2);
        // Index 0, the living room, is ticked because the gateway is there now.
        assertTrue(((android.widget.CheckBox) lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.checkbox_deviceOperate_checkbox)).isChecked());
        kitchen.findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
        StandIns.waitFor("area reply", areas2::isFinishing);
        DeviceActivity again = reopenList(list);
        // A fresh list shows the gateway in area 2, the kitchen.
        assertEquals(2, ((DsProtocol.SubDevice) tileDev(again, "Home Gateway")).area_id);
    }
}
