package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.smarthome.stub.GatewayServer;
import com.smarthome.stub.GatewayState;
import com.smarthome.stub.HttpStub;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts the gateway and HTTP stand-ins in this JVM and points the app's hosts at them. */
public final class StandIns {
    public static GatewayServer gateway;
    public static HttpStub http;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (gateway == null) {
            gateway = GatewayServer.start();
        }
        if (http == null) {
            http = HttpStub.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(http.port()));
        }
    }

    public static synchronized void stop() {
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
        if (http != null) {
            http.stop();
            http = null;
        }
    }

    /** Puts the account of this master serial number back as the gateway stand-in seeds it. */
    public static void reseed(long master) {
        GatewayState s = gateway.state();
        synchronized (s) {
            s.accounts.put(master, GatewayState.seeded().account(master));
        }
    }

    /** Starts the app as the launcher does (SplashActivity's first-run setup) and returns the login screen it opens. */
    public static LoginActivity openLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Logs in with a gateway account from the login screen and returns the started MyTabHost screen. */
    public static MyTabHost login(String user, String password) throws InterruptedException {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.editText_login_nameEdit)).setText(user);
        ((EditText) login.findViewById(R.id.editText_login_pwdEdit)).setText(password);
        login.onClickLogin(null);
        Intent[] next = new Intent[1];
        waitFor("MyTabHost", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MyTabHost.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(MyTabHost.class, next[0]).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
