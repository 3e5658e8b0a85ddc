/*
 * Robolectric tests log in to the StandIns gateway as the HOME account, open the More tab, and
 * drive its tiles, its options menu and the connectivity and screen-off broadcasts every screen
 * hears. They check toasts, finishing screens, ObjectMap entries, the login preferences and the
 * gateway's own copy of the account. The gateway state lives for the whole class, so a test that
 * changes the nickname or password puts the old value back in a finally block. It reads and writes
 * that state only while synchronized on it. After each test the static exit and stop flags on
 * MyActivity are cleared, so an exit or screen-off does not carry into the next test.
 */
package com.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smarthome.net.TcpSendQueue;
import com.smarthome.proto.ActivityManagement;
import com.smarthome.stub.GatewaySession;
import com.smarthome.stub.GatewayState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.security.Permission;

/** The More tab (nickname, password, log out) and what every screen shares: exit from the menu, network change, screen off. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Serial of the gateway account the tests log in with; its name is also the login name, passed
     * as a string.
     */
    private static final long HOME = 100000000001L;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @After
    public void clearExitFlags() {
        MyActivity.myExit = false;
        MyActivity.myStop = false;
    }

    private String str(int id) {
        return context.getString(id);
    }

    /** Logs in and opens the More tab, once it has fetched the nickname. */
    private MoreActivity more() throws InterruptedException {
        MyTabHost tabs = StandIns.login(String.valueOf(HOME), "123456");
        tabs.findViewById(R.id.FrameLayout_tab_more).performClick();
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        Intent content = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, content).setup().get();
        StandIns.waitFor("the nickname", () -> "home".equals(ReflectionHelpers.getField(more, "nickname")));
        return more;
    }

    /** Taps the More tile with this title and returns the dialog it opens. */
    private static AlertDialog tile(MoreActivity more, String title) {
        GridView grid = more.findViewById(R.id.GridView_pagestyle_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) v.findViewById(R.id.textView_menustyle_img)).getText().toString())) {
                v.findViewById(R.id.RelativeLayout_menustyle_img).performClick();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /**
     * Confirms the dialog, then idles the main looper so the toast or request it posts has run
     * before the caller checks.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GatewayState.Account home() {
        return StandIns.gateway.state().account(HOME);
    }

    /**
     * Returns the first open, authenticated session of HOME, or null once the gateway has closed
     * them all.
     */
    private static GatewaySession session() {
        for (GatewaySession s : StandIns.gateway.sessions()) {
            if (!s.isClosed() && s.account() != null && s.account().sn == HOME) {
                return s;
            }
        }
        return null;
    }

    /** Change the nickname: the gateway takes it (keeping the e-mail) and the new nickname logs in; a 12-digit one is refused. */
    @Test
    public void changeNicknameKeepingTheEmail() throws Exception {
        MoreActivity more = more();
        AlertDialog dialog = tile(more, str(R.string.user_modify_name));
        EditText nick = dialog.findViewById(R.id.edt_device_nickname);
        assertEquals("home", nick.getText().toString());
        // Twelve digits are refused with a toast.
        nick.setText("123456789012");
        ok(dialog);
        assertEquals(str(R.string.info_illegal_nick), ShadowToast.getTextOfLatestToast());

        dialog = tile(more, str(R.string.user_modify_name));
        ((EditText) dialog.findViewById(R.id.edt_device_nickname)).setText("myhouse");
        ok(dialog);
        // The gateway answers on another thread, so the test polls for the success toast rather
        // than reading it straight after the click.
        StandIns.waitFor("the answer", () -> str(R.string.info_chgnickok).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (StandIns.gateway.state()) {
            assertEquals("myhouse", home().nickname);
            assertEquals("owner@home.example", home().email);
        }
        try {
            // Logging in with the new nickname shows the gateway now accepts it as a login name.
            // The finally block sets "home" back for the other tests.
            StandIns.login("myhouse", "123456");
        } finally {
            synchronized (StandIns.gateway.state()) {
                home().nickname = "home";
            }
        }
    }

    /**
     * The gateway keeps an MD5 of the password's UTF-8 bytes, so the checks compare against this
     * digest.
     */
    private static byte[] md5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
    }

    /** Types key by key: the password fields take one character at a time (a pasted string is refused). */
    private static void typeKeys(EditText field, String keys) {
        // Appends one character at a time, then asserts the field holds all of them, which shows
        // no key was refused.
        for (char c : keys.toCharArray()) {
            field.append(String.valueOf(c));
        }
        assertEquals(keys, field.getText().toString());
    }

    /** Change the password: a wrong old password or an unconfirmed new one is refused; otherwise the gateway takes the new one. */
    @Test
    public void changePassword() throws Exception {
        MoreActivity more = more();
        AlertDialog dialog = tile(more, str(R.string.user_modify_pwd));
        typeKeys(dialog.findViewById(R.id.text_old_passwd), "111111");
        typeKeys(dialog.findViewById(R.id.text_new_passwd), "654321");
        typeKeys(dialog.findViewById(R.id.text_confirm_new_passwd), "654321");
        ok(dialog);
        // A wrong old password is refused with its toast.
        assertEquals(str(R.string.info_oldpwderr), ShadowToast.getTextOfLatestToast());

        dialog = tile(more, str(R.string.user_modify_pwd));
        typeKeys(dialog.findViewById(R.id.text_old_passwd), "123456");
        typeKeys(dialog.findViewById(R.id.text_new_passwd), "654321");
        typeKeys(dialog.findViewById(R.id.text_confirm_new_passwd), "654312");
        ok(dialog);
        // New and confirmation differ in their last two digits, which gives the confirmation
        // error. The gateway still holds the old digest.
        assertEquals(str(R.string.info_confirmerr), ShadowToast.getTextOfLatestToast());
        synchronized (StandIns.gateway.state()) {
            assertArrayEquals(md5("123456"), home().pwdMd5);
        }

        dialog = tile(more, str(R.string.user_modify_pwd));
        typeKeys(dialog.findViewById(R.id.text_old_passwd), "123456");
        typeKeys(dialog.findViewById(R.id.text_new_passwd), "654321");
        typeKeys(dialog.findViewById(R.id.text_confirm_new_passwd), "654321");
        ok(dialog);
        try {
            StandIns.waitFor("the answer", () -> str(R.string.info_chgok).equals(ShadowToast.getTextOfLatestToast()));
            synchronized (StandIns.gateway.state()) {
                assertArrayEquals(md5("654321"), home().pwdMd5);
            }
            // The app's ObjectMap copy of the password follows the change. The finally block puts
            // the gateway's old digest back either way.
            assertEquals("654321", ObjectMap.getInstance().getString("pwd"));
        } finally {
            synchronized (StandIns.gateway.state()) {
                home().pwdMd5 = md5("123456");
            }
        }
    }

    /** Log out: the screen closes and the login screen no longer logs in by itself. */
    @Test
    public void deactivateLogsOut() throws Exception {
        LoginActivity login = StandIns.openLogin();
        ((EditText) login.findViewById(R.id.editText_login_nameEdit)).setText(String.valueOf(HOME));
        ((EditText) login.findViewById(R.id.editText_login_pwdEdit)).setText("123456");
        // Auto-login is ticked and the login succeeds, so the saved account would normally log in
        // by itself on the next start.
        login.findViewById(R.id.checkBox_login_autoLogin).performClick();
        login.findViewById(R.id.button_login_login).performClick();
        StandIns.waitFor("MyTabHost", () -> shadowOf(login).getNextStartedActivity() != null);
        // MoreActivity is built with no intent, which is enough for its deactivate tile.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();

        // Deactivating opens no dialog, so the returned value is not used; the screen finishes and
        // ObjectMap holds the string "true" under "deactivate".
        tile(more, str(R.string.user_modify_deactivate));
        assertTrue(more.isFinishing());
        assertEquals("true", ObjectMap.getInstance().get("deactivate"));

        // Login tasks are collected instead of run: the next login screen still shows the ticked
        // box and the stored password, yet queues no login.
        java.util.List<Runnable> loginTasks = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loginTasks::add);
        LoginActivity again = StandIns.openLogin();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.checkBox_login_autoLogin)).isChecked());
        assertEquals("123456", ((EditText) again.findViewById(R.id.editText_login_pwdEdit)).getText().toString());
        assertTrue("no login starts", loginTasks.isEmpty());
    }

    /** Exit from the options menu: after the confirmation every screen closes and the process is asked to end. */
    @Test
    public void exitFromTheOptionsMenu() throws Exception {
        MoreActivity more = more();
        // RoboMenu gives a real Menu for onCreateOptionsMenu to fill; the screen adds exactly one
        // item, Exit.
        Menu menu = new RoboMenu(more);
        more.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(str(R.string.exit), menu.getItem(0).getTitle().toString());
        more.onOptionsItemSelected(menu.getItem(0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.info_app_exit), shadowOf(confirm).getTitle().toString());

        // Starts at -1 so an exit that never happens fails the check.
        int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        // The manager allows every permission so the test keeps running, but it records the status
        // passed to System.exit and throws instead. That exception leaves through ok and is
        // caught, and the previous manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ok(confirm);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("System.exit(0)", 0, exit[0]);
        assertTrue(MyActivity.myExit);
        assertTrue(more.isFinishing());
        // ActivityManagement keeps live screens in a private map keyed by class name, which is how
        // the open LoginActivity is reached to check that it is finishing too.
        Object login = ((java.util.Map<?, ?>) ReflectionHelpers.getField(ActivityManagement.getInstance(), "ActivityMap"))
                .get(LoginActivity.class.getName());
        assertTrue(((LoginActivity) login).isFinishing());
    }

    /**
     * Makes a connected NetworkInfo of the given type, then sets its private type name, which is
     * the value saved as "net_type".
     */
    private static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Every screen hears network changes (Wi-Fi, mobile, none: a notice each) and screen-off (the session ends, screens close). */
    @Test
    public void networkChangeAndScreenOff() throws Exception {
        MoreActivity more = more();
        SharedPreferences prefs = context.getSharedPreferences(MyActivity.PREF_LOGIN, Context.MODE_PRIVATE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each change is broadcast and the main looper idled so the receiver's toast and
        // preference write have run. Wi-Fi and mobile save their type names, and no network saves
        // "".
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.net_listener_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals("WIFI", prefs.getString("net_type", ""));

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.net_listener_3g), ShadowToast.getTextOfLatestToast());
        assertEquals("MOBILE", prefs.getString("net_type", ""));

        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.net_listener_no), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("net_type", null));
        // A network change only notifies; the screen stays open.
        assertFalse("a network change keeps the session", more.isFinishing());

        assertTrue(session() != null);
        // Screen-off sets MyActivity.myStop and finishes the screen. The gateway then drops the
        // session on its own thread, so the test polls for that.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyActivity.myStop);
        assertTrue(more.isFinishing());
        StandIns.waitFor("the gateway session to end", () -> session() == null);
    }
}
