package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.RuntimeEnvironment;

import com.smarthome.proto.DsProtocol;
import com.smarthome.sqllite.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asks the package manager which activities of this package answer a MAIN/LAUNCHER intent and
     * returns a copy aimed at the named one; otherwise it fails and lists every launcher name it
     * found, so a manifest that drops the entry fails here instead of the activity being started
     * directly.
     */
    private Intent launcher(String activity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.smarthome");
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        List<String> names = new ArrayList<>();
        for (ResolveInfo ri : found) {
            names.add(ri.activityInfo.name);
            if (ri.activityInfo.name.equals(activity)) {
                // Copying main keeps the action and category, so the activity receives the same
                // intent a launcher would send.
                return new Intent(main).setClassName(context, activity);
            }
        }
        throw new AssertionError(activity + " is not a launcher entry: " + names);
    }

    /** Starts the app through the manifest's launcher entry: the splash screen opens the login screen. */
    @Test
    public void splashOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher("com.smarthome.SplashActivity")).setup().get();
        // Running the main looper for 10 ms lets work the splash posted run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The login screen is built from the exact intent the splash started, so any extras it set
        // arrive.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View button = login.findViewById(R.id.button_login_login);
        assertEquals(View.VISIBLE, button.getVisibility());
        System.out.println("Login screen shows: " + ((Button) button).getText());
    }

    /** Starts the dashboard through its own launcher entry: three Russian tabs, the summary read from the home server stand-in. */
    @Test
    public void dashboardStarts() throws Exception {
        StandIns.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher("com.smarthome.MainActivity")).setup().get();
            TabLayout tabs = main.findViewById(R.id.tab_layout);
            assertEquals(3, tabs.getTabCount());
            assertEquals("Обзор", tabs.getTabAt(0).getText().toString());
            TextView battery = main.findViewById(R.id.tv_battery);
            // The summary arrives asynchronously; waitFor runs the main looper for up to 15 s
            // until the battery text is not empty.
            StandIns.waitFor("summary", () -> battery.getText().length() > 0);
            System.out.println("Dashboard shows: battery " + battery.getText() + ", "
                    + ((TextView) main.findViewById(R.id.tv_alerts)).getText());
        } finally {
            StandIns.stop();
        }
    }

    /** First run: the default IR lists go into the preferences, the database is made and old saved users move into it. */
    @Test
    public void firstRunSetsUpListsDatabaseAndUsers() {
        // Old-format preferences hold a space-separated name list, the current user and one value
        // per user in which text after '%' is the serial number, e.g. "pw1%100000000001" gives
        // password pw1 and sn 100000000001.
        SharedPreferences old = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        old.edit().putString("ver", "1").putString("username", "alice bob carol").putString("cur_user", "bob")
                .putString("alice", "pw1%100000000001").putString("carol", "pw3").putBoolean("autologin", true).commit();

        // Only setup runs here, with no looper idling, so the checks below show that the first-run
        // work finishes while the splash is created.
        Robolectric.buildActivity(SplashActivity.class, launcher("com.smarthome.SplashActivity")).setup();

        SharedPreferences prefs = context.getSharedPreferences(MyActivity.PREF_LOGIN, Context.MODE_PRIVATE);
        assertTrue(prefs.getString("Ir_List", "").startsWith("[{\"class_id\":\"1\""));
        assertTrue(prefs.getString("Ir_Model_List", "").contains("\"class_id\":\"3\""));
        // The default IR list is also loaded into the DsProtocol singleton as the same text.
        assertEquals(prefs.getString("Ir_List", ""), DsProtocol.getInstance().ir_json);

        ArrayList<DsProtocol.User> users = SQLiteHelper.getInstance().get_alluser(context);
        // One row for each of the three names in the old list.
        assertEquals(3, users.size());
        DsProtocol.User alice = null, bob = null, carol = null;
        for (DsProtocol.User u : users) {
            if (u.username.equals("alice")) alice = u;
            if (u.username.equals("bob")) bob = u;
            if (u.username.equals("carol")) carol = u;
        }
        assertEquals("100000000001", alice.sn);
        assertEquals("pw1", alice.password);
        assertTrue(bob.current && bob.autologin && !alice.current);
        // A user with no stored value gets twelve zeros as the serial number.
        assertEquals("000000000000", bob.sn);
        assertEquals("pw3", carol.password); // a value without '%' has no sn
        assertEquals("000000000000", carol.sn);
    }
}
