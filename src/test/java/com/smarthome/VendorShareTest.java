package com.smarthome;

import static com.smarthome.DeviceManageTest.HOME;
import static com.smarthome.DeviceManageTest.DESK_PLUG;
import static com.smarthome.DeviceManageTest.deviceList;
import static com.smarthome.DeviceManageTest.menu;
import static com.smarthome.DeviceManageTest.open;
import static com.smarthome.DeviceManageTest.reopenList;
import static com.smarthome.DeviceManageTest.state;
import static com.smarthome.DeviceManageTest.tap;
import static com.smarthome.DeviceManageTest.text;
import static com.smarthome.DeviceManageTest.cell;
import static com.smarthome.DeviceManageTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.smarthome.net.http.DownloadFile;
import com.smarthome.proto.DsProtocol;
import com.smarthome.sqllite.SQLiteHelper;
import com.smarthome.stub.GatewayState;
import com.smarthome.stub.HttpStubVendor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Sharing a device publicly, the About page and the vendor information the device list caches. */
@RunWith(RobolectricTestRunner.class)
public class VendorShareTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** The logo downloader is a process-wide singleton holding the first context; each test has its own files dir. */
    @Before
    public void freshDownloader() throws Exception {
        // Clearing the private static field makes the next DownloadFile use build a new instance
        // with this test's context; without it the logo would be written where an earlier test's
        // context pointed.
        Field f = DownloadFile.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Picks an entry of the list dialog a click on the screen opens. */
    static void choose(Runnable click, String entry) {
        // Resetting first means getLatestAlertDialog can only return a dialog opened by this
        // click, not one left over from an earlier step.
        ShadowAlertDialog.reset();
        click.run();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no list for " + entry, dlg);
        // The entry is found by its text; if it is missing, the assertion message lists all
        // offered items.
        int i = Arrays.asList(shadowOf(dlg).getItems()).indexOf(entry);
        assertTrue(entry + " not in " + Arrays.toString(shadowOf(dlg).getItems()), i >= 0);
        shadowOf(dlg).clickOnItem(i);
    }

    static GatewayState.Shared shared(long sn) {
        // Takes the same lock on the gateway state that StandIns.reseed takes; the first record
        // with a matching serial number is returned, and null means the device is not shared.
        synchronized (state()) {
            for (GatewayState.Shared s : state().account(HOME).shared) if (s.sn == sn) return s;
        }
        return null;
    }

    @Test
    public void shareADeviceThenUpdateAndCancelTheShare() throws Exception {
        DeviceActivity list = deviceList();
        ShareDeviceActivity share = open(ShareDeviceActivity.class, menu(list, "Desk Plug", R.string.share_device));
        // A device that is not yet shared has no cancel button; the edit screen below shows one.
        assertEquals(View.GONE, share.findViewById(R.id.button_share_device_cancle).getVisibility());
        // The test treats getCancel() turning true as the screen's load task having finished; the
        // town list loads only after a province is chosen, hence the second wait.
        StandIns.waitFor("provinces and categories", () -> share.myTask.getCancel());
        choose(() -> share.onClickProvince(null), "浙江");
        StandIns.waitFor("towns", () -> share.myTask.getCancel());
        choose(() -> share.onClickTown(null), "杭州");
        choose(() -> share.onClickCategory(null), "家庭");
        ((EditText) share.findViewById(R.id.editText_share_device_desc)).setText("Lamp on the desk");
        share.onClickSave(null);
        StandIns.waitFor("share reply", share::isFinishing);
        assertEquals(share.getString(R.string.shaer_save), toast());
        GatewayState.Shared s = shared(DESK_PLUG);
        assertNotNull(s);
        assertEquals(Arrays.asList(4, 401, 3, "Lamp on the desk"), Arrays.asList(s.province, s.town, s.category, s.desc));

        // the list marks the tile as shared and offers to change the share
        DeviceActivity again = reopenList(list);
        // The badge appears only after the reopened list has fetched share state, so the test
        // waits for it.
        StandIns.waitFor("shared badge", () -> cell(again, "Desk Plug").findViewById(R.id.imageView_menustyle_shared).getVisibility() == View.VISIBLE);
        ShareDeviceActivity edit = open(ShareDeviceActivity.class, menu(again, "Desk Plug", R.string.modify_share_info));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button_share_device_cancle).getVisibility());
        // The edit screen fills in the earlier choices asynchronously, so the test waits until all
        // three labels show them.
        StandIns.waitFor("chosen places", () -> text(edit, R.id.province_text).equals("浙江") && text(edit, R.id.county_text).equals("杭州")
                && text(edit, R.id.type_text).equals("家庭"));
        assertEquals("Lamp on the desk", text(edit, R.id.editText_share_device_desc));
        choose(() -> edit.onClickCategory(null), "商铺");
        edit.onClickSave(null);
        StandIns.waitFor("update reply", edit::isFinishing);
        // Choosing the other category entry stores category 2 on the same share record.
        assertEquals(2, shared(DESK_PLUG).category);

        // A third visit shows the cancel button; its reply removes the record, so shared() returns
        // null.
        ShareDeviceActivity cancel = open(ShareDeviceActivity.class, menu(reopenList(list), "Desk Plug", R.string.modify_share_info));
        cancel.findViewById(R.id.button_share_device_cancle).performClick();
        StandIns.waitFor("cancel reply", cancel::isFinishing);
        assertEquals(cancel.getString(R.string.info_cancle_share), toast());
        assertNull(shared(DESK_PLUG));
    }

    @Test
    public void shareRefusesMissingPlacesAndCategory() throws Exception {
        DeviceActivity list = deviceList();
        ShareDeviceActivity share = open(ShareDeviceActivity.class, menu(list, "Desk Plug", R.string.share_device));
        StandIns.waitFor("provinces and categories", () -> share.myTask.getCancel());
        share.onClickTown(null);
        assertEquals("请先选择省份", toast());
        ((EditText) share.findViewById(R.id.editText_share_device_desc)).setText("x");
        share.onClickSave(null);
        assertEquals("请选择省份", toast());
        choose(() -> share.onClickProvince(null), "北京");
        StandIns.waitFor("towns", () -> share.myTask.getCancel());
        share.onClickSave(null);
        assertEquals("请选择城市", toast());
        choose(() -> share.onClickTown(null), "海淀区");
        share.onClickSave(null);
        assertEquals("请选择分类", toast());
        assertFalse(share.isFinishing());
        assertNull(shared(DESK_PLUG));
    }

    @Test
    public void aboutShowsVersionAndVendorAndTheLogoRefreshesIt() throws Exception {
        synchronized (state()) {
            // Setting the vendorId under the state lock makes the list fetch that vendor and write
            // its logo to files/Vendor/<formatted sn>.png; the wait ends once the file is not
            // empty.
            state().account(HOME).vendorId = "1001";
        }
        DeviceActivity list = deviceList();
        File logo = new File(app().getFilesDir(), "Vendor/" + DsProtocol.getInstance().formatSn(HOME) + ".png");
        StandIns.waitFor("vendor logo", () -> logo.length() > 0);

        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new android.content.Intent(list, MoreActivity.class)).setup().get();
        AboutPageActivity about = open(AboutPageActivity.class, tap(more, more.getString(R.string.more_about)));
        // The expected texts depend on the "language" value in the "iHome" preferences, which
        // defaults to the locale's language: English fields when it is "en", the cn fields
        // otherwise.
        boolean en = about.getSharedPreferences("iHome", 0).getString("language", java.util.Locale.getDefault().getLanguage()).equals("en");
        ListView lv = about.findViewById(R.id.listview_about);
        View page = lv.getAdapter().getView(0, null, lv);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // Only the first space-separated word of versionName is compared, e.g. "2.1 beta" must
        // match a version text that starts with "2.1".
        assertTrue(((android.widget.TextView) page.findViewById(R.id.textView_version)).getText().toString().startsWith(version.split(" ")[0]));
        HttpStubVendor.Vendor northwind = StandIns.http.vendor.vendors.get("1001");
        assertEquals(en ? northwind.en_company : northwind.cn_company, text(page, R.id.textView_company_name));
        assertEquals("400-100-1001", text(page, R.id.textView_company_phone));
        assertEquals(en ? northwind.en_desc_phone : northwind.cn_desc_phone, text(page, R.id.textView_app_desc));
        // A BitmapDrawable in the icon is taken to mean the downloaded logo was loaded.
        assertTrue(((ImageView) page.findViewById(R.id.ImageView_icon)).getDrawable() instanceof BitmapDrawable);

        // the gateway now names another vendor: a tap on the logo refreshes the page and the cache
        synchronized (state()) {
            state().account(HOME).vendorId = "0";
        }
        // After the gateway names vendor "0", a tap on the logo refetches; the wait rebuilds the
        // row on each poll, because a view built earlier would keep the old text.
        page.findViewById(R.id.ImageView_icon).performClick();
        HttpStubVendor.Vendor example = StandIns.http.vendor.vendors.get("0");
        StandIns.waitFor("refreshed vendor", () -> text(lv.getAdapter().getView(0, null, lv), R.id.textView_company_name)
                .equals(en ? example.en_company : example.cn_company));
        // The refetch also overwrites the SQLite cache row for this serial number.
        assertEquals("0", SQLiteHelper.getInstance().get_vendor(about, HOME).vendor_id);
        synchronized (state()) {
            // Sets vendorId to "1" at the end so later tests see that id.
            state().account(HOME).vendorId = "1";
        }
    }

    @Test
    public void theDeviceListKeepsVendorInfoForThreeDays() throws Exception {
        DeviceActivity list = deviceList();
        StandIns.waitFor("vendor cached", () -> SQLiteHelper.getInstance().get_vendor(list, HOME) != null);
        HttpStubVendor.Vendor v = StandIns.http.vendor.vendors.get("0");
        String company = v.en_company;
        assertEquals(company, SQLiteHelper.getInstance().get_vendor(list, HOME).en_company);
        try {
            v.en_company = "Renamed Vendor Ltd.";
            ObjectMap.getInstance().put("vendor", null);
            reopenList(list);
            assertEquals(company, ((DsProtocol.Vendor) ObjectMap.getInstance().get("vendor")).en_company);

            // four days later the cache has expired and the list asks the vendor cloud again
            SQLiteDatabase db = list.openOrCreateDatabase("ihome.db", 0, null);
            ContentValues cv = new ContentValues();
            // Moving update_time back 4 days (4 × 24 × 3600 × 1000 = 345,600,000 ms) puts the row
            // past the three-day limit; the row is matched by the formatted serial number, and the
            // database is closed before the list reopens.
            cv.put("update_time", "" + (System.currentTimeMillis() - 4L * 24 * 3600 * 1000));
            db.update("vendor", cv, "sn = ?", new String[] {DsProtocol.getInstance().formatSn(HOME)});
            db.close();
            reopenList(list);
            StandIns.waitFor("refetched vendor", () -> "Renamed Vendor Ltd.".equals(SQLiteHelper.getInstance().get_vendor(list, HOME).en_company));
        } finally {
            v.en_company = company;
        }
    }

    /** Before the device list has vendor information (or when the vendor cloud is out of reach). */
    @Test
    public void aboutWithoutVendorInfoShowsTheVersionAlone() throws Exception {
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        // Clearing the in-memory "vendor" entry after login leaves the About page with no vendor
        // information: the version text is still filled in, but the phone field stays empty.
        ObjectMap.getInstance().put("vendor", null);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new android.content.Intent(tabs, MoreActivity.class)).setup().get();
        AboutPageActivity about = open(AboutPageActivity.class, tap(more, more.getString(R.string.more_about)));
        ListView lv = about.findViewById(R.id.listview_about);
        View page = lv.getAdapter().getView(0, null, lv);
        assertFalse(text(page, R.id.textView_version).isEmpty());
        assertEquals("", text(page, R.id.textView_company_phone));
    }
}
