package com.smarthome;

import static com.smarthome.PlugTimerTest.clickDialog;
import static com.smarthome.PlugTimerTest.enterName;
import static com.smarthome.PlugTimerTest.longPress;
import static com.smarthome.PlugTimerTest.open;
import static com.smarthome.PlugTimerTest.row;
import static com.smarthome.PlugTimerTest.rows;
import static com.smarthome.PlugTimerTest.started;
import static com.smarthome.PlugTimerTest.str;
import static com.smarthome.PlugTimerTest.tab;
import static com.smarthome.PlugTimerTest.tap;
import static com.smarthome.PlugTimerTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;
import com.smarthome.sqllite.SQLiteHelper;
import com.smarthome.stub.GatewayState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Areas (list, create, edit, delete, browse) and scenes (list, run, create, edit, delete, events). */
@RunWith(RobolectricTestRunner.class)
public class AreaSceneTest {
    /**
     * MASTER is the account all lookups read; PLUG and GARAGE_CAM are the device serial numbers
     * that area items and scene events are checked against.
     */
    static final long MASTER = 100000000001L, PLUG = 100000000003L, GARAGE_CAM = 100000000005L;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Looked up again on every call, so it always reflects what the app has written to the gateway
     * so far.
     */
    static GatewayState.Account account() {
        return StandIns.gateway.state().account(MASTER);
    }

    /**
     * Reads the area list while holding the same lock the tests take when they change it; it
     * returns the first area with that exact name, or null, which is the result the deletion tests
     * wait for.
     */
    static GatewayState.Area area(String name) {
        synchronized (StandIns.gateway.state()) {
            for (GatewayState.Area a : account().areas) if (a.name.equals(name)) return a;
        }
        return null;
    }

    /**
     * Same lookup as area, over the account's scenes; it returns null once a scene has been
     * renamed or deleted.
     */
    static GatewayState.Scene scene(String name) {
        synchronized (StandIns.gateway.state()) {
            for (GatewayState.Scene s : account().scenes) if (s.name.equals(name)) return s;
        }
        return null;
    }

    /** The row of a list screen whose title view (id) shows title. */
    static View rowTitled(ListView list, int id, String title) {
        // Scans only the rows that rows() reports, in order, and returns the first whose view with
        // that id is a TextView showing exactly that title; every row scanned must contain that
        // view.
        for (int i = 0; i < rows(list); i++) {
            View v = row(list, i);
            if (title.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        return null;
    }

    static View waitRow(ListView list, int id, String title) throws InterruptedException {
        // A one-slot array lets the lambda store the row it found, so the caller gets the very
        // view that satisfied the wait and does not need a second lookup.
        View[] r = new View[1];
        StandIns.waitFor("row " + title, () -> (r[0] = rowTitled(list, id, title)) != null);
        return r[0];
    }

    /** A stored area or scene icon: external storage dir/ihome/..._imgs/<formatted sn>_<create_time>.jpg. */
    static File icon(String dir, int createTime) {
        // For example, a createTime of 1700100000 in dir area_imgs gives
        // ihome/area_imgs/<formatSn(MASTER)>_1700100000.jpg under the app's external files
        // directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "ihome/" + dir + "/" + DsProtocol.getInstance().formatSn(MASTER) + "_" + createTime + ".jpg");
    }

    /**
     * The file name SQLite records for this account and create time; the deletion tests expect
     * null here once the icon has been removed.
     */
    static String iconName(int createTime) {
        return SQLiteHelper.getInstance().get_scence_img(RuntimeEnvironment.getApplication(), MASTER, createTime);
    }

    /**
     * A 170 by 170 square of one colour, so its centre pixel at (85, 85), which color() reads, is
     * that colour.
     */
    static Bitmap picture(int color) {
        Bitmap b = Bitmap.createBitmap(170, 170, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Picks "from the gallery" in the icon dialog and returns a cropped picture the way the picker writes it. */
    static void iconFromGallery(SlaveListActivity edit, Bitmap cropped) throws Exception {
        // Storage is marked as mounted first, because the picked picture and the saved icons both
        // live under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        edit.findViewById(R.id.img_sence).performClick();
        // In the icon dialog, item 1 is the gallery and item 0 is the camera, as iconFromCamera
        // uses them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
        assertEquals("true", pick.getStringExtra("crop"));
        // The test plays the picker: it writes the cropped JPEG at the output URI the pick intent
        // names and returns RESULT_OK with no data, so the app has to read the picture from that
        // file.
        File out = new File(((android.net.Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream f = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, f);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, null);
    }

    /** Picks "take a photo" in the icon dialog, answers the camera, then the cropper it opens with the cropped picture. */
    static void iconFromCamera(SlaveListActivity edit, Bitmap cropped) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        edit.findViewById(R.id.img_sence).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result comes back with no data; only after it does the app start the cropper,
        // whose result carries the bitmap in its "data" extra, as return-data asks.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = started();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertTrue(crop.getBooleanExtra("return-data", false));
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /** Colours equal up to JPEG's rounding. */
    static void assertNear(int expected, int actual) {
        // Checks all four 8-bit channels (shifts 0, 8, 16 and 24), each within 8. For example,
        // 0xFF00FF00 against 0xFF03FD02 differs by 2, 2, 3 and 0 and passes.
        for (int shift = 0; shift < 32; shift += 8) {
            int d = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
            assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), d <= 8);
        }
    }

    static int color(ImageView v) {
        // Reads the centre pixel of a 170-pixel picture; the view must hold a BitmapDrawable for
        // the cast to work.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(85, 85);
    }

    /* ------------------------------------------------------------------ areas */

    @Test
    public void areasAreListed() throws Exception {
        Activity areas = tab("category_tab");
        GridView grid = areas.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("area tiles", () -> tile(grid, "Kitchen") != null);
        // One tile for each area on the gateway, plus the add tile at the end.
        assertEquals(account().areas.size() + 1, grid.getAdapter().getCount());
        for (GatewayState.Area a : account().areas) assertNotNull(a.name, tile(grid, a.name));
        assertNotNull(tile(grid, str(R.string.add)));
    }

    @Test
    public void areaIsCreatedWithAGalleryIconAndMembers() throws Exception {
        // tap returns the intent the tile started, or null when nothing was started; the refusal
        // tests rely on that null.
        Intent add = tap(tab("category_tab"), str(R.string.add));
        AreaEditActivity edit = open(AreaEditActivity.class, add);
        ListView members = edit.findViewById(R.id.list_sence_task);
        // Both rows are waited for before anything is clicked, because their checkboxes are
        // clicked once the icon has been set.
        View cam = waitRow(members, R.id.list_sence_task_title, "Garage Cam");
        View box = waitRow(members, R.id.list_sence_task_title, "Set-top Box");

        edit.findViewById(R.id.txt_sence_name).performClick();
        enterName("Study");
        iconFromGallery(edit, picture(0xFF00FF00));
        assertNear(0xFF00FF00, color(edit.findViewById(R.id.img_sence)));
        ((CheckBox) cam.findViewById(R.id.list_sence_task_right_checkbox)).performClick();
        ((CheckBox) box.findViewById(R.id.list_sence_task_right_checkbox)).performClick();
        edit.findViewById(R.id.button_pagesence_save).performClick();

        // The gateway's copy is checked before the editor is checked for finishing; both must
        // happen before the state is read below.
        StandIns.waitFor("area on the gateway", () -> area("Study") != null);
        StandIns.waitFor("saved", edit::isFinishing);
        GatewayState.Area study = area("Study");
        // Items keep the order in which they were ticked: the camera, by serial number, comes
        // first, then the item with local id 2.
        assertEquals(2, study.items.size());
        assertEquals(GARAGE_CAM, study.items.get(0).sn);
        assertEquals(2, study.items.get(1).localId);
        // The remote with local id 2 now has this new area's id as its areaId.
        assertEquals(study.id, StandIns.gateway.state().remote(account(), 2).areaId);
        // The stored icon is named from the area's create time, and SQLite records that same file
        // name.
        File stored = icon("area_imgs", study.createTime);
        assertEquals(stored.getName(), iconName(study.createTime));
        assertNotNull(BitmapFactory.decodeFile(stored.getPath())); // the icon as shown, captured as PNG
    }

    /** Opens the Kitchen's editor through the "modify" item of its tile's long-press menu. */
    static AreaEditActivity editKitchen() throws Exception {
        Activity areas = tab("category_tab");
        GridView grid = areas.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("area tiles", () -> tile(grid, "Kitchen") != null);
        // In the tile's long-press menu, item 0 opens the editor and item 1 deletes.
        longPress(tile(grid, "Kitchen"), R.id.RelativeLayout_menustyle_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return open(AreaEditActivity.class, started());
    }

    @Test
    public void areaIsEditedWithACameraIcon() throws Exception {
        AreaEditActivity edit = editKitchen();
        ListView members = edit.findViewById(R.id.list_sence_task);
        View smoke = waitRow(members, R.id.list_sence_task_title, "Smoke Sensor");
        assertTrue(((CheckBox) smoke.findViewById(R.id.list_sence_task_right_checkbox)).isChecked());

        smoke.findViewById(R.id.RelativeLayout_sence_task).performClick(); // "more": the objects of other areas
        View curtain = waitRow(members, R.id.list_sence_task_title, "Curtain");
        assertFalse(((CheckBox) curtain.findViewById(R.id.list_sence_task_right_checkbox)).isChecked());
        ((CheckBox) curtain.findViewById(R.id.list_sence_task_right_checkbox)).performClick();
        iconFromCamera(edit, picture(0xFF0000FF));
        assertNear(0xFF0000FF, color(edit.findViewById(R.id.img_sence)));
        edit.findViewById(R.id.button_pagesence_save).performClick();

        // Kitchen now has two items. The remote with local id 9 points to the kitchen, and no
        // other area still lists a type 2 item with that local id, so ticking it moved it out of
        // its old area.
        StandIns.waitFor("saved", edit::isFinishing);
        GatewayState.Area kitchen = area("Kitchen");
        assertEquals(2, kitchen.items.size());
        assertEquals(kitchen.id, StandIns.gateway.state().remote(account(), 9).areaId);
        for (GatewayState.Area a : account().areas) {
            if (a != kitchen) assertFalse(a.name, a.items.stream().anyMatch(i -> i.type == 2 && i.localId == 9));
        }
        File stored = icon("area_imgs", kitchen.createTime);
        assertEquals(stored.getName(), iconName(kitchen.createTime));
        assertNear(0xFF0000FF, BitmapFactory.decodeFile(stored.getPath()).getPixel(85, 85));
    }

    /** A gallery pick after a camera shot is the icon that is saved. */
    @Test
    public void galleryIconAfterACameraIconIsSaved() throws Exception {
        AreaEditActivity edit = editKitchen();
        waitRow(edit.findViewById(R.id.list_sence_task), R.id.list_sence_task_title, "Smoke Sensor");
        // The camera icon comes first and the gallery icon second; the test checks that the later
        // pick is the one written to the stored file.
        iconFromCamera(edit, picture(0xFF0000FF));
        iconFromGallery(edit, picture(0xFF00FF00));
        edit.findViewById(R.id.button_pagesence_save).performClick();

        StandIns.waitFor("saved", edit::isFinishing);
        File stored = icon("area_imgs", area("Kitchen").createTime);
        assertNear(0xFF00FF00, BitmapFactory.decodeFile(stored.getPath()).getPixel(85, 85));
    }

    @Test
    public void areaIsDeletedWithItsIcon() throws Exception {
        // An area seeded straight onto the gateway, with its own icon file and SQLite entry, so
        // the test can show that deletion removes all three.
        GatewayState.Area attic = new GatewayState.Area();
        attic.id = 20;
        attic.image = 5;
        attic.name = "Attic";
        attic.createTime = 1700100000;
        synchronized (StandIns.gateway.state()) {
            account().areas.add(attic);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File stored = icon("area_imgs", attic.createTime);
        stored.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(stored)) {
            picture(0xFFFF0000).compress(Bitmap.CompressFormat.JPEG, 100, f);
        }
        Activity areas = tab("category_tab");
        SQLiteHelper.getInstance().set_scence_img(areas, MASTER, attic.createTime, stored.getName());
        GridView grid = areas.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("area tiles", () -> tile(grid, "Attic") != null);
        // The tile count is taken before the delete, so the test can check that exactly one tile
        // goes away.
        int before = grid.getAdapter().getCount();

        longPress(tile(grid, "Attic"), R.id.RelativeLayout_menustyle_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gateway deletion and the file removal are waited for separately, since neither is
        // assumed to finish before the other.
        StandIns.waitFor("deleted on the gateway", () -> area("Attic") == null);
        StandIns.waitFor("icon removed", () -> !stored.exists());
        assertNull(iconName(attic.createTime));
        assertEquals(before - 1, grid.getAdapter().getCount());
        assertNull(tile(grid, "Attic"));
    }

    @Test
    public void areaAddIsRefusedWhenTheGatewayHolds32() throws Exception {
        synchronized (StandIns.gateway.state()) {
            // Fills the list by its size up to MAX_AREAS, so it works whatever the count was
            // before; the ids start at 10, and the names start with "Room " so the finally block
            // can remove them.
            for (int id = 10; account().areas.size() < GatewayState.MAX_AREAS; id++) {
                GatewayState.Area a = new GatewayState.Area();
                a.id = id;
                a.name = "Room " + id;
                account().areas.add(a);
            }
        }
        try {
            Intent add = tap(tab("category_tab"), str(R.string.add));
            // No editor intent is started; a toast with area_max is shown instead.
            assertNull(add);
            assertEquals(str(R.string.area_max), ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (StandIns.gateway.state()) {
                account().areas.removeIf(a -> a.name.startsWith("Room "));
            }
        }
    }

    @Test
    public void areaDevicesAreBrowsedAndOpened() throws Exception {
        Intent browse = tap(tab("category_tab"), "Living Room");
        // The Living Room tile passes area_id 1 to the device list.
        assertEquals(1, browse.getIntExtra("area_id", 0));
        AreaDeviceListActivity list = open(AreaDeviceListActivity.class, browse);
        assertEquals("Living Room", PlugTimerTest.text(list, R.id.text_pagestyle2list_title));
        ListView lv = list.findViewById(R.id.listview_pagestyle2list_list);
        View plug = waitRow(lv, R.id.text_deviceOperate_list_title, "Desk Plug");
        assertNotNull(rowTitled(lv, R.id.text_deviceOperate_list_title, "Ceiling Light"));
        assertNull(rowTitled(lv, R.id.text_deviceOperate_list_title, "Smoke Sensor")); // in the kitchen

        // Tapping a row starts the device's own screen. The plug opens PlugActivity and is passed
        // its serial number; the light opens DeviceLightControlActivity and is passed local_id 10.
        plug.findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
        Intent open = started();
        assertEquals(PlugActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PLUG, open.getLongExtra("sn", 0));
        rowTitled(lv, R.id.text_deviceOperate_list_title, "Ceiling Light").findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
        open = started();
        assertEquals(DeviceLightControlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(10, open.getIntExtra("local_id", 0));
    }

    /* ------------------------------------------------------------------ scenes */

    @Test
    public void sceneIsRunAfterConfirming() throws Exception {
        Activity scenes = tab("scene_tab");
        GridView grid = scenes.findViewById(R.id.GridView_pagestyle_list);
        try {
            assertNull(tap(scenes, "Leave")); // a scene with events asks first
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Leave"));
            // Precondition: the plug starts switched on, so its turning off below can only come
            // from the scene.
            assertTrue(StandIns.gateway.state().devices.get(PLUG).plug.on);
            clickDialog(AlertDialog.BUTTON_POSITIVE);

            StandIns.waitFor("plug switched off by the scene", () -> !StandIns.gateway.state().devices.get(PLUG).plug.on);
            // Running the scene sets bit 0 of its flag on the gateway.
            assertEquals(1, scene("Leave").flag & 1);
            // Only the scene that just ran shows the status image; the other tiles keep it hidden.
            StandIns.waitFor("last run shown", () -> tile(grid, "Leave").findViewById(R.id.imageView_menustyle_status).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, tile(grid, "Home").findViewById(R.id.imageView_menustyle_status).getVisibility());
        } finally {
            // Switches the plug back on even if an assertion failed, because later tests expect it
            // to be on.
            StandIns.gateway.state().devices.get(PLUG).plug.on = true;
        }
    }
    /** Scene editing: the add bar of the last event row opens DeviceListActivity for a result. */
    static final class Editor {
        /**
         * The controller is kept so that addEvent can pause and stop the editor while other
         * screens are in front, then restart and resume it.
         */
        final ActivityController<SceneEditActivity> screen;
        final ListView events;

        Editor(Intent intent) {
            screen = Robolectric.buildActivity(SceneEditActivity.class, intent).setup();
            events = screen.get().findViewById(R.id.list_sence_task);
        }

        SceneEditActivity get() {
            return screen.get();
        }

        /**
         * Adds an event: the device titled device, then the keys at the given grid places; delay > 0
         * adds a delay. Returns what the chosen-keys strip (HorizontialListView) showed.
         */
        List<String> addEvent(String device, int delay, int... keys) throws Exception {
            // The add bar belongs to the last event row, so the test clicks there.
            row(events, rows(events) - 1).findViewById(R.id.RelativeLayout_sence_task).performClick();
            Intent pickDevice = started();
            // The editor is paused and stopped, as it would be while the device list covers it.
            screen.pause().stop();
            ActivityController<DeviceListActivity> devices = Robolectric.buildActivity(DeviceListActivity.class, pickDevice).setup();
            ListView lv = devices.get().findViewById(R.id.listview_pagestyle2list_list);
            waitRow(lv, R.id.text_deviceOperate_list_title, device).findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
            // Clicking a device in the list starts the key chooser, and the test opens it itself.
            Intent pickKeys = started();
            ChooseKeyActivity choose = open(ChooseKeyActivity.class, pickKeys);
            GridView grid = choose.findViewById(R.id.GridView_page_key_list);
            StandIns.waitFor("keys", () -> grid.getAdapter().getCount() > 0);
            // Keys are given by their grid position; getView builds a fresh view for each
            // position, and the test clicks that view.
            for (int k : keys) grid.getAdapter().getView(k, null, grid).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
            if (delay > 0) {
                // The delay tile is found by its label rather than by its position; clicking it
                // opens a prompt, and enterName types the number of seconds into it.
                for (int k = 0; k < grid.getAdapter().getCount(); k++) {
                    View v = grid.getAdapter().getView(k, null, grid);
                    if (str(R.string.scenceedit_delay).equals(((TextView) v.findViewById(R.id.textView_menustyle_img)).getText().toString())) {
                        v.findViewById(R.id.RelativeLayout_menustyle_img).performClick();
                    }
                }
                enterName(String.valueOf(delay));
            }
            // The chosen keys are read from the first child of the strip, one text for each chosen
            // entry.
            ViewGroup strip = (ViewGroup) ((ViewGroup) choose.findViewById(R.id.HorizontialListView_choosekey)).getChildAt(0);
            List<String> chosen = new ArrayList<>();
            for (int i = 0; i < strip.getChildCount(); i++) {
                chosen.add(((TextView) strip.getChildAt(i).findViewById(R.id.choose_key_text)).getText().toString());
            }
            // Saving must set RESULT_FIRST_USER. The result is then passed back by hand: from the
            // key chooser to the device list, which finishes, and from there to the editor.
            choose.onClickSave(null);
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(choose).getResultCode());
            shadowOf(devices.get()).receiveResult(pickKeys, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
            assertTrue(devices.get().isFinishing());
            shadowOf(get()).receiveResult(pickDevice, shadowOf(devices.get()).getResultCode(), shadowOf(devices.get()).getResultIntent());
            // The editor is restarted and resumed, so the new event shows up among its rows.
            screen.restart().resume();
            return chosen;
        }

        void save() throws InterruptedException {
            get().findViewById(R.id.button_pagesence_save).performClick();
            StandIns.waitFor("scene saved", get()::isFinishing);
        }
    }

    /** A scene put on the gateway directly (ids from 20, clear of the ids the gateway gives new scenes). */
    static GatewayState.Scene addScene(int id, String name) {
        // Create times are 1700200000 plus the id, so id 21 gives 1700200021. Each such scene gets
        // one event: type 2, named Light, local id 10, key 1.
        GatewayState.Scene s = new GatewayState.Scene();
        s.id = id;
        s.image = 1;
        s.name = name;
        s.createTime = 1700200000 + id;
        GatewayState.SceneEvent e = new GatewayState.SceneEvent();
        e.eventId = 1;
        e.name = "Light";
        e.type = 2;
        e.localId = 10;
        e.keyIds = new int[] {1};
        s.events.add(e);
        synchronized (StandIns.gateway.state()) {
            account().scenes.add(s);
        }
        return s;
    }

    @Test
    public void sceneIsCreatedWithAPlugEvent() throws Exception {
        Editor edit = new Editor(tap(tab("scene_tab"), str(R.string.add)));
        edit.get().findViewById(R.id.txt_sence_name).performClick();
        enterName("Night");
        List<String> chosen = edit.addEvent("Desk Plug", 0, 1); // the plug's "off" key
        assertEquals(Arrays.asList(str(R.string.scenceedit_plug) + str(R.string.scenceedit_plug_off)), chosen);
        View event = waitRow(edit.events, R.id.list_sence_task_title, "Desk Plug");
        assertEquals(str(R.string.scenceedit_plug) + str(R.string.scenceedit_plug_off),
                ((TextView) event.findViewById(R.id.list_sence_task_desp)).getText().toString());
        // Saving waits until the editor is finishing, so the gateway state read below is already
        // written.
        edit.save();

        GatewayState.Scene night = scene("Night");
        assertEquals(1, night.events.size());
        GatewayState.SceneEvent off = night.events.get(0);
        // A plug event is stored as type 1, with the plug's serial number, modeId 11 and on set to
        // false.
        assertEquals(1, off.type);
        assertEquals(PLUG, off.devSn);
        assertEquals(11, off.modeId);
        assertFalse(off.on);
        // A new scene gets a stored icon file and a SQLite name even though no picture was chosen.
        assertEquals(icon("scence_imgs", night.createTime).getName(), iconName(night.createTime));
        assertTrue(icon("scence_imgs", night.createTime).isFile());
    }

    @Test
    public void sceneEventSendsRemoteKeysAfterADelay() throws Exception {
        Editor edit = new Editor(tap(tab("scene_tab"), str(R.string.add)));
        edit.get().findViewById(R.id.txt_sence_name).performClick();
        enterName("Wake");
        List<String> chosen = edit.addEvent("Ceiling Light", 5, 0); // "Light 1", then a 5 s delay
        assertEquals(Arrays.asList("Light 1", str(R.string.scenceedit_delay) + 5 + str(R.string.scenceedit_second)), chosen);
        View event = waitRow(edit.events, R.id.list_sence_task_title, "Ceiling Light");
        String desp = ((TextView) event.findViewById(R.id.list_sence_task_desp)).getText().toString();
        assertTrue(desp, desp.startsWith("Light 1"));
        assertTrue(desp, desp.contains(str(R.string.scenceedit_delay) + 5 + str(R.string.scenceedit_second)));
        edit.save();

        GatewayState.SceneEvent keys = scene("Wake").events.get(0);
        assertEquals(2, keys.type);
        assertEquals(10, keys.localId);
        assertEquals(1, keys.keyIds[0]);
        // A delay is stored as an extra key id, 0x20000000 plus the seconds: 5 seconds gives
        // 0x20000005, which is 536870917.
        assertEquals(0x20000000 + 5, keys.keyIds[1]);
    }

    /** A scene on the gateway with the Light event and a Desk Plug event, opened in the editor from its menu. */
    static Editor editSceneWithPlug(int id, String name) throws Exception {
        // The second event is the Desk Plug with eventId 2, switched on; it comes after the Light
        // event that addScene adds.
        GatewayState.Scene scene = addScene(id, name);
        GatewayState.SceneEvent plug = new GatewayState.SceneEvent();
        plug.eventId = 2;
        plug.name = "Desk Plug";
        plug.type = 1;
        plug.devSn = PLUG;
        plug.modeId = 11;
        plug.on = true;
        scene.events.add(plug);
        Activity scenes = tab("scene_tab");
        GridView grid = scenes.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("scene tiles", () -> tile(grid, name) != null);
        longPress(tile(grid, name), R.id.RelativeLayout_menustyle_img);
        // Menu item 0 opens the editor for this scene.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Editor edit = new Editor(started());
        waitRow(edit.events, R.id.list_sence_task_title, "Light");
        assertNotNull(waitRow(edit.events, R.id.list_sence_task_title, "Desk Plug"));
        return edit;
    }

    @Test
    public void sceneIsEditedAndLosesAnEvent() throws Exception {
        Editor edit = editSceneWithPlug(20, "Party");
        View light = waitRow(edit.events, R.id.list_sence_task_title, "Light");

        edit.get().findViewById(R.id.txt_sence_name).performClick();
        enterName("Quiet");
        // Long-pressing the Light row and choosing item 0 removes that event, leaving one row.
        longPress(light, R.id.RelativeLayout_list_sence_task);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, rows(edit.events));
        edit.save();

        // A renamed scene keeps its id of 20, and its old name is gone from the gateway.
        assertNull(scene("Party"));
        GatewayState.Scene quiet = scene("Quiet");
        assertEquals(20, quiet.id);
        assertEquals(1, quiet.events.size());
        assertEquals(PLUG, quiet.events.get(0).devSn);
        assertTrue(quiet.events.get(0).on);
    }

    /** New keys for an event above the last row: every event keeps its own id; the icon comes from the user's photos. */
    @Test
    public void sceneEventAboveTheLastRowKeepsItsId() throws Exception {
        Editor edit = editSceneWithPlug(23, "Reading");
        View light = waitRow(edit.events, R.id.list_sence_task_title, "Light");
        iconFromGallery(edit.get(), picture(0xFF00FF00));

        // Clicking an existing row, not the add bar, opens the key chooser straight away, with no
        // device list in between.
        light.findViewById(R.id.RelativeLayout_list_sence_task).performClick();
        Intent pickKeys = started();
        edit.screen.pause().stop();
        ChooseKeyActivity choose = open(ChooseKeyActivity.class, pickKeys);
        GridView keys = choose.findViewById(R.id.GridView_page_key_list);
        StandIns.waitFor("keys", () -> keys.getAdapter().getCount() > 1);
        // The key at grid position 1 is added to the event's existing key, so the event ends up
        // with two key ids.
        keys.getAdapter().getView(1, null, keys).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        choose.onClickSave(null);
        shadowOf(edit.get()).receiveResult(pickKeys, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        edit.screen.restart().resume();
        edit.save();

        List<GatewayState.SceneEvent> saved = scene("Reading").events;
        // Both events keep their event ids of 1 and 2 in their original order, and the plug event
        // is still second.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(saved.get(0).eventId, saved.get(1).eventId));
        assertEquals(2, saved.get(0).keyIds.length);
        assertEquals(PLUG, saved.get(1).devSn);
    }

    @Test
    public void sceneIsDeletedWithItsIconButTheFirstFourAreKept() throws Exception {
        GatewayState.Scene gone = addScene(21, "Gone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File stored = icon("scence_imgs", gone.createTime);
        stored.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(stored)) {
            picture(0xFFFF0000).compress(Bitmap.CompressFormat.JPEG, 100, f);
        }
        Activity scenes = tab("scene_tab");
        SQLiteHelper.getInstance().set_scence_img(scenes, MASTER, gone.createTime, stored.getName());
        GridView grid = scenes.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("scene tiles", () -> tile(grid, "Gone") != null);

        // Home, one of the first four scenes, offers only the modify item when long-pressed.
        longPress(tile(grid, "Home"), R.id.RelativeLayout_menustyle_img);
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length); // modify only

        int before = grid.getAdapter().getCount();
        // Menu item 1 deletes the scene; like the area test, it checks the gateway entry, the icon
        // file, the SQLite name and the tile count.
        longPress(tile(grid, "Gone"), R.id.RelativeLayout_menustyle_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StandIns.waitFor("deleted on the gateway", () -> scene("Gone") == null);
        StandIns.waitFor("icon removed", () -> !stored.exists());
        assertNull(iconName(gone.createTime));
        assertEquals(before - 1, grid.getAdapter().getCount());
    }

    @Test
    public void sceneAddIsRefusedWhenTheGatewayHolds32() throws Exception {
        synchronized (StandIns.gateway.state()) {
            // Same padding as the area test, up to MAX_SCENES; the ids start at 40 and the names
            // start with "Scene ".
            for (int id = 40; account().scenes.size() < GatewayState.MAX_SCENES; id++) {
                GatewayState.Scene s = new GatewayState.Scene();
                s.id = id;
                s.name = "Scene " + id;
                account().scenes.add(s);
            }
        }
        try {
            assertNull(tap(tab("scene_tab"), str(R.string.add)));
            assertEquals(str(R.string.scence_max), ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (StandIns.gateway.state()) {
                account().scenes.removeIf(s -> s.name.startsWith("Scene "));
            }
        }
    }

    @Test
    public void runningASceneTheGatewayNoLongerHasShowsTheError() throws Exception {
        GatewayState.Scene late = addScene(22, "Late");
        Activity scenes = tab("scene_tab");
        // Tapping asks for confirmation and starts nothing. The scene is taken off the gateway
        // before the test confirms, so the run fails and the err_scence_id toast is shown.
        assertNull(tap(scenes, "Late"));
        synchronized (StandIns.gateway.state()) {
            account().scenes.remove(late);
        }
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        StandIns.waitFor("error shown", () -> str(R.string.err_scence_id).equals(ShadowToast.getTextOfLatestToast()));
    }
    @Test
    public void oneKeyArmSceneKeepsOnlyTheTickedSensors() throws Exception {
        Activity scenes = tab("scene_tab");
        GridView grid = scenes.findViewById(R.id.GridView_pagestyle_list);
        // The Arm scene is opened through its long-press menu, like any other scene being edited.
        StandIns.waitFor("scene tiles", () -> tile(grid, "Arm") != null);
        longPress(tile(grid, "Arm"), R.id.RelativeLayout_menustyle_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Editor edit = new Editor(started());
        View door = waitRow(edit.events, R.id.list_sence_task_title, "Front Door");
        CheckBox armDoor = door.findViewById(R.id.list_sence_task_right_checkbox);
        // The door sensor starts ticked, and its row shows the armed wording.
        assertTrue(armDoor.isChecked());
        assertEquals(str(R.string.scenceedit_safe_on1), ((TextView) door.findViewById(R.id.list_sence_task_desp)).getText().toString());

        armDoor.performClick();
        // the "disarmed" wording (its last words depend on the sensors' alarm_flag)
        assertFalse(((TextView) door.findViewById(R.id.list_sence_task_desp)).getText().toString().equals(str(R.string.scenceedit_safe_on1)));
        edit.save();

        GatewayState.Scene arm = scene("Arm");
        // After the door is unticked, two events remain, with local ids 12 and 13, and each has 0
        // as its first key id.
        assertEquals(2, arm.events.size());
        for (GatewayState.SceneEvent e : arm.events) {
            assertTrue(e.localId == 12 || e.localId == 13);
            assertEquals(0, e.keyIds[0]);
        }
    }
}
