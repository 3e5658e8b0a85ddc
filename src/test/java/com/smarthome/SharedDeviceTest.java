/*
 * Robolectric tests drive the app's public-device browser, search, favourites, shared-device
 * viewing, app update and barcode login through its real activities, while StandIns serves the
 * HTTP vendor data and gateway state they read. Navigation follows one pattern: a test calls
 * nextStarted just before the tap that starts a screen, and then open (or
 * Robolectric.buildActivity) builds that screen from the started intent. Expected device lists
 * come from the vendor directory through online(...), so the assertions follow the data rather
 * than fixed counts. Tests that change the shared vendor or gateway state lock it while they
 * change it and restore it in a finally block, so the tests that follow see the usual values.
 */
package com.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.smarthome.stub.GatewayState;
import com.smarthome.stub.HttpStubVendor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Public shared devices, the app update and scanning a device's code, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SharedDeviceTest {

    /**
     * Runs once before any test here. HealthTest.startWhenFree brings up the StandIns servers, and
     * the matching AfterClass method stops them again after the last test.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        HealthTest.startWhenFree();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /**
     * These short helpers forward to HealthTest, so this class uses the same application, intent
     * queue, looper idling and view lookups as the other tests.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent nextStarted() {
        return HealthTest.nextStarted();
    }

    static void idle() {
        HealthTest.idle();
    }

    static <T extends Activity> T open(Class<T> cls) {
        return HealthTest.open(cls);
    }

    static String text(View root, int id) {
        return HealthTest.text(root, id);
    }

    /** Taps the screen's button that shows the given text. */
    static void tapButton(Activity a, int textId) {
        // findViewsWithText searches the whole decor view for views whose text equals the resource
        // string. Asserting exactly one match keeps the tap unambiguous. performClick returns true
        // only when a click listener handled the tap, so a button that does nothing fails the
        // test.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).performClick());
    }

    /** Opens the shared-device browser with the login screen's public login button. */
    static SmartEyesTabHost openBrowser() {
        LoginActivity login = StandIns.openLogin();
        // The intent already queued when login opened is taken off first, so the intent that open
        // reads below is the one the public-login button started.
        nextStarted();
        tapButton(login, R.string.login_public);
        return open(SmartEyesTabHost.class);
    }

    /** Taps a tab of the browser and starts the screen the tab holds. */
    static <T extends Activity> T tab(SmartEyesTabHost tabs, int frameId, Class<T> cls) {
        // Clicking the tab's frame switches the TabHost's current tab. The shadow of the current
        // TabSpec then exposes the intent that the tab holds. The component assertion confirms
        // that the right tab was chosen before that intent is used to build and set up the
        // activity.
        tabs.findViewById(frameId).performClick();
        ShadowTabHost host = Shadow.extract(tabs.findViewById(android.R.id.tabhost));
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getCurrentTabSpec());
        Intent intent = spec.getContentAsIntent();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static ListView list(Activity a) throws InterruptedException {
        ListView lv = a.findViewById(R.id.listview_classify);
        // Lists fill from a background load, so the wait ends only when an adapter exists and has
        // at least one row. A list that stays empty never satisfies the wait.
        StandIns.waitFor("list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    static List<String> titles(ListView lv, int titleId) {
        List<String> out = new ArrayList<>();
        // Titles are read in adapter order, row by row, and tests compare them with online(...) as
        // ordered lists, so the order of the rows matters.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(text(HealthTest.row(lv, i), titleId));
        return out;
    }

    static View rowWith(ListView lv, int titleId, String title) {
        // Returns the first row whose title matches exactly, so with duplicate titles the later
        // rows are never reached. When no row matches, the error lists every title the list
        // showed.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = HealthTest.row(lv, i);
            if (text(row, titleId).equals(title)) return row;
        }
        throw new AssertionError(title + " not in " + titles(lv, titleId));
    }

    /** Names of the stand-in directory's online devices that pass the test. */
    static List<String> online(java.util.function.Predicate<HttpStubVendor.SharedDevice> which) {
        List<String> out = new ArrayList<>();
        // Goes through the vendor's devices in their stored order and keeps the names of the
        // devices that are online and pass the predicate. For example, online(d -> d.cid == 1)
        // yields the names the screen should show for the category row that the browse test pairs
        // with cid 1.
        for (HttpStubVendor.SharedDevice d : StandIns.http.vendor.devices) if (d.online && which.test(d)) out.add(d.name);
        return out;
    }

    static SmartEyesDeviceActivity devicesOfCategory(SmartEyesTabHost tabs, String category) throws Exception {
        // Opens the device-type tab, waits for its categories and taps the named category's row,
        // returning the device list that tap started.
        SmartEyesTypeActivity types = tab(tabs, R.id.FrameLayout_tab_device, SmartEyesTypeActivity.class);
        ListView lv = list(types);
        nextStarted();
        rowWith(lv, R.id.list_style8_title1, category).findViewById(R.id.RelativeLayout_list_style8).performClick();
        return open(SmartEyesDeviceActivity.class);
    }

    @Test
    public void browsesByCategory() throws Exception {
        // The category list must have one row per vendor category. Its subtitle for the 风景 row
        // must give the number of online devices with cid 1. Tapping that row must list exactly
        // those devices, in the same order, with the description and place lines of one known
        // device.
        SmartEyesTabHost tabs = openBrowser();
        SmartEyesTypeActivity types = tab(tabs, R.id.FrameLayout_tab_device, SmartEyesTypeActivity.class);
        ListView lv = list(types);
        assertEquals(StandIns.http.vendor.categories.size(), lv.getAdapter().getCount());
        assertEquals("在线设备数：" + online(d -> d.cid == 1).size(), text(rowWith(lv, R.id.list_style8_title1, "风景"), R.id.list_style8_sub_title));
        nextStarted();
        rowWith(lv, R.id.list_style8_title1, "风景").findViewById(R.id.RelativeLayout_list_style8).performClick();
        SmartEyesDeviceActivity devices = open(SmartEyesDeviceActivity.class);
        ListView found = list(devices);
        assertEquals(online(d -> d.cid == 1), titles(found, R.id.liststyle_public_device_title));
        assertEquals("描述：断桥残雪实景", text(rowWith(found, R.id.liststyle_public_device_title, "西湖断桥"), R.id.liststyle_public_device_desc));
        assertEquals("地区：浙江杭州", text(rowWith(found, R.id.liststyle_public_device_title, "西湖断桥"), R.id.liststyle_public_device_place));
    }

    @Test
    public void browsesByRegion() throws Exception {
        // The region tab shows one row per vendor province. Here the province row is tapped on its
        // image view, whereas the town row further down is tapped on its layout. The town screen
        // must carry the province name in its title, list 杭州 then 宁波, and for 杭州 list the online
        // devices with tid 401.
        SmartEyesTabHost tabs = openBrowser();
        SmartEyesZoneActivity zones = tab(tabs, R.id.FrameLayout_tab_category, SmartEyesZoneActivity.class);
        ListView lv = list(zones);
        assertEquals(StandIns.http.vendor.provinces.size(), lv.getAdapter().getCount());
        nextStarted();
        rowWith(lv, R.id.list_style8_title1, "浙江").findViewById(R.id.list_style8_img).performClick();
        SmartEyesTypeActivity towns = open(SmartEyesTypeActivity.class);
        ListView tl = list(towns);
        assertEquals("浙江", text(towns.getWindow().getDecorView(), R.id.text_pagestyle3_title));
        assertEquals(List.of("杭州", "宁波"), titles(tl, R.id.list_style8_title1));
        nextStarted();
        rowWith(tl, R.id.list_style8_title1, "杭州").findViewById(R.id.RelativeLayout_list_style8).performClick();
        SmartEyesDeviceActivity devices = open(SmartEyesDeviceActivity.class);
        assertEquals(online(d -> d.tid == 401), titles(list(devices), R.id.liststyle_public_device_title));
    }

    /** Opens the search from the device-type tab and waits for its provinces and categories. */
    static SmartEyesSerchActivity openSearch() throws Exception {
        // The search screen loads Provinces and Categories in the background, and later indexOf
        // lookups on them need both arrays to be there, hence the wait.
        SmartEyesTypeActivity types = tab(openBrowser(), R.id.FrameLayout_tab_device, SmartEyesTypeActivity.class);
        nextStarted();
        tapButton(types, R.string.search);
        SmartEyesSerchActivity search = open(SmartEyesSerchActivity.class);
        StandIns.waitFor("provinces and categories", () -> search.Provinces != null && search.Categories != null);
        return search;
    }

    @Test
    public void searchesByProvinceAndCategory() throws Exception {
        SmartEyesSerchActivity search = openSearch();
        search.findViewById(R.id.province_text).performClick();
        // The dialog item is chosen by the name's index in Provinces, so the dialog's items must
        // keep the array's order. A missing name gives index -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(List.of(search.Provinces).indexOf("上海"));
        idle();
        // Towns load after a province is picked, and that load has to finish before the category
        // pick so the search sees a complete selection.
        StandIns.waitFor("towns", () -> search.Towns != null);
        search.findViewById(R.id.type_text).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(List.of(search.Categories).indexOf("交通"));
        idle();
        assertEquals("上海", text(search.getWindow().getDecorView(), R.id.province_text));
        assertEquals("交通", text(search.getWindow().getDecorView(), R.id.type_text));
        nextStarted();
        tapButton(search, R.string.search);
        SmartEyesDeviceActivity devices = open(SmartEyesDeviceActivity.class);
        // Integer division keeps only the hundreds of tid. For example, 201 / 100 == 2 passes and
        // 401 / 100 == 4 does not. The expected list is therefore the online devices with a tid in
        // the 200s and cid 5, which is what this test pairs with 上海 and 交通.
        assertEquals(online(d -> d.tid / 100 == 2 && d.cid == 5), titles(list(devices), R.id.liststyle_public_device_title));
    }

    /** A failed town reply ends the loading at once instead of after the task's 15 s wait. */
    @Test
    public void townErrorEndsTheLoading() throws Exception {
        SmartEyesSerchActivity search = openSearch();
        HttpStubVendor.Province gone;
        // Takes the province with key 2 out of the vendor map under its lock, because the HTTP
        // side reads the same object from another thread. The search screen still holds the name
        // in its Provinces array, so the name can still be picked while the server no longer knows
        // it.
        synchronized (StandIns.http.vendor) {
            gone = StandIns.http.vendor.provinces.remove(2);
        }
        try {
            search.findViewById(R.id.province_text).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(List.of(search.Provinces).indexOf(gone.name));
            // Timing starts at the pick, and the 10-second bound sits below the 15 s wait named
            // above, so a loading that only ended by timing out fails the assertion.
            long start = System.currentTimeMillis();
            StandIns.waitFor("loading ended", () -> search.myTask.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(System.currentTimeMillis() - start < 10000);
            assertNull(search.Towns);
        } finally {
            synchronized (StandIns.http.vendor) {
                // Puts the province back under its own id, even when an assertion failed, so later
                // searches see the full province map.
                StandIns.http.vendor.provinces.put(gone.id, gone);
            }
        }
    }

    @Test
    public void searchRefusesTownBeforeProvince() throws Exception {
        SmartEyesTabHost tabs = openBrowser();
        SmartEyesZoneActivity zones = tab(tabs, R.id.FrameLayout_tab_category, SmartEyesZoneActivity.class);
        nextStarted();
        tapButton(zones, R.string.search);
        SmartEyesSerchActivity search = open(SmartEyesSerchActivity.class);
        // With no province chosen yet, tapping the town field must only show the toast. The latest
        // dialog must stay the same object, which proves that no picker opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        search.findViewById(R.id.county_text).performClick();
        assertEquals("请先选择省份", HealthTest.toast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keepsAndDropsFavourites() throws Exception {
        SmartEyesTabHost tabs = openBrowser();
        SmartEyesDeviceActivity devices = devicesOfCategory(tabs, "宠物");
        ListView lv = list(devices);
        View row = rowWith(lv, R.id.liststyle_public_device_title, "猫咪乐园");
        // Tapping the collect area must confirm with a toast and show the row's collected marker
        // in place.
        row.findViewById(R.id.liststyle_public_layout_collect).performClick();
        assertEquals("收藏成功！", HealthTest.toast());
        assertEquals(View.VISIBLE, row.findViewById(R.id.liststyle_public_layout_collected).getVisibility());

        SmartEyesDeviceActivity favourites = tab(tabs, R.id.FrameLayout_tab_scene, SmartEyesDeviceActivity.class);
        ListView fl = list(favourites);
        // The favourites tab must list only the device just kept. This assumes no favourite was
        // stored before the test.
        assertEquals(List.of("猫咪乐园"), titles(fl, R.id.liststyle_public_device_title));
        // Tapping collect again in the favourites list drops the device. Then the list is empty,
        // the empty tip shows, and the SQLite store of public devices holds nothing.
        HealthTest.row(fl, 0).findViewById(R.id.liststyle_public_layout_collect).performClick();
        assertEquals("成功取消收藏！", HealthTest.toast());
        assertEquals(0, fl.getAdapter().getCount());
        assertEquals(favourites.getString(R.string.collect_none), text(favourites.getWindow().getDecorView(), R.id.button_pagestyle3_tip_text));
        assertTrue(com.smarthome.sqllite.SQLiteHelper.getInstance().get_pub_dev(app()).isEmpty());
    }

    static GatewayState.Shared shared(long master, long sn) {
        // The lookup holds the gateway state's lock, since the gateway serves from it on another
        // thread. It returns null when the account has no shared entry with that serial, and
        // callers that read shareCount straight away would then fail.
        synchronized (StandIns.gateway.state()) {
            for (GatewayState.Shared s : StandIns.gateway.state().account(master).shared) if (s.sn == sn) return s;
        }
        return null;
    }

    @Test
    public void opensSharedDeviceReadOnlyAndCountsTheView() throws Exception {
        long master = 100200300401L, sn = 100200300402L;
        // The count is read before anything opens, so the later wait can check that opening the
        // device raised it by exactly one.
        int count = shared(master, sn).shareCount;
        SmartEyesTabHost tabs = openBrowser();
        SmartEyesDeviceActivity devices = devicesOfCategory(tabs, "风景");
        ListView lv = list(devices);
        nextStarted();
        rowWith(lv, R.id.liststyle_public_device_title, "雷峰塔").findViewById(R.id.RelativeLayout_liststyle_public_device).performClick();
        Intent[] next = new Intent[1];
        // The device screen starts after background work, so the wait keeps taking started intents
        // until one arrives and keeps it in the array for the assertions below.
        StandIns.waitFor("shared device", () -> (next[0] = nextStarted()) != null);
        assertEquals(DeviceActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(sn, next[0].getLongExtra("share_sn", 0));
        DeviceActivity grid = Robolectric.buildActivity(DeviceActivity.class, next[0]).setup().get();
        GridView gv = grid.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("grid", () -> gv.getAdapter().getCount() > 0);
        StandIns.waitFor("share counted", () -> shared(master, sn).shareCount == count + 1);
        // only the shared device, no remotes and no add tile; a long press offers nothing
        assertEquals(1, gv.getAdapter().getCount());
        View tile = gv.getAdapter().getView(0, null, gv);
        assertEquals("雷峰塔", text(tile, R.id.textView_menustyle_img));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tile.findViewById(R.id.RelativeLayout_menustyle_img).performLongClick());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Waits for the update dialog (the one with the update_dialog layout). */
    static AlertDialog updatePrompt() throws InterruptedException {
        // Besides checking that the latest dialog is showing, the wait looks for
        // update_dialog_title inside it, which tells the update dialog apart from any other
        // dialog.
        StandIns.waitFor("update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_dialog_title) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updatesTheAppWhenTheSharedGatewayHasANewerOne() throws Exception {
        long master = 100200300403L;
        synchronized (StandIns.gateway.state()) {
            // Version key 3 of this gateway account is raised to 2.1 under the gateway state's
            // lock, and the finally block puts 1.0 back.
            StandIns.gateway.state().account(master).versions.put(3, "2.1");
        }
        try {
            // the platform side of bindService: the real UpdateService and its binder
            UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
            Intent bind = new Intent(app(), UpdateService.class);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app(), UpdateService.class), service.onBind(bind));

            SmartEyesTabHost tabs = openBrowser();
            SmartEyesDeviceActivity devices = devicesOfCategory(tabs, "交通");
            ListView lv = list(devices);
            rowWith(lv, R.id.liststyle_public_device_title, "南京路步行街").findViewById(R.id.RelativeLayout_liststyle_public_device).performClick();
            AlertDialog prompt = updatePrompt();
            // The title must begin with the lowerversion text after its %s is replaced by 2.1, the
            // version just placed on the gateway.
            assertTrue(text(prompt.getWindow().getDecorView(), R.id.update_dialog_title)
                    .startsWith(devices.getString(R.string.lowerversion).replace("%s", "2.1")));
            nextStarted();
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            // the device opens, and the download ends with the installer
            Intent[] seen = new Intent[2];
            // Started intents arrive in an order the test does not fix, so each pass of the wait
            // drains them all. An ACTION_VIEW intent counts as the installer, and any other intent
            // is kept as the device screen. The wait ends once an installer was seen.
            StandIns.waitFor("installer", () -> {
                Intent i;
                while ((i = nextStarted()) != null) {
                    if (Intent.ACTION_VIEW.equals(i.getAction())) seen[1] = i;
                    else seen[0] = i;
                }
                return seen[1] != null;
            });
            assertEquals(DeviceActivity.class.getName(), seen[0].getComponent().getClassName());
            assertEquals("application/vnd.android.package-archive", seen[1].getType());
            File apk = new File(seen[1].getData().getPath());
            assertEquals("i+007.2.1.apk", apk.getName());
            // The downloaded file must match the vendor's bytes for that name exactly. The binder
            // must report 100 as its progress, notification 1 must carry the completed title and
            // point at the same file, and notification 0 must be absent.
            assertArrayEquals(StandIns.http.vendor.apks.get("i+007.2.1.apk"), Files.readAllBytes(apk.toPath()));
            UpdateService.DownloadBinder binder = (UpdateService.DownloadBinder) service.onBind(bind);
            assertEquals(100, binder.getProgress());
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification done = shadowOf(nm).getNotification(1);
            assertEquals(app().getString(R.string.download_complete), shadowOf(done).getContentTitle().toString());
            assertEquals(apk.getPath(), shadowOf(done.contentIntent).getSavedIntent().getData().getPath());
            assertNull(shadowOf(nm).getNotification(0));
        } finally {
            synchronized (StandIns.gateway.state()) {
                StandIns.gateway.state().account(master).versions.put(3, "1.0");
            }
        }
    }

    @Test
    public void loginOfTooOldAClientOffersTheUpdatePage() throws Exception {
        synchronized (StandIns.gateway.state()) {
            // Raising minClientMajor to 2 makes the gateway reject this client's login. The
            // finally block puts 0 back so other tests can log in.
            StandIns.gateway.state().minClientMajor = 2;
        }
        try {
            LoginActivity login = StandIns.openLogin();
            ((EditText) login.findViewById(R.id.editText_login_nameEdit)).setText("100000000001");
            ((EditText) login.findViewById(R.id.editText_login_pwdEdit)).setText("123456");
            login.findViewById(R.id.button_login_login).performClick();
            AlertDialog prompt = updatePrompt();
            // The dialog title must equal the login's text for error 12, with loginfail as its
            // fallback. The checkbox is hidden for this prompt, and its positive button must open
            // a web page with ACTION_VIEW.
            assertEquals(login.getErrStr(12, login.getString(R.string.loginfail)),
                    text(prompt.getWindow().getDecorView(), R.id.update_dialog_title));
            assertEquals(View.GONE, prompt.getWindow().getDecorView().findViewById(R.id.update_dialog_checkBox).getVisibility());
            nextStarted();
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent page = nextStarted();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("www.vendor.example", page.getData().getHost());
        } finally {
            synchronized (StandIns.gateway.state()) {
                StandIns.gateway.state().minClientMajor = 0;
            }
        }
    }

    /** An NV21 camera frame showing the text as a Code 128 barcode. */
    static byte[] barcodeFrame(String text, int width, int height) throws Exception {
        // The barcode is drawn three quarters as wide and half as high as the frame requested. The
        // x and y offsets are worked out from the matrix's actual size, so the code stays centred
        // whatever size the writer returns.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width * 3 / 4, height / 2);
        // NV21 holds a full-size luminance plane followed by interleaved chroma of half that size,
        // so a 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 200);
        int x0 = (width - m.getWidth()) / 2, y0 = (height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Only the luminance plane is drawn on: dark modules get 20 on a background of
                // 200. With a 480x240 matrix in a 640x480 frame, drawing starts at x 80 and y 120.
                if (m.get(x, y)) frame[(y0 + y) * width + x0 + x] = 20;
            }
        }
        // Chroma 128 is neutral, so the frame carries no colour that could disturb decoding.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    @Test
    public void scansADeviceCodeIntoTheLoginName() throws Exception {
        // The camera permission is granted before login opens. The scan button must start
        // CaptureActivity for a result.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = StandIns.openLogin();
        tapButton(login, R.string.scan);
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // the preview surface comes up, the camera starts, and a frame with the device's code arrives
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // Calling every surfaceCreated callback by hand stands in for the platform bringing up the
        // preview surface, which is what lets the capture screen open its camera.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        // The camera is read from the private field camera by reflection. The preview size taken
        // from its parameters gives the frame the dimensions that the preview callback expects.
        Camera camera = (Camera) f.get(capture);
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(barcodeFrame("200000000001", size.width, size.height));
        // Decoding happens off the main thread, so the test waits for the capture screen to
        // finish. It must then return RESULT_OK with the serial in RESULT.
        StandIns.waitFor("decoded", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("200000000001", shadowOf(capture).getResultIntent().getStringExtra("RESULT"));

        // The capture result is handed back to login by hand. The name field groups the serial in
        // fours, so spaces are removed before the comparison.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // the name field shows serials in groups of four
        assertEquals("200000000001", ((EditText) login.findViewById(R.id.editText_login_nameEdit)).getText().toString().replace(" ", ""));
    }

    @Test
    public void scanOfAForeignCodeLeavesTheNameAlone() throws Exception {
        LoginActivity login = StandIns.openLogin();
        EditText name = login.findViewById(R.id.editText_login_nameEdit);
        String before = name.getText().toString();
        tapButton(login, R.string.scan);
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        // A result is delivered without running the capture screen, carrying a code that is not
        // one of the product serials. The name field must keep its earlier text, and a toast must
        // explain the refusal.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("RESULT", "ABC-123"));
        assertEquals(before, name.getText().toString());
        assertEquals("请扫描我公司产品的条形码！", HealthTest.toast());
    }
}
