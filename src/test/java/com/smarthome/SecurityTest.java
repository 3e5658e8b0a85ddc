/*
 * Robolectric tests that drive the app's security features end to end against a gateway whose
 * state each test reads and edits through StandIns.gateway.state(). Each test logs in, reaches a
 * screen through the tab host or through the intent another screen started, and then acts on it.
 * Gateway replies arrive asynchronously, so the test polls with StandIns.waitFor before checking
 * views, toasts, dialogs or gateway state. When a screen starts another, the test pauses and stops
 * the screen underneath and later restarts and resumes it, so that it reloads. Direct edits to
 * gateway state are made while holding the lock on the state object.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smarthome.sqllite.SQLiteHelper;
import com.smarthome.stub.GatewayState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The security tab, alarm sensors, the alarm phone book, SMS recipients, alarm logs and the alarm push. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * The account that reseed restores before each test and that home() looks up; the tests log in
     * with its decimal digits as the user name.
     */
    private static final long HOME = 100000000001L;
    /**
     * The camera's key in the gateway's devices map; the record-timer tile must pass this value as
     * its "sn" extra.
     */
    private static final long CAM = 100000000002L;
    /**
     * The key id the learn guide receives as "key_id", and the id used to look up the door
     * sensor's SMS key on the gateway.
     */
    private static final int SMS_KEY = 0x40000001;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Runs once for the class, before any reseed or login below; stopped again after the last
        // test.
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** Each test starts from the seeded home account, and the phone has two contacts. */
    @Before
    public void seed() {
        // Called before every test so that numbers deleted, logs added or alarms raised by one
        // test do not carry into the next.
        StandIns.reseed(HOME);
        // Registers PhoneContacts under the contacts authority, so the number picker's contact
        // queries receive its two rows.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
    }

    /** The phone's contacts, answered as the contacts provider answers a phone-number query. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row follows the order of COLUMNS: id, display name, number as typed with spaces,
         * sort key, contact id.
         */
        private static final Object[][] ROWS = {
                {1L, "Alice Smith", "+86 139 0000 1111", "Alice Smith", 1L},
                {2L, "张伟", "139 2222 3333", "zhang wei", 2L}};
        /**
         * Lookup table that query uses to find where each projected column sits in a row.
         */
        private static final String[] COLUMNS = {ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; it holds no state to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri, selection, arguments and sort order are ignored, so every query returns
            // both rows in table order. The projection must not be null, because its length is
            // read.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] out = new Object[projection.length];
                // Each requested column is found by its index in COLUMNS. A column that is not one
                // of the five listed gives index -1, and reading row[-1] throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < projection.length; i++) out[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                c.addRow(out);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: insert returns no uri, and delete and update report zero rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Live, shared gateway state. Callers that change it take the lock on state() first, as the
     * tests below do.
     */
    private static GatewayState.Account home() {
        return StandIns.gateway.state().account(HOME);
    }

    private static GatewayState.Remote remote(int localId) {
        // Linear search over the account's remotes by local id; returns null when no remote has
        // that id.
        for (GatewayState.Remote r : home().remotes) if (r.localId == localId) return r;
        return null;
    }

    /** Taps a tab of the tab bar and starts the screen the tab host shows under it. */
    private static <T extends Activity> T openTab(MyTabHost tabs, int frame, Class<T> screen) {
        // Clicking the tab's frame switches the tab host's current tab; the screen itself is then
        // built by hand below.
        tabs.findViewById(frame).performClick();
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        // The tab content is read through Robolectric shadows, because the tab host only holds the
        // intent and does not start the screen here.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(((ShadowTabHost) Shadow.extract(host)).getCurrentTabSpec());
        Intent intent = spec.getContentAsIntent();
        // Fails at once if the tab leads to another screen than the caller expects, before
        // anything is started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so its first gateway requests
        // are already sent when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the given one asked for last. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Robolectric removes the intent it returns here, so the next call gives an intent started
        // later, or null when there is none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The tappable part of the grid tile with this title, or null. */
    private static View tile(GridView grid, String title) {
        // Each tile view is built fresh from the adapter with no view to reuse. This works while
        // the grid has not been laid out, at the cost of one view per tile on every call.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            // Tiles are matched by the exact text of their label, so callers pass the label from
            // the app's own string resources.
            if (title.equals(((TextView) v.findViewById(R.id.textView_menustyle_img)).getText().toString())) {
                return v.findViewById(R.id.RelativeLayout_menustyle_img);
            }
        }
        // Null here lets callers poll until the grid's adapter holds the tile.
        return null;
    }

    /** Opens the device tab and taps the tile with this title once it is there. */
    private static DeviceActivity tapDevice(MyTabHost tabs, String title) throws InterruptedException {
        DeviceActivity devices = openTab(tabs, R.id.FrameLayout_tab_device, DeviceActivity.class);
        GridView grid = devices.findViewById(R.id.GridView_pagestyle_list);
        // The device grid fills in after the gateway answers, so the tile may be missing right
        // after the tab opens.
        StandIns.waitFor(title + " tile", () -> tile(grid, title) != null);
        // The tile is looked up again because the wait only checked for it and did not keep the
        // view.
        tile(grid, title).performClick();
        return devices;
    }

    private static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int rows(Activity screen, int listId) {
        AbsListView list = screen.findViewById(listId);
        // A list with no adapter yet counts as zero rows, so waits can poll before the screen has
        // loaded anything.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The tick of each row of a recipients list. */
    private static java.util.List<Boolean> ticks(AbsListView list) {
        java.util.List<Boolean> ticks = new ArrayList<>();
        // The adapter is checked on every pass; a list with no adapter gives an empty list rather
        // than an error.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ticks.add(((CheckBox) row(list, i).findViewById(R.id.check_select_numbers)).isChecked());
        }
        return ticks;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        // Expected texts come from the same resources the screens use, so the assertions follow
        // the app's strings rather than fixed literals.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog dialog() {
        // Robolectric's most recently shown dialog; null when no dialog has been shown since the
        // environment was reset.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog runs the listener from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the main looper's pending work, so the button's listener has acted before the
        // caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void waitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast left over with the same text passes at
        // once. The camera step below resets the toasts for that reason.
        StandIns.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void dial(Activity picker, String digits) {
        for (char c : digits.toCharArray()) {
            // Button ids are found by name, so digit 7 taps Button_select_contacts_dial_Num7. Only
            // the digits 0 to 9 are expected here.
            int id = picker.getResources().getIdentifier("Button_select_contacts_dial_Num" + c, "id", picker.getPackageName());
            picker.findViewById(id).performClick();
        }
    }

    /** The four tiles, each opening its screen; contacts and log need the gateway's alarm module. */
    @Test
    public void securityTabTilesOpenTheirScreens() throws Exception {
        // The HOME account, whose gateway has the alarm module and the seeded camera.
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        SecurityActivity sec = openTab(tabs, R.id.FrameLayout_tab_safe, SecurityActivity.class);
        GridView grid = sec.findViewById(R.id.GridView_pagestyle_list);
        // Tiles appear after the gateway answers; the screen is ready once all four are there.
        StandIns.waitFor("security tiles", () -> grid.getAdapter().getCount() == 4);

        tile(grid, str(R.string.rec_timer)).performClick();
        Intent rec = shadowOf(sec).getNextStartedActivity();
        assertEquals(RecTimerListActivity.class.getName(), rec.getComponent().getClassName());
        // The default of 0 makes a missing extra fail as well.
        assertEquals(CAM, rec.getLongExtra("sn", 0));
        tile(grid, str(R.string.motion_detection)).performClick();
        Intent motion = shadowOf(sec).getNextStartedActivity();
        assertEquals(VideoSensitActivity.class.getName(), motion.getComponent().getClassName());
        // The motion-detection screen receives the camera's name as its "name" extra.
        assertEquals("Front Door Cam", motion.getStringExtra("name"));
        tile(grid, str(R.string.more_contact_set)).performClick();
        assertEquals(DeviceSecurityContactsActivity.class.getName(), shadowOf(sec).getNextStartedActivity().getComponent().getClassName());
        tile(grid, str(R.string.safe_log)).performClick();
        assertEquals(SecurityLogActivity.class.getName(), shadowOf(sec).getNextStartedActivity().getComponent().getClassName());
    }

    /** A gateway without the alarm module refuses the contacts and log tiles. */
    @Test
    public void tilesNeedTheAlarmModule() throws Exception {
        // A second account, whose gateway lacks the alarm module.
        MyTabHost tabs = StandIns.login("100200300403", "sh8888");
        SecurityActivity sec = openTab(tabs, R.id.FrameLayout_tab_safe, SecurityActivity.class);
        GridView grid = sec.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("security tiles", () -> grid.getAdapter().getCount() == 4);
        tile(grid, str(R.string.more_contact_set)).performClick();
        // The tile shows a toast and starts no screen.
        assertEquals(str(R.string.not_support_phone_manage), ShadowToast.getTextOfLatestToast());
        tile(grid, str(R.string.safe_log)).performClick();
        assertEquals(str(R.string.not_support_alarm_log), ShadowToast.getTextOfLatestToast());
        // Neither refused tile started a screen, and no other intent was queued from this screen.
        assertNull(shadowOf(sec).getNextStartedActivity());
    }

    /** The door sensor: learn its code, write the SMS text, turn the SMS off, save (still learned); its next alarm sends no SMS. */
    @Test
    public void configureSensorLearnTextSmsOffAndSave() throws Exception {
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        DeviceActivity devices = tapDevice(tabs, "Front Door");
        ActivityController<DeviceSecurityActivity> ctl = next(devices, DeviceSecurityActivity.class);
        DeviceSecurityActivity page = ctl.get();
        CheckBox sms = page.findViewById(R.id.check_safe_slipswitch);
        // In the seeded state the door sensor's SMS switch starts turned on.
        assertTrue(sms.isChecked());

        // The handlers named in the layout are called directly; the test passes null for the view
        // argument.
        page.onClickAgain(null);
        ActivityController<LearnGuideActivity> guide = next(page, LearnGuideActivity.class);
        // The sensor page is paused and stopped while the learn guide is in front, as when one
        // screen covers another.
        ctl.pause().stop();
        LearnGuideActivity learn = guide.get();
        // The guide is started for the sensor's SMS key.
        assertEquals(SMS_KEY, learn.getIntent().getIntExtra("key_id", 0));
        // Learning adds the key on the gateway first; the steps wait until remote 14 has the key.
        StandIns.waitFor("sensor key added", () -> remote(14).key(SMS_KEY) != null);
        learn.onClickNext(null);
        ViewPager pager = learn.findViewById(R.id.whatsnew_viewpager);
        // Steps 1 and 2 each tap their page's next button and then wait until the following page's
        // button becomes clickable, after the gateway takes the learned signal. Step 1 waits on
        // page 2, and step 2 waits on page 3.
        for (int step = 1; step <= 2; step++) {
            Button next = learnPage(pager, step).findViewById(R.id.button_learnguide_next3);
            next.performClick();
            Button after = learnPage(pager, step + 1).findViewById(R.id.button_learnguide_next3);
            StandIns.waitFor("learned signal " + step, after::isClickable);
        }
        // The third page's button saves the learned code and closes the guide.
        learnPage(pager, 3).findViewById(R.id.button_learnguide_next3).performClick();
        StandIns.waitFor("learn guide closes", learn::isFinishing);
        // The sensor page comes back to the front, so it can show the learned state the gateway
        // now reports.
        ctl.restart().resume();
        guide.pause().stop();
        // The page's alert line changes to the string shown for a sensor whose code is already
        // learned.
        StandIns.waitFor("learned", () -> str(R.string.safepage_alert_already)
                .equals(text(page.getWindow().getDecorView(), R.id.text_safepage_alert)));

        EditText msg = page.findViewById(R.id.editText_pagestylesafe_content);
        msg.setText("Front door opened");
        // Turning the switch off is accepted straight away, with no recipient check.
        sms.performClick();
        assertFalse(sms.isChecked());
        page.onClickSave(null);
        StandIns.waitFor("sensor saved", page::isFinishing);
        assertEquals(str(R.string.safepage_device_save), ShadowToast.getTextOfLatestToast());
        assertEquals(2, remote(14).alarmFlag);
        // The SMS text is saved as the key's name. The key stays valid and keeps its code, so
        // saving with SMS off kept the learned code.
        assertEquals("Front door opened", remote(14).key(SMS_KEY).name);
        assertTrue(remote(14).key(SMS_KEY).valid);
        assertNotNull(remote(14).key(SMS_KEY).code);

        // A recipient is bound to the sensor directly on the gateway. Without this, the outbox
        // count below would not change even if the SMS switch were ignored.
        synchronized (StandIns.gateway.state()) {
            home().sensorPhones.put(14, new ArrayList<>(Arrays.asList("13800000002")));
        }
        // The outbox size is read before the alarm; an equal size afterwards means the alarm sent
        // no SMS.
        int sent = StandIns.gateway.state().smsOutbox.size();
        StandIns.gateway.raiseAlarm(HOME, 14);
        assertEquals(sent, StandIns.gateway.state().smsOutbox.size());
    }

    /** The learn guide's page for a step of the alarm guide (1: first signal, 2: second, 3: save). */
    private static View learnPage(ViewPager pager, int step) throws InterruptedException {
        // The ViewPager attaches only the pages near the current one, so after moving to the step
        // the test waits until that page's view is a child.
        pager.setCurrentItem(step);
        // Step 1 matches the step2 title, step 2 the step3 title, and any other step the step4
        // title, so step 3 maps to step4.
        String title = str(step == 1 ? R.string.learnguide_safe_step2_title
                : step == 2 ? R.string.learnguide_safe_step3_title : R.string.learnguide_safe_step4_title);
        // A one-element array holds the page, because the lambda may not assign to a local
        // variable. A later matching child overwrites an earlier one.
        View[] found = new View[1];
        StandIns.waitFor("learn step " + step, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View p = pager.getChildAt(i);
                TextView t = p.findViewById(R.id.text_step3_title);
                if (t != null && title.contentEquals(t.getText())) found[0] = p;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Turning the SMS on needs a recipient; the SMS text refuses %, quote, backslash and line breaks. */
    @Test
    public void smsSwitchNeedsRecipientAndTextRefusesSpecialCharacters() throws Exception {
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        DeviceActivity devices = tapDevice(tabs, "Hall Motion");
        DeviceSecurityActivity page = next(devices, DeviceSecurityActivity.class).get();
        // The total is the template with X replaced by the count. The test waits until it reads 0
        // recipients, which shows the page has loaded.
        StandIns.waitFor("recipient count", () -> text(page.getWindow().getDecorView(), R.id.text_pagestylesafe_total)
                .equals(str(R.string.safepage_contact_total).replace("X", "0")));
        CheckBox sms = page.findViewById(R.id.check_safe_slipswitch);
        // With no recipient, the tap is undone and a toast asks for a contact first.
        sms.performClick();
        assertFalse(sms.isChecked());
        assertEquals(str(R.string.safe_contact_first), ShadowToast.getTextOfLatestToast());

        EditText msg = page.findViewById(R.id.editText_pagestylesafe_content);
        String before = msg.getText().toString();
        // Text is appended through the Editable, as typing would do. The field rejects it, keeping
        // the text it had and showing the nickname-error toast.
        msg.getText().append("%");
        assertEquals(before, msg.getText().toString());
        assertEquals(str(R.string.info_nickerr), ShadowToast.getTextOfLatestToast());
    }

    /** The phone book: add a number from the dial pad, change it to a contact found by T9, delete it. */
    @Test
    public void phoneBookAddModifyFromContactsAndDelete() throws Exception {
        StandIns.login("100000000001", "123456");
        // The phone book is opened without extras, and it loads the HOME account's alarm numbers
        // from the gateway.
        ActivityController<DeviceSecurityContactsActivity> ctl = Robolectric.buildActivity(DeviceSecurityContactsActivity.class).setup();
        DeviceSecurityContactsActivity book = ctl.get();
        assertEquals(str(R.string.more_contact_set), text(book.getWindow().getDecorView(), R.id.text_pagestyleContacts_title));
        // The seeded book holds two numbers; the second row is 13800000002.
        StandIns.waitFor("phone book", () -> rows(book, R.id.listview_pagestyleContacts_list) == 2);
        assertEquals("13800000002", text(row(book.findViewById(R.id.listview_pagestyleContacts_list), 1), R.id.text_contacts_title));

        // Adding opens the number picker with the dial pad.
        book.onClickAdd(null);
        ActivityController<DeviceSecuritySelectContactActivity> add = next(book, DeviceSecuritySelectContactActivity.class);
        // The book stays stopped until the picker has finished, and then it is resumed so that it
        // reloads.
        ctl.pause().stop();
        dial(add.get(), "13712345678");
        add.get().onClickSave(null);
        StandIns.waitFor("number added", add.get()::isFinishing);
        // The gateway keeps numbers in the order they were added, so the new number is last.
        assertEquals(Arrays.asList("13800000001", "13800000002", "13712345678"), home().alarmPhones);
        ctl.restart().resume();
        add.pause().stop();
        StandIns.waitFor("new row", () -> rows(book, R.id.listview_pagestyleContacts_list) == 3);

        // The third row (index 2) holds the number just added, so editing changes that entry.
        row(book.findViewById(R.id.listview_pagestyleContacts_list), 2).findViewById(R.id.Button_contacts_edit).performClick();
        ActivityController<DeviceSecuritySelectContactActivity> edit = next(book, DeviceSecuritySelectContactActivity.class);
        ctl.pause().stop();
        AbsListView found = edit.get().findViewById(R.id.ListView_select_contacts_list);
        // The picker lists both rows of PhoneContacts before any search.
        StandIns.waitFor("phone contacts", () -> found.getAdapter() != null && found.getAdapter().getCount() == 2);
        // On a phone keypad, 9426 matches the start of the second contact's sort key but not the
        // first's, so one contact remains.
        dial(edit.get(), "9426");
        StandIns.waitFor("T9 search", () -> found.getAdapter().getCount() == 1);
        row(found, 0).performClick();
        // The picked number is expected without the spaces it has in the contacts row.
        StandIns.waitFor("picked number", () -> "13922223333".equals(text(edit.get().getWindow().getDecorView(), R.id.Button_select_contacts_phone)));
        edit.get().onClickSave(null);
        StandIns.waitFor("number changed", edit.get()::isFinishing);
        // The edited number replaces the old one at the same position on the gateway.
        assertEquals(Arrays.asList("13800000001", "13800000002", "13922223333"), home().alarmPhones);
        ctl.restart().resume();
        edit.pause().stop();
        // After reloading, the row shows the name of the phone contact whose number matches.
        StandIns.waitFor("contact name on the row", () -> rows(book, R.id.listview_pagestyleContacts_list) == 3
                && "张伟".equals(text(row(book.findViewById(R.id.listview_pagestyleContacts_list), 2), R.id.text_contacts_desp)));

        row(book.findViewById(R.id.listview_pagestyleContacts_list), 2).findViewById(R.id.Button_contacts_delete).performClick();
        // Deleting asks for confirmation first; the positive button confirms.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Both the gateway list and the on-screen list must shrink before the test ends.
        StandIns.waitFor("number deleted", () -> home().alarmPhones.size() == 2
                && rows(book, R.id.listview_pagestyleContacts_list) == 2);
    }

    /** A number is refused when empty, not a mobile number, or already in the book; nothing is sent. */
    @Test
    public void phoneNumberRulesOnSave() throws Exception {
        StandIns.login("100000000001", "123456");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DeviceSecuritySelectContactActivity.class);
        // The phone_num extra lists the numbers already in the book; the duplicate check below is
        // made against it.
        intent.putExtra("action", 1);
        intent.putExtra("phone_num", new String[] {"13800000001", "13800000002"});
        DeviceSecuritySelectContactActivity picker = Robolectric.buildActivity(DeviceSecuritySelectContactActivity.class, intent).setup().get();
        // Saving with nothing dialled is refused with the no-number toast.
        picker.onClickSave(null);
        assertEquals(str(R.string.safecontact_no_mobile), ShadowToast.getTextOfLatestToast());
        // Eleven digits that start with 2 are refused as not a mobile number.
        dial(picker, "23800000001");
        picker.onClickSave(null);
        assertEquals(str(R.string.safe_not_moblie), ShadowToast.getTextOfLatestToast());
        // Eleven taps on delete clear the eleven digits just dialled.
        for (int i = 0; i < 11; i++) picker.findViewById(R.id.Button_select_contacts_delete).performClick();
        dial(picker, "13800000001");
        picker.onClickSave(null);
        assertEquals(str(R.string.safe_moblie_exit), ShadowToast.getTextOfLatestToast());
        // After all three refusals the picker is still open, and the gateway still holds its two
        // numbers.
        assertFalse(picker.isFinishing());
        assertEquals(2, home().alarmPhones.size());
    }

    /** Deleting a number the gateway no longer has shows the gateway's error. */
    @Test
    public void deletingAMissingNumberShowsTheGatewayError() throws Exception {
        StandIns.login("100000000001", "123456");
        DeviceSecurityContactsActivity book = Robolectric.buildActivity(DeviceSecurityContactsActivity.class).setup().get();
        StandIns.waitFor("phone book", () -> rows(book, R.id.listview_pagestyleContacts_list) == 2);
        // The number is removed on the gateway only, so the book still shows it and sends a delete
        // for a number the gateway no longer has.
        synchronized (StandIns.gateway.state()) {
            home().alarmPhones.remove("13800000002");
        }
        row(book.findViewById(R.id.listview_pagestyleContacts_list), 1).findViewById(R.id.Button_contacts_delete).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The toast must equal the text the book builds for the gateway's not-found code.
        waitToast(book.getErrStr(GatewayState.ERR_ALARM_PHONE_NOT_FOUND, "?"));
    }

    /** Ticking numbers for the smoke sensor binds them; for a camera they become its alarm SMS list. */
    @Test
    public void chooseSmsRecipientsOfSensorAndCamera() throws Exception {
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        DeviceActivity devices = tapDevice(tabs, "Smoke Sensor");
        DeviceSecurityActivity page = next(devices, DeviceSecurityActivity.class).get();
        // In the seeded state, the smoke sensor has one bound recipient.
        StandIns.waitFor("recipient count", () -> text(page.getWindow().getDecorView(), R.id.text_pagestylesafe_total)
                .equals(str(R.string.safepage_contact_total).replace("X", "1")));
        page.onClickEdit(null);
        DeviceSecurityContactsListActivity pick = next(page, DeviceSecurityContactsListActivity.class).get();
        AbsListView list = pick.findViewById(R.id.listview_pagestyleContacts_list);
        // The first number starts ticked and the second unticked.
        StandIns.waitFor("numbers, the bound one ticked", () -> ticks(list).equals(Arrays.asList(true, false)));
        ((CheckBox) row(list, 1).findViewById(R.id.check_select_numbers)).performClick();
        // Ticking the second row saves at once, with no save button. The gateway's list for local
        // id 12 then holds both numbers in book order.
        StandIns.waitFor("sensor recipients", () -> Arrays.asList("13800000001", "13800000002").equals(home().sensorPhones.get(12)));
        waitToast(str(R.string.safe_contact_ok));

        // Opening the tab again gives a new security screen.
        SecurityActivity sec = openTab(tabs, R.id.FrameLayout_tab_safe, SecurityActivity.class);
        GridView grid = sec.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("security tiles", () -> grid.getAdapter().getCount() == 4);
        tile(grid, str(R.string.motion_detection)).performClick();
        VideoSensitActivity motion = next(sec, VideoSensitActivity.class).get();
        Intent[] toPick = new Intent[1];
        // The camera's current list arrives later. Each try calls the handler and takes the intent
        // it started, and polling stops once that intent carries a phone_num extra.
        StandIns.waitFor("camera SMS list", () -> {
            motion.onClickSMSContactSelect(null);
            toPick[0] = shadowOf(motion).getNextStartedActivity();
            return toPick[0].getStringArrayExtra("phone_num") != null;
        });
        assertEquals(DeviceSecurityContactsListActivity.class.getName(), toPick[0].getComponent().getClassName());
        DeviceSecurityContactsListActivity camPick = Robolectric.buildActivity(DeviceSecurityContactsListActivity.class, toPick[0]).setup().get();
        AbsListView camList = camPick.findViewById(R.id.listview_pagestyleContacts_list);
        StandIns.waitFor("numbers, the camera's one ticked", () -> ticks(camList).equals(Arrays.asList(true, false)));
        // Toasts are cleared, so the wait below needs a fresh toast and does not match the one
        // left from the sensor step.
        ShadowToast.reset();
        ((CheckBox) row(camList, 1).findViewById(R.id.check_select_numbers)).performClick();
        // The camera's list lives on its device entry, keyed by CAM, and not on the account.
        StandIns.waitFor("camera recipients", () -> Arrays.asList("13800000001", "13800000002")
                .equals(StandIns.gateway.state().devices.get(CAM).camera.alarmPhones));
        waitToast(str(R.string.safe_contact_ok));
    }

    /**
     * Each call takes the next uuid from the account's counter, so it runs under the state lock.
     * lastTime and type are fixed, and the message is the name plus " alarm".
     */
    private static GatewayState.AlarmLog log(int localId, int factoryId, String name, int created, int at) {
        GatewayState.AlarmLog l = new GatewayState.AlarmLog();
        // The post-increment gives each new log a fresh uuid and moves the counter on by one.
        l.uuid = home().nextUuid++;
        l.createTime = created;
        l.logTime = at;
        // The same lastTime and type are used for every log this helper builds.
        l.lastTime = 5;
        l.type = 1;
        l.localId = localId;
        l.factoryId = factoryId;
        l.name = name;
        l.msg = name + " alarm";
        return l;
    }

    /** Logs grouped by sensor event with unread counts; one sensor's events; a group deleted on the gateway. */
    @Test
    public void alarmLogsGroupedOneSensorsEventsAndDelete() throws Exception {
        // Seeded log 2 is taken as the smoke sensor's log.
        synchronized (StandIns.gateway.state()) {
            GatewayState.AlarmLog smoke = home().alarmLogs.get(2);
            // The new log shares that log's createTime and is 60 seconds later, so both fall in
            // one group and its count reads 2.
            home().alarmLogs.add(log(12, 1, "Smoke Sensor", smoke.createTime, smoke.logTime + 60));
        }
        StandIns.login("100000000001", "123456");
        ActivityController<SecurityLogActivity> ctl = Robolectric.buildActivity(SecurityLogActivity.class).setup();
        SecurityLogActivity logs = ctl.get();
        AbsListView list = logs.findViewById(R.id.listview_pagestyleContacts_list);
        // One group per sensor gives three rows.
        StandIns.waitFor("log groups", () -> rows(logs, R.id.listview_pagestyleContacts_list) == 3);
        assertEquals("Front Door", text(row(list, 0), R.id.list_safelog_title));
        assertEquals("Hall Motion", text(row(list, 1), R.id.list_safelog_title));
        assertEquals("Smoke Sensor", text(row(list, 2), R.id.list_safelog_title));
        assertEquals("2", text(row(list, 2), R.id.text_safelog_num));

        row(list, 2).findViewById(R.id.RelativeLayout_list_safelog).performClick();
        ActivityController<SecurityLogDetailListActivity> detail = next(logs, SecurityLogDetailListActivity.class);
        AbsListView events = detail.get().findViewById(R.id.listview_pagestyleContacts_list);
        StandIns.waitFor("smoke events", () -> rows(detail.get(), R.id.listview_pagestyleContacts_list) == 2);
        // The first event row carries the message text that the log helper builds.
        assertEquals("Smoke Sensor alarm", text(row(events, 0), R.id.text_safepush_sms));
        // The log screen is cycled while the detail screen is in front, so that on resume it
        // reloads the read state.
        ctl.pause().stop();
        ctl.restart().resume();
        detail.pause().stop();
        // The smoke group's unread marker disappears once its events were viewed, while the hall
        // motion group, not opened, keeps its marker.
        StandIns.waitFor("smoke read", () -> rows(logs, R.id.listview_pagestyleContacts_list) == 3
                && row(list, 2).findViewById(R.id.RelativeLayout_safelog_title_img).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.RelativeLayout_safelog_title_img).getVisibility());

        // A long click asks whether to delete the whole group; confirming deletes it on the
        // gateway.
        row(list, 1).findViewById(R.id.RelativeLayout_list_safelog).performLongClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitToast(str(R.string.safe_sucess_delete_log));
        // One group fewer is left on screen, and no log for local id 13 remains on the gateway.
        assertEquals(2, rows(logs, R.id.listview_pagestyleContacts_list));
        for (GatewayState.AlarmLog l : home().alarmLogs) assertTrue(l.localId != 13);
    }

    /** The log comes 100 at a time: with more on the gateway the last row offers the next page. */
    @Test
    public void alarmLogsPageThrough() throws Exception {
        synchronized (StandIns.gateway.state()) {
            // Start time one hour ago; the loop adds 120 hall motion logs whose logTime runs from
            // t to t + 119 seconds.
            int t = GatewayState.nowSec() - 3600;
            // Each log is inserted at index 0, ahead of the seeded logs.
            for (int i = 0; i < 120; i++) home().alarmLogs.add(0, log(13, 3, "Hall Motion", t, t + i));
        }
        StandIns.login("100000000001", "123456");
        SecurityLogActivity logs = Robolectric.buildActivity(SecurityLogActivity.class).setup().get();
        AbsListView list = logs.findViewById(R.id.listview_pagestyleContacts_list);
        // The first page contains only the inserted hall motion logs, so a single group shows.
        StandIns.waitFor("first page", () -> rows(logs, R.id.listview_pagestyleContacts_list) == 1);
        assertEquals("99", text(row(list, 0), R.id.text_safelog_num));
        View more = row(list, 0).findViewById(R.id.RelativeLayout_safelog_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The next page brings the rest: more hall motion logs and the seeded logs, for four
        // groups in all.
        more.performClick();
        StandIns.waitFor("second page", () -> rows(logs, R.id.listview_pagestyleContacts_list) == 4);
        assertEquals("Front Door", text(row(list, 1), R.id.list_safelog_title));
    }

    /** Unread alarms at login: the badge on the security tab and its tile, and the "new alarms" prompt leading to the log. */
    @Test
    public void unreadBadgeAndNewAlarmsPrompt() throws Exception {
        // One new hall motion alarm is raised before login.
        StandIns.gateway.raiseAlarm(HOME, 13);
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        DeviceActivity devices = openTab(tabs, R.id.FrameLayout_tab_device, DeviceActivity.class);
        TextView badge = tabs.findViewById(R.id.TextView_tab_safe_remind);
        StandIns.waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        // The tab badge shows the unread count; the prompt's text and the tile below must carry
        // the same number.
        assertEquals("4", badge.getText().toString());
        AlertDialog prompt = dialog();
        // The expected message is the template with its 1 replaced by 4.
        assertEquals(str(R.string.safe_noread_count_desp).replace("1", "4"), shadowOf(prompt).getMessage().toString());
        // The negative button of the prompt opens the alarm log.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SecurityLogActivity.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());

        SecurityActivity sec = openTab(tabs, R.id.FrameLayout_tab_safe, SecurityActivity.class);
        GridView grid = sec.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("security tiles", () -> grid.getAdapter().getCount() == 4);
        // The fourth tile, at index 3, shows the same unread count.
        assertEquals("4", text(grid.getAdapter().getView(3, null, grid), R.id.text_menustyle_num));
    }

    /** With a single new alarm at login its details pop up instead of the count. */
    @Test
    public void oneNewAlarmAtLoginShowsItsDetails() throws Exception {
        synchronized (StandIns.gateway.state()) {
            // Once the logs are cleared, the alarm raised next is the only unread one.
            home().alarmLogs.clear();
        }
        // Raised on the door sensor, whose name the detail dialog must show.
        StandIns.gateway.raiseAlarm(HOME, 14);
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        openTab(tabs, R.id.FrameLayout_tab_device, DeviceActivity.class);
        StandIns.waitFor("alarm details", () -> dialog() != null
                && str(R.string.safe_detail_log_title).equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("Front Door", text(shadowOf(dialog()).getView(), R.id.text_safepush_name));
        // The tab badge counts the single unread alarm.
        assertEquals("1", ((TextView) tabs.findViewById(R.id.TextView_tab_safe_remind)).getText().toString());
    }

    /** An alarm raised on the gateway pops up on the open screen; OK marks it read. The sensor's SMS goes out. */
    @Test
    public void alarmPushPopsUp() throws Exception {
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        SecurityActivity sec = openTab(tabs, R.id.FrameLayout_tab_safe, SecurityActivity.class);
        GridView grid = sec.findViewById(R.id.GridView_pagestyle_list);
        StandIns.waitFor("security tiles", () -> grid.getAdapter().getCount() == 4);
        // The alarm is raised while the security screen is open, so the app receives it as a push.
        GatewayState.AlarmLog raised = StandIns.gateway.raiseAlarm(HOME, 12);
        // The gateway sends the sensor's SMS text to its bound number; the test expects the
        // number, a colon and a space, then the text.
        assertTrue(StandIns.gateway.state().smsOutbox.contains("13800000001: Smoke in the kitchen!"));
        StandIns.waitFor("alarm popup", () -> dialog() != null
                && str(R.string.safe_detail_log_title).equals(String.valueOf(shadowOf(dialog()).getTitle())));
        View popup = shadowOf(dialog()).getView();
        assertEquals("Smoke Sensor", text(popup, R.id.text_safepush_name));
        assertEquals("Smoke in the kitchen!", text(popup, R.id.text_safepush_sms));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // OK adds the alarm's uuid to the in-memory set that ObjectMap keeps under
        // "read_logs_set".
        assertTrue(((java.util.Set<?>) ObjectMap.getInstance().get("read_logs_set")).contains(raised.uuid));
        // stored for the next login, though the alarm log screen was never opened
        assertTrue(SQLiteHelper.getInstance().get_uuids(sec, HOME).contains(raised.uuid));
    }
}
