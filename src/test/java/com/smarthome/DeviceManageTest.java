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
    static final long A = 100000000001L;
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
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        return reopenList(tabs);
    }

    /** A fresh device list screen, as the device tab starts it; it asks the gateway again. */
    static DeviceActivity reopenList(Activity from) throws Exception {
        DeviceActivity list = Robolectric.buildActivity(DeviceActivity.class, new Intent(from, DeviceActivity.class)).setup().get();
        StandIns.waitFor("device tiles", () -> tileIndex(list, list.getString(R.string.add)) >= 0);
        return list;
    }

    static int tileIndex(Activity screen, String title) {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title"))) return i;
        }
        return -1;
    }

    /** The tile's touch area, laid out as the grid shows it. */
    static View tile(Activity screen, String title) {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 20000);
        int i = tileIndex(screen, title);
        assertTrue("no tile " + title, i >= 0);
        return grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.RelativeLayout_menustyle_img);
    }

    static Object tileDev(Activity screen, String title) {
        GridView grid = screen.findViewById(R.id.GridView_pagestyle_list);
        return ((Map<?, ?>) grid.getAdapter().getItem(tileIndex(screen, title))).get("dev");
    }

    /** Taps a tile (past the double-tap guard) and returns the screen it starts. */
    static Intent tap(Activity screen, String title) throws Exception {
        Field last = MyUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        tile(screen, title).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Long-presses a tile, picks an item of its menu and returns the screen it starts. */
    static Intent menu(Activity screen, String title, int item) {
        ShadowAlertDialog.reset();
        tile(screen, title).performLongClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no menu on " + title, dlg);
        List<CharSequence> items = Arrays.asList(shadowOf(dlg).getItems());
        int i = items.indexOf(screen.getString(item));
        assertTrue(screen.getString(item) + " not in " + items, i >= 0);
        shadowOf(dlg).clickOnItem(i);
        return shadowOf(screen).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Rows of a list screen as "title=description" texts, read through its adapter. */
    static List<String> rows(AdapterView<?> list, int titleId, int despId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        StandIns.waitFor("status rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        List<String> shown = rows(lv, R.id.list_gatewayinfo_content_title, R.id.list_gatewayinfo_content_desp);
        String all = String.join("\n", shown);

        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_sys_sn) + "=1000 0000 0001"));
        assertTrue(all, all.matches("(?s).*" + info.getString(R.string.intelcenter_cpu_info) + "=\\d+\\.\\d+%.*"));
        assertTrue(all, all.matches("(?s).*" + info.getString(R.string.intelcenter_ram_info) + "=\\d+\\.\\d+%.*"));
        assertTrue(all, shown.contains(info.getString(R.string.gateway_sofe_version) + "=2.1.3"));
        assertTrue(all, shown.contains(info.getString(R.string.gateway_upgrade_version) + "=2.2.0"));
        for (int t : new int[] {R.string.gateway_online_time, R.string.gateway_connect_time, R.string.gateway_wan_time}) {
            assertTrue(all, all.contains(info.getString(t) + "="));
        }
        assertTrue(all, shown.contains("SSID:=HomeNet"));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_interface_name) + "=" + info.getString(R.string.intelcenter_outside_port)));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_interface_name) + "=" + info.getString(R.string.intelcenter_inside_port)));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_computer_name) + "=kid-pc"));
        assertTrue(all, shown.contains(info.getString(R.string.intelcenter_computer_name) + "=phone"));

        // a row's detail: the wireless network with its password
        View ssidRow = lv.getAdapter().getView(shown.indexOf("SSID:=HomeNet"), null, lv);
        ssidRow.findViewById(R.id.RelativeLayout_list_gatewayinfo_content).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ListView detail = shadowOf(dlg).getView().findViewById(R.id.pop_gateway_detail_listview);
        assertEquals(Arrays.asList("SSID:=HomeNet", info.getString(R.string.intelcenter_access_way_wireless_password) + "=wifi-pass-1"),
                rows(detail, R.id.gateway_detail_title, R.id.gateway_detail_desp));
    }
}
