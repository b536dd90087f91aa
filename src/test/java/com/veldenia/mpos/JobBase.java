package com.veldenia.mpos;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.emv.flow.BluetoothLink;
import host.AppHost;

import org.junit.After;
import org.junit.Before;

/** What the job tests share: the host, the way to the login screen, properties cleared after. */
public abstract class JobBase {

    protected AppHost host;
    private final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void catchThreads() {
        // as in a new process: no link to a pinpad left from the test before
        if (BluetoothLink.instance != null)
            BluetoothLink.instance.disconnect();
        BluetoothLink.instance = null;
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    @After
    public void clear() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        System.clearProperty("pinpad.refuse");
        System.clearProperty("pinpads");
        if (!uncaught.isEmpty())
            throw new AssertionError("uncaught on another thread: " + uncaught.get(0), uncaught.get(0));
    }

    /** Launches the app with {@code pinpads} bonded; screens are printed only with -Dshow=true. */
    protected AppHost start(int pinpads) {
        host = new AppHost(pinpads);
        host.out = Boolean.getBoolean("show") ? System.out : new PrintStream(new ByteArrayOutputStream());
        return host.launch();
    }

    protected void await(String screen, double seconds) {
        assertTrue("no " + screen + ", instead:\n" + host.screen(), host.runUntil(screen, seconds));
    }

    protected String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** From the start to the login screen, its configuration download over. */
    protected LoginActivity login(int pinpads) {
        start(pinpads);
        if (pinpads > 1) {
            await("DeviceActivity", 5);
            assertTrue(host.pick("lvDevices", 0));
        }
        await("LoginActivity", 15);
        LoginActivity login = (LoginActivity) host.top();
        host.run(1);
        // the download ends without a dialog, or with its error (a pinpad the TMS does not know): dismissed
        for (int i = 0; i < 100 && login.progressDialog != null && host.find("progressButton", false) == null; i++)
            host.run(0.1);
        if (login.progressDialog != null && host.tap("progressButton"))
            host.run(0.3);
        assertTrue("login still waits:\n" + host.screen(), host.dialogs().isEmpty());
        return login;
    }
}
