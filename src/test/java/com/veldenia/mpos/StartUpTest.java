/*
 * Checks what one launch with two bonded pinpads sets up before any pinpad is picked. It covers
 * settings from resources, the raw zip copied into the files directory, fonts replacing the
 * default typefaces, the log directory on external storage, the main activity's worker thread, and
 * the splash that gives way to the device screen.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.settings.AppSettings;
import by.mtbank.mpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends JobBase {

    @Test
    public void startLoadsSettingsCopiesArchiveKeepsLogsAndShowsSplash() throws Exception {
        start(2);
        assertEquals("WelcomeActivity", host.topName());

        AppSettings s = AppSettings.getInstance();
        assertEquals(host.app.getString(R.string.xtms_host_address), s.serverHost);
        // resourcePort is read before AppHost points the port at the TMS server, so this compares
        // the value MainActivity took from resources.
        assertEquals(host.app.getResources().getInteger(R.integer.xtms_host_port), host.resourcePort);
        assertEquals(host.app.getString(R.string.versionName), s.versionName);
        try (InputStream raw = host.app.getResources().openRawResource(R.raw.zip)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(host.app.getFilesDir(), "zip.zip").toPath()));
        }
        // Application put the asset fonts (none of them bold) in place of the platform's defaults
        assertEquals(Typeface.NORMAL, Typeface.DEFAULT_BOLD.getStyle());
        assertEquals(Typeface.NORMAL, Typeface.defaultFromStyle(Typeface.BOLD_ITALIC).getStyle());

        assertTrue(host.app.getResources().getBoolean(R.bool.enable_log_storage));
        File logs = new File(Environment.getExternalStorageDirectory(), "mapp_logs");
        assertTrue(logs.isDirectory());
        assertEquals(logs.getAbsolutePath(), s.logDirectory);
        assertNotNull(((MainActivity) host.stack.get(0).activity).workerThread);

        // One second in, the splash still shows; the 2.5 s wait then covers the rest of the 2 s
        // splash with some margin.
        host.run(1); // the splash stays 2 s, then the device screen
        assertEquals("WelcomeActivity", host.topName());
        await("DeviceActivity", 2.5);
    }
}
