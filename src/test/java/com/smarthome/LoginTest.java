/*
 * Robolectric tests drive LoginActivity and LoginHelpActivity through their views. They check the
 * results in the gateway sessions held by StandIns, the accounts SQLiteHelper saves, the login
 * shared preferences, toasts, dialogs and started activities. StandIns is started once for the
 * whole class and stopped after it, so gateway sessions opened by one test are still listed in the
 * next. Work that finishes on other threads is polled with StandIns.waitFor, while work posted to
 * the main looper is flushed with idle(). After each test the default locale is set back to
 * English and protocol debugging is switched off.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.TcpSendQueue;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.LogCatListener;
import com.smarthome.sqllite.SQLiteHelper;
import com.smarthome.stub.GatewaySession;
import com.smarthome.utils.MyCrypt;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The login screen: logging in, its checks and error, saved accounts, language, hidden codes, help. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Robolectric application, used for string resources, the login preferences and the
     * SQLiteHelper lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /**
     * The language test leaves the default locale on Chinese and the debug-code test turns
     * DsProtocol.DEBUG on; both are static, so without this reset they would change the screens of
     * the tests that follow.
     */
    @After
    public void englishAgain() {
        Locale.setDefault(Locale.ENGLISH);
        DsProtocol.DEBUG = false;
    }

    /**
     * Idling between the two fields lets anything the name field posted to the main looper run
     * before the password is set.
     */
    private static void type(LoginActivity login, String user, String pwd) {
        ((EditText) login.findViewById(R.id.editText_login_nameEdit)).setText(user);
        // Flushes the main looper so that posted work from the name field lands first.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.editText_login_pwdEdit)).setText(pwd);
    }

    /**
     * Reads a TextView's current text as a String; the three overloads differ only in where the
     * view is looked up.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity hands each started intent out once, so the polling lambda stores the
     * one it finds in a one-element array; a lambda can only capture effectively final locals, and
     * the array is how the intent gets back out.
     */
    private static Intent waitStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        StandIns.waitFor("a started screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Polls until the newest AlertDialog carries exactly this title, so a login answer that
     * arrives on another thread has time to open its dialog.
     */
    private static AlertDialog waitDialog(String title) throws InterruptedException {
        StandIns.waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the last open session in the gateway's list whose authenticated account has this
     * serial, or null; a session with no account has not logged in yet, and sessions from earlier
     * tests in the class are still in the list.
     */
    private static GatewaySession sessionOf(long sn) {
        GatewaySession found = null;
        for (GatewaySession s : StandIns.gateway.sessions()) {
            if (!s.isClosed() && s.account() != null && s.account().sn == sn) found = s;
        }
        return found;
    }

    /** A connection stopped between a frame's head and its body: the next login's connection starts at a frame boundary. */
    @Test
    public void logsInAgainAfterAConnectionCutMidFrame() throws Exception {
        // The first login leaves the singleton queue in use; the fields below then put it into the
        // state of a read cut off after 12 bytes, with a 200-byte body still expected.
        StandIns.login("100000000001", "123456");
        TcpSendQueue queue = TcpSendQueue.getInstance();
        ReflectionHelpers.setField(queue, "read_size", 12);
        ReflectionHelpers.setField(queue, "param_size", 200);
        ReflectionHelpers.setField(queue, "needed_size", 200);
        // This second login reaches the tab screen only if the new connection does not read its
        // first bytes as the rest of that unfinished body.
        StandIns.login("100000000001", "123456");
    }

    /** Log in with a gateway account: the stand-in authenticates the session, the account is saved, MyTabHost opens. */
    @Test
    public void gatewayAccountLogsInToTabs() throws Exception {
        LoginActivity login = StandIns.openLogin();
        type(login, "100000000001", "123456");
        // The name field shows the twelve digits in groups of four, yet the saved user below has
        // no spaces, so the grouping is removed before saving.
        assertEquals("1000 0000 0001", text(login, R.id.editText_login_nameEdit));
        login.findViewById(R.id.button_login_login).performClick();

        Intent next = waitStarted(login);
        assertEquals(MyTabHost.class.getName(), next.getComponent().getClassName());
        assertNotNull("the stand-in holds an authenticated session", sessionOf(100000000001L));
        DsProtocol.User saved = SQLiteHelper.getInstance().get_curuser(context);
        assertEquals("100000000001", saved.username);
        assertEquals("100000000001", saved.sn);
        // ObjectMap holds the device type and subtype that this login recorded.
        assertEquals(5, ObjectMap.getInstance().get("devtype"));
        assertEquals(6, ObjectMap.getInstance().get("devsubtype"));
        // Building MyTabHost from the started intent checks that the tab screen can be set up from
        // what the login passed it.
        Robolectric.buildActivity(MyTabHost.class, next).setup();
    }

    /** A wrong password: the stand-in refuses UserAuthK and the screen shows that error; nothing opens. */
    @Test
    public void wrongPasswordShowsItsError() throws Exception {
        LoginActivity login = StandIns.openLogin();
        type(login, "100000000001", "654321");
        login.findViewById(R.id.button_login_login).performClick();

        AlertDialog error = waitDialog(context.getString(R.string.err_password_invalid));
        assertTrue(error.isShowing());
        // Nothing opens and no current user is saved, so a refused login leaves no account behind.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SQLiteHelper.getInstance().get_curuser(context));
    }

    /** MyCrypt's RSA helpers: what the public key encrypts, the private key decrypts. */
    @Test
    public void rsaHelpersDecryptWhatTheyEncrypt() throws Exception {
        // Makes a fresh 1024-bit pair. The public key goes in as its encoded bytes; the private
        // side goes in as the modulus from BigInteger.toByteArray, which can carry a leading zero
        // byte, plus the private exponent as a decimal string.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
        byte[] sealed = MyCrypt.rsa_ecb_encrypt(pair.getPublic().getEncoded(), "123456".getBytes());
        assertEquals("123456", new String(MyCrypt.rsa_ecb_decrypt(key.getModulus().toByteArray(),
                key.getPrivateExponent().toString(), sealed)));
    }

    /** Remember password and auto-login: the next start logs in by itself with the saved account. */
    @Test
    public void rememberedAccountLogsInAutomatically() throws Exception {
        LoginActivity login = StandIns.openLogin();
        type(login, "100000000001", "123456");
        CheckBox remember = login.findViewById(R.id.checkBox_login_rememberPwd);
        CheckBox auto = login.findViewById(R.id.checkBox_login_autoLogin);
        // Clicking auto-login also ticks remember-password, because an automatic login needs a
        // stored password.
        auto.performClick();
        assertTrue("auto-login checks remember-password", remember.isChecked());
        login.findViewById(R.id.button_login_login).performClick();
        waitStarted(login);
        DsProtocol.User saved = SQLiteHelper.getInstance().get_curuser(context);
        assertTrue(saved.remembpwd && saved.autologin);
        // The stored password is encrypted and comes back through decrypt_passwd with the
        // account's serial, so the saved value is not the plain text.
        assertEquals("123456", MyCrypt.decrypt_passwd(100000000001L, saved.password));

        // On a phone the dispatch round trip outlasts onCreate -> onStart, and LoginActivity.onStart
        // stops the TCP thread; so the login task that onCreate queues runs once the screen is up.
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks are collected instead of run. Setting the executor back to null right after
        // opening keeps later tasks running normally.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        LoginActivity again = StandIns.openLogin();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals("1000 0000 0001", text(again, R.id.editText_login_nameEdit));
        assertEquals("123456", text(again, R.id.editText_login_pwdEdit));
        assertEquals("onCreate started the login by itself", 1, queued.size());
        // Running the collected task on its own thread plays out the background login after the
        // screen is already up.
        new Thread(queued.get(0)).start();
        assertEquals(MyTabHost.class.getName(), waitStarted(again).getComponent().getClassName());

        // The first screen's checkboxes are still live, and unticking remember-password there also
        // unticks auto-login.
        remember.performClick();
        assertFalse("unchecking remember-password clears auto-login", auto.isChecked());
    }

    /** The saved-accounts drop-down: picking one fills the form, deleting one removes it. */
    @Test
    public void savedAccountsArePickedAndDeleted() throws Exception {
        // Two accounts are saved with remember-password on, the second one last, which makes it
        // the current account shown on the next start.
        LoginActivity first = StandIns.openLogin();
        type(first, "100000000001", "123456");
        first.findViewById(R.id.checkBox_login_rememberPwd).performClick();
        first.findViewById(R.id.button_login_login).performClick();
        waitStarted(first);
        LoginActivity second = StandIns.openLogin();
        type(second, "200000000001", "abcdef");
        second.findViewById(R.id.checkBox_login_rememberPwd).performClick();
        second.findViewById(R.id.button_login_login).performClick();
        waitStarted(second);

        LoginActivity login = StandIns.openLogin();
        assertEquals("2000 0000 0001", text(login, R.id.editText_login_nameEdit));
        login.findViewById(R.id.imageButton_login_dropDown).performClick();
        // The drop-down opens a popup window whose content is the ListView of saved accounts.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // a row is [name, delete]; the adapter renumbers both views' ids by position
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) row(list, i).getChildAt(0)).getText().toString());
        }
        assertEquals("the current account is on top", java.util.Arrays.asList("200000000001", "100000000001"), names);
        // Index 1 of the laid-out list is the first account, because the current one sits on top.
        int a = 1;

        View pick = row(list, a).getChildAt(0);
        // The name view is driven by a raw down and up at the same point, 10 ms apart. Idling
        // afterwards lets any posted work from the touch fill the form before the checks.
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000 0000 0001", text(login, R.id.editText_login_nameEdit));
        assertEquals("123456", text(login, R.id.editText_login_pwdEdit));
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox_login_rememberPwd)).isChecked());

        // Row 1 - a, here row 0, is the current account, and child 1 of a row is its delete view.
        // Deleting it leaves one saved user, and the open list shrinks with it.
        row(list, 1 - a).getChildAt(1).performClick();
        List<DsProtocol.User> left = SQLiteHelper.getInstance().get_alluser(context);
        assertEquals(1, left.size());
        assertEquals("100000000001", left.get(0).username);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Row i of the list as laid out (measuring first, as the drop-down does, lets the adapter put the current account on top). */
    private static android.view.ViewGroup row(ListView list, int i) {
        if (list.getChildCount() != list.getAdapter().getCount() || list.isLayoutRequested()) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 480, list.getMeasuredHeight());
        }
        return (android.view.ViewGroup) list.getChildAt(i);
    }

    /** The language radio buttons and the language button switch the screen between Chinese and English and remember the choice. */
    @Test
    public void languageSwitchesBetweenChineseAndEnglish() throws Exception {
        LoginActivity login = StandIns.openLogin();
        SharedPreferences prefs = context.getSharedPreferences(MyActivity.PREF_LOGIN, Context.MODE_PRIVATE);

        // Each radio button both saves its language code under "language" and relabels the screen
        // at once, as the login button's text shows.
        login.findViewById(R.id.radioButton_login_language_zh).performClick();
        assertEquals("zh", prefs.getString("language", ""));
        assertEquals("登录", ((Button) login.findViewById(R.id.button_login_login)).getText().toString());

        login.findViewById(R.id.radioButton_login_language_en).performClick();
        assertEquals("en", prefs.getString("language", ""));
        assertEquals("Login", ((Button) login.findViewById(R.id.button_login_login)).getText().toString());

        // The language button is found by its label in the current language. After it switches to
        // Chinese, the same button is found again by its Chinese label to switch back.
        withText(login.getWindow().getDecorView(), context.getString(R.string.language)).performClick();
        assertEquals("zh", prefs.getString("language", ""));
        assertEquals("登录", ((Button) login.findViewById(R.id.button_login_login)).getText().toString());
        withText(login.getWindow().getDecorView(), "语言").performClick();
        assertEquals("en", prefs.getString("language", ""));

        // the next screen follows the saved choice
        prefs.edit().putString("language", "zh").commit();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("登录", ((Button) next.findViewById(R.id.button_login_login)).getText().toString());
        assertTrue(((android.widget.RadioButton) next.findViewById(R.id.radioButton_login_language_zh)).isChecked());
    }

    /** *#244367#* with no password opens the dispatch-server dialog; only an IP address is taken, and the login uses it. */
    @Test
    public void hiddenCodeChangesDispatchServerAddress() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(MyActivity.PREF_LOGIN, Context.MODE_PRIVATE);
        LoginActivity login = StandIns.openLogin();
        // The code is typed as the name with an empty password, which is what makes the login
        // button open the dialog instead of logging in.
        type(login, "*#244367#*", "");
        login.findViewById(R.id.button_login_login).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = dialog.findViewById(R.id.edt_chgdns);
        assertEquals(context.getString(R.string.info_change_dns), text(dialog, R.id.text_chgdns));
        // The dialog starts out filled with the built-in dispatch server address.
        assertEquals(context.getString(R.string.server_dns), address.getText().toString());

        // A host name instead of an IP address is not saved: "dns" stays empty.
        address.setText("gateway.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", prefs.getString("dns", ""));

        login.findViewById(R.id.button_login_login).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_chgdns)).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation toast posted by the dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", prefs.getString("dns", ""));
        assertEquals(context.getString(R.string.info_chgdns_sucess) + "127.0.0.1", ShadowToast.getTextOfLatestToast());

        // With the saved address in place, a normal login reaches the tab screen through it.
        type(login, "200000000001", "abcdef");
        login.findViewById(R.id.button_login_login).performClick();
        assertEquals(MyTabHost.class.getName(), waitStarted(login).getComponent().getClassName());
    }

    /**
     * Builds a two-pointer event at height y, with pointer ids 0 and 1 and fingers at x = 40 +
     * 100·i, so at 40 and 140. Down time and event time are the same moment; meta state, buttons,
     * device, edge flags, source and flags are zero, and both precisions are 1.
     */
    private static MotionEvent twoFingers(int action, float y) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i].x = 40 + 100 * i;
            pc[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A two-finger swipe down by 200 dp over the login screen. */
    private static void swipeDown(LoginActivity login) {
        // Idling first makes sure the screen is set up before touches reach it. The first finger
        // goes down at (40, 4), the second joins at y 4, and the first lifts with both at y 260, a
        // move of 256 pixels.
        shadowOf(Looper.getMainLooper()).idle();
        View root = login.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 4, 0));
        root.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_2_DOWN, 4));
        root.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_1_UP, 260));
    }

    /** *#564228#* turns debugging on; then a two-finger swipe opens the log-capture dialog that starts and stops LogCatListener. */
    @Test
    public void debugCodeOpensLogCapture() throws Exception {
        // The log capture writes to external storage, so the storage is reported as mounted before
        // the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = StandIns.openLogin();
        swipeDown(login);
        // Without debugging, the swipe opens no dialog at all.
        assertNull("no dialog before the code", ShadowAlertDialog.getLatestAlertDialog());

        type(login, "*#564228#*", "");
        login.findViewById(R.id.button_login_login).performClick();
        assertTrue(DsProtocol.DEBUG);
        assertNull("the code does not log in", shadowOf(login).getNextStartedActivity());

        // The listener is fetched once, and this same object is polled below for its stop state
        // and file name.
        LogCatListener logcat = LogCatListener.getInstance(context);
        swipeDown(login);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.logcat_not_open), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Capture starts off the main thread, so the test polls until the listener reports it is
        // running and has chosen a file.
        StandIns.waitFor("log capture running", () -> !logcat.getStop() && logcat.getFileName() != null);
        // The file name is relative, inside ihome/Debug, and ends in .txt.
        assertTrue(logcat.getFileName(), logcat.getFileName().matches("ihome/Debug/.*\\.txt"));

        swipeDown(login);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.logcat_is_open), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After stopping, the looper is idled so the toast naming the saved file shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logcat.getStop());
        assertEquals(context.getString(R.string.logcat_save_desp) + logcat.getFileName(), ShadowToast.getTextOfLatestToast());

        // and it starts again
        swipeDown(login);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.logcat_not_open), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor("log capture running again", () -> !logcat.getStop());
    }

    /** The help button opens the help page, which shows the help text and goes back. */
    @Test
    public void helpPageOpensAndGoesBack() throws Exception {
        LoginActivity login = StandIns.openLogin();
        login.findViewById(R.id.imageButton_login_help).performClick();
        // The help button starts its screen at once, so the intent is read without waiting.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginHelpActivity.class.getName(), next.getComponent().getClassName());

        LoginHelpActivity help = Robolectric.buildActivity(LoginHelpActivity.class, next).setup().get();
        assertEquals(context.getString(R.string.login_help_title), text(help, R.id.text_login_help_title));
        // The back control is found by its label, and clicking it finishes the help screen.
        withText(help.getWindow().getDecorView(), context.getString(R.string.back)).performClick();
        assertTrue(help.isFinishing());
    }

    /** The login checks made before any network: an empty password, a name over 16 UTF-8 bytes, an empty name. */
    @Test
    public void loginChecksNeedNoNetwork() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(MyActivity.PREF_LOGIN, Context.MODE_PRIVATE);
        LoginActivity login = StandIns.openLogin();
        // The gateway's session count is taken before any click, so the final check proves none of
        // these attempts opened a connection.
        int sessions = StandIns.gateway.sessions().size();
        EditText name = login.findViewById(R.id.editText_login_nameEdit);

        type(login, "100000000001", "");
        login.findViewById(R.id.button_login_login).performClick();
        assertEquals(context.getString(R.string.login_input_pwd), ShadowToast.getTextOfLatestToast());

        // typed, an 18-byte name is refused by the field itself, which keeps its previous text
        type(login, "家庭网关", "123456");
        name.append("名");
        name.append("称");
        assertEquals("家庭网关名", name.getText().toString());
        // arriving past the field's watcher, it is refused by the login button with its message
        withoutWatchers(name, () -> name.setText("家庭网关名称"));
        login.findViewById(R.id.button_login_login).performClick();
        assertEquals(context.getString(R.string.name_too_long), ShadowToast.getTextOfLatestToast());

        // an empty name with a password clears the saved dispatch address
        prefs.edit().putString("dns", "127.0.0.1|").commit();
        type(login, "", "123456");
        login.findViewById(R.id.button_login_login).performClick();
        assertEquals("", prefs.getString("dns", null));

        // Idling flushes any posted work before checking that no screen started and no session was
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("no login was tried", sessions, StandIns.gateway.sessions().size());
    }

    /** The view under root that shows the text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Runs the change with the EditText's text watchers taken off, then puts them back. */
    @SuppressWarnings("unchecked")
    private static void withoutWatchers(EditText edit, Runnable change) throws Exception {
        Field f = android.widget.TextView.class.getDeclaredField("mListeners");
        f.setAccessible(true);
        ArrayList<TextWatcher> watchers = (ArrayList<TextWatcher>) f.get(edit);
        ArrayList<TextWatcher> saved = new ArrayList<>(watchers);
        watchers.clear();
        change.run();
        watchers.addAll(saved);
    }
}
