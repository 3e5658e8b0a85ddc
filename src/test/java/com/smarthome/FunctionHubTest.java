/*
 * Starts screens that no other screen in the app opens, building each activity directly as its
 * host would and checking what it shows and which intent a tap starts. The function hub path runs
 * from login to CategoryActivity, which waits for the gateway device list. A tapped category tile
 * yields an intent that builds FunctionOperateActivity, and the hub embeds one list activity, read
 * back through its view tree. List rows are compared as their visible texts, and taps are verified
 * by taking the next started intent from the application. Tests that edit the shared gateway state
 * restore it in a finally block, because this class does not reseed before each test.
 */
package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens nothing in the app opens, started as their host would: the function hub
 * (CategoryActivity, FunctionOperateActivity) with its embedded lists, the main menu, feedback and
 * device actions.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionHubTest {

    /**
     * Serials of the two accounts; HOME logs in with 123456 and OFFICE with abcdef.
     */
    private static final long HOME = 100000000001L, OFFICE = 200000000001L;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /**
     * SDK 35's ActivityThread asks the (in Robolectric absent) system context whether an activity
     * belongs to an SDK sandbox before it launches one; the hub's LocalActivityManager launches its
     * lists that way. The app uses no SDK sandbox, so the feature is switched off.
     */
    @Before
    public void noSdkSandboxActivities() throws Exception {
        // The flags live in a static field, so it is replaced before each test with a fake built
        // on the flags in place, overriding only the sandbox activity flag.
        Field f = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
        f.setAccessible(true);
        com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags =
                new com.android.sdksandbox.flags.FakeFeatureFlagsImpl((com.android.sdksandbox.flags.FeatureFlags) f.get(null));
        flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        f.set(null, flags);
    }

    private static GatewayState state() {
        return StandIns.gateway.state();
    }

    /**
     * Takes the oldest pending start intent off the application's queue, or null when none is
     * pending.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in, opens the function categories and waits for the gateway's device list. */
    private static CategoryActivity openCategories(long sn, String password) throws Exception {
        StandIns.login(String.valueOf(sn), password);
        CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // The device list fills from a gateway reply, so tiles tapped before this would carry
        // incomplete module flags.
        StandIns.waitFor("device list", () -> !cat.devList.isEmpty());
        // Drains one pending start, if any, so the intent read after the next tap is the one that
        // tap started.
        nextStarted();
        return cat;
    }

    /** Taps the category tile at index and returns the intent it starts. */
    private static Intent tapCategory(CategoryActivity cat, int index) {
        GridView grid = cat.findViewById(R.id.GridView_pagestyle_list);
        // Clicks the tile's clickable layout on a freshly built view, which is enough to fire its
        // listener.
        grid.getAdapter().getView(index, null, grid).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        return nextStarted();
    }

    /** The activity whose window the hub shows below its cover flow. */
    private static Activity embedded(FunctionOperateActivity hub) {
        // The hub's main layout holds a wrapper whose first child is the embedded activity's
        // content view; that view's context is the embedded activity.
        ViewGroup main = hub.findViewById(R.id.RelativeLayout_pagestyle2_main);
        if (main.getChildCount() == 0) return null;
        return (Activity) ((ViewGroup) main.getChildAt(0)).getChildAt(0).getContext();
    }

    /** Logs in to the gateway, taps category index and returns the list the hub embeds for it. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openList(long sn, String password, int index, Class<T> type) throws Exception {
        // Asserts the embedded type before the unchecked cast, so a wrong list fails here instead
        // of with a ClassCastException later.
        Intent open = tapCategory(openCategories(sn, password), index);
        FunctionOperateActivity hub = Robolectric.buildActivity(FunctionOperateActivity.class, open).setup().get();
        assertEquals(type, embedded(hub).getClass());
        return (T) embedded(hub);
    }

    /** The rows of a list screen, each as the texts of its text views. */
    private static List<List<String>> rows(Activity list) {
        // Gives an empty list while the adapter is not set yet, so waitFor conditions can poll it.
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        List<List<String>> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(texts(a.getView(i, null, lv), new ArrayList<>()));
        }
        return out;
    }

    private static List<String> texts(View v, List<String> out) {
        // Collects only visible text views, depth first, so hidden fields do not shift the
        // positions compared in expected rows.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> names(Activity list) {
        List<String> out = new ArrayList<>();
        // Each row's first visible text is its title; a row with no visible text would throw here.
        for (List<String> r : rows(list)) out.add(r.get(0));
        return out;
    }

    /** Taps the row titled name (its clickable bar, row layout id barId) and returns the intent it starts. */
    private static Intent tapRow(Activity list, String name, int barId) {
        ListView lv = list.findViewById(R.id.listview_pagestyle3list_list);
        // indexOf picks the first row with that title, so with duplicate titles the first one is
        // tapped.
        int i = names(list).indexOf(name);
        assertTrue(name + " listed", i >= 0);
        lv.getAdapter().getView(i, null, lv).findViewById(barId).performClick();
        return nextStarted();
    }

    @Test
    public void categoriesShowTheFunctionsAndOpenTheHubWithTheGatewaysModules() throws Exception {
        CategoryActivity cat = openCategories(HOME, "123456");
        assertEquals(cat.getString(R.string.menustyle_name_function),
                ((TextView) cat.findViewById(R.id.TextView_pagestyle_title)).getText().toString());
        GridView grid = cat.findViewById(R.id.GridView_pagestyle_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView_menustyle_img)).getText().toString());
        }
        assertEquals(Arrays.asList(cat.getString(R.string.function_vedio), cat.getString(R.string.function_education),
                cat.getString(R.string.function_plug), cat.getString(R.string.function_health),
                cat.getString(R.string.function_appliance), cat.getString(R.string.function_safety)), titles);

        // Tile 3 is health; the intent carries that index and the module flags read from the
        // device list.
        Intent open = tapCategory(cat, 3);
        assertEquals(FunctionOperateActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("index", -1));
        // the home gateway has the education (100), health (280), remote (281) and security (282) modules
        for (String flag : new String[]{"isHaveGnet", "isHaveBelter", "isSupportRemote", "isSupportAlarm"}) {
            assertTrue(flag, open.getBooleanExtra(flag, false));
        }
    }

    @Test
    public void hubEmbedsTheChosenListAndSwapsItForTheCoverFlowSelection() throws Exception {
        Intent open = tapCategory(openCategories(HOME, "123456"), 4);
        FunctionOperateActivity hub = Robolectric.buildActivity(FunctionOperateActivity.class, open).setup().get();
        assertTrue(embedded(hub) instanceof ApplianceListActivity);
        // The cover flow is the first child of the image layout and has the same six entries as
        // the category grid, starting on the tapped index 4.
        CoverFlow icons = (CoverFlow) ((ViewGroup) hub.findViewById(R.id.RelativeLayout_pagestyle2_imge)).getChildAt(0);
        assertEquals(6, icons.getCount());
        assertEquals(4, icons.getSelectedItemPosition());

        // Selecting entry 5 swaps the embedded list for security asynchronously, hence the wait.
        icons.setSelection(5);
        StandIns.waitFor("security list", () -> embedded(hub) instanceof SecurityListActivity);
        Activity list = embedded(hub);
        StandIns.waitFor("sensors", () -> !rows(list).isEmpty());
        assertEquals(hub.getString(R.string.function_safety),
                ((TextView) list.findViewById(R.id.text_pagestyle3list_title)).getText().toString());
    }

    /** The embedded page is resumed and paused with the hub. */
    @Test
    public void embeddedPageIsResumedAndPausedWithTheHub() throws Exception {
        Intent open = tapCategory(openCategories(HOME, "123456"), 4);
        // Keeps the controller so the hub's lifecycle can be stepped while the embedded page is
        // observed.
        ActivityController<FunctionOperateActivity> hub = Robolectric.buildActivity(FunctionOperateActivity.class, open).setup();
        Activity page = embedded(hub.get());
        assertTrue(page.isResumed());
        hub.pause();
        assertFalse(page.isResumed());
        hub.resume();
        assertTrue(page.isResumed());
    }

    @Test
    public void videoListShowsTheCamerasAndOpensTheVideo() throws Exception {
        VideoListActivity list = openList(HOME, "123456", 0, VideoListActivity.class);
        StandIns.waitFor("cameras", () -> !rows(list).isEmpty());
        // the garage camera is offline, so only the front door camera's modules (1 and shared 101) are listed
        List<String> front = Arrays.asList("Front Door Cam", "100000000002",
                list.getString(R.string.state) + list.getString(R.string.bind_online));
        // The front door camera has two modules, so it yields two identical rows: name, serial and
        // online state.
        assertEquals(Arrays.asList(front, front), rows(list));

        Intent video = tapRow(list, "Front Door Cam", R.id.RelativeLayout_list_videolist);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The tapped row passes the camera's serial and its first module id, 1.
        assertEquals(100000000002L, video.getLongExtra("sn", 0));
        assertEquals(1, video.getIntExtra("moduleid", 0));
    }

    @Test
    public void plugListShowsThePlugsAndOpensThePlugOrItsBindPage() throws Exception {
        PlugListActivity list = openList(HOME, "123456", 2, PlugListActivity.class);
        StandIns.waitFor("plugs", () -> !rows(list).isEmpty());
        assertEquals(Arrays.asList("Desk Plug", "New Plug", "Neighbour Plug"), names(list));

        Intent plug = tapRow(list, "Desk Plug", R.id.RelativeLayout_list_style2);
        assertEquals(PlugActivity.class.getName(), plug.getComponent().getClassName());
        assertEquals(100000000003L, plug.getLongExtra("sn", 0));
        assertEquals(11, plug.getIntExtra("moduleid", 0));
        // a plug nobody has bound opens the bind page
        Intent bind = tapRow(list, "New Plug", R.id.RelativeLayout_list_style2);
        assertEquals(DeviceEditActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(100000000006L, bind.getLongExtra("sn", 0));
        assertEquals(GatewayState.ST_UNBOUND, bind.getIntExtra("status", -1));
    }

    @Test
    public void applianceListShowsTheRemotesAndOpensTheirControls() throws Exception {
        ApplianceListActivity list = openList(HOME, "123456", 4, ApplianceListActivity.class);
        List<String> expected = new ArrayList<>();
        // Appliances are every remote except device type 134, in the account's order; type 134
        // remotes appear in the security list instead.
        for (GatewayState.Remote r : state().account(HOME).remotes) {
            if (r.devType != 134) expected.add(r.name);
        }
        StandIns.waitFor("remotes", () -> names(list).equals(expected));

        Intent tv = tapRow(list, "Living TV", R.id.RelativeLayout_list_deviceOperate);
        assertEquals(DeviceInfraredTVActivity.class.getName(), tv.getComponent().getClassName());
        // Intents carry the remote's local id and the gateway serial, e.g. 1 for the TV and 9 for
        // the curtain.
        assertEquals(1, tv.getIntExtra("local_id", 0));
        assertEquals(HOME, tv.getLongExtra("masterSn", 0));
        Intent curtain = tapRow(list, "Curtain", R.id.RelativeLayout_list_deviceOperate);
        assertEquals(DeviceCurtainControlActivity.class.getName(), curtain.getComponent().getClassName());
        assertEquals(9, curtain.getIntExtra("local_id", 0));
    }

    @Test
    public void securityListShowsTheSensorsWithTheirAlarmStateAndOpensOne() throws Exception {
        SecurityListActivity list = openList(HOME, "123456", 5, SecurityListActivity.class);
        List<List<String>> expected = new ArrayList<>();
        for (GatewayState.Remote r : state().account(HOME).remotes) {
            if (r.devType == 134) {
                // alarmFlag 1 shows the open message, any other value the close message.
                expected.add(Arrays.asList(r.name, list.getString(r.alarmFlag == 1
                        ? R.string.safelist_message_open : R.string.safelist_message_close)));
            }
        }
        StandIns.waitFor("sensors", () -> rows(list).equals(expected));

        Intent sensor = tapRow(list, "Smoke Sensor", R.id.RelativeLayout_list_deviceOperate);
        assertEquals(DeviceSecurityActivity.class.getName(), sensor.getComponent().getClassName());
        assertEquals(12, sensor.getIntExtra("local_id", 0));
        assertEquals(1, sensor.getIntExtra("alarm_flag", -1));
    }

    @Test
    public void gatewayWithoutRemotesListsNoAppliances() throws Exception {
        // Removes module 281 from the office gateway for this test only; the finally block puts it
        // back because the state is shared by later tests.
        GatewayState.Device host = state().devices.get(OFFICE);
        GatewayState.Module remotes = host.module(281);
        host.modules.remove(remotes);
        try {
            CategoryActivity cat = openCategories(OFFICE, "abcdef");
            Intent open = tapCategory(cat, 4);
            assertFalse(open.getBooleanExtra("isSupportRemote", false));
            FunctionOperateActivity hub = Robolectric.buildActivity(FunctionOperateActivity.class, open).setup().get();
            Activity list = embedded(hub);
            // The hub refuses with a toast, and the embedded list stays empty.
            StandIns.waitFor("refusal", () -> cat.getString(R.string.applicationlist_no_device).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(rows(list).isEmpty());
        } finally {
            host.modules.add(remotes);
        }
    }

    @Test
    public void vipPlugIsRefusedToAnAccountWithoutVip() throws Exception {
        // Sets bit 0x80 of the office plug's module flag, the case in which the test expects the
        // vip refusal; the old value is restored afterwards.
        GatewayState.Module plug = state().devices.get(200000000002L).module(11);
        int flag = plug.flag;
        plug.flag |= 0x80;
        try {
            PlugListActivity list = openList(OFFICE, "abcdef", 2, PlugListActivity.class);
            StandIns.waitFor("plugs", () -> names(list).contains("Office Plug"));
            // The tap starts nothing and shows err_not_vip instead.
            assertNull(tapRow(list, "Office Plug", R.id.RelativeLayout_list_style2));
            assertEquals(list.getString(R.string.err_not_vip), ShadowToast.getTextOfLatestToast());
        } finally {
            plug.flag = flag;
        }
    }

    @Test
    public void mainMenuOpensTheLogin() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        TextView login = menu.findViewById(R.id.Button_main_menu_login);
        assertEquals(menu.getString(R.string.main_menu_login_en), login.getText().toString());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The view under root showing text (a button wired in the layout). */
    private static View withText(View root, String text) {
        // Depth first, returns the first text view whose text matches exactly, or null when none
        // does, in which case the caller's click throws.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    @Test
    public void feedbackPicksATypeFromTheDropDown() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.imageButton_feedback_dropDown).performClick();
        // The drop-down is found as the application's latest popup window; its content is the list
        // of six feedback types.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView types = (ListView) pop.getContentView();
        assertEquals(6, types.getAdapter().getCount());
        // Touches the first child of row 1 (the UI type) with a down event at (1, 1), which closes
        // the popup and fills the type field.
        View ui = ((ViewGroup) types.getAdapter().getView(1, null, types)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        ui.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(pop.isShowing());
        assertEquals(feedback.getString(R.string.sapce) + feedback.getString(R.string.feedback_type_UI),
                ((TextView) feedback.findViewById(R.id.editText_feedback_type)).getText().toString());
        // The OK button is looked up by its text and tapped, which finishes the screen.
        withText(feedback.getWindow().getDecorView(), feedback.getString(R.string.ok)).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void deviceActionsOpenAndGoBack() {
        DeviceActionActivity actions = Robolectric.buildActivity(DeviceActionActivity.class).setup().get();
        // The back button, found by its text, finishes the screen.
        withText(actions.getWindow().getDecorView(), actions.getString(R.string.back)).performClick();
        assertTrue(actions.isFinishing());
    }
}
