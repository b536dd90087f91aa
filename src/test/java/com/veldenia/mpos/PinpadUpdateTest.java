/*
 * Drives the pinpad update paths from a fresh launch through the simulated pinpad, tuned by system
 * properties read when the pinpad and host are built. An older firmware or application version
 * makes the app send one image, which is compared byte for byte with the app's asset; a missing
 * update file or a low battery sends none. Each test counts the images the pinpad already holds
 * before it starts, because SimulatedPinpad is a singleton whose list carries over between tests.
 * The last test checks that the lost-link flag is shown once and then cleared.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

import app.emv.flow.BluetoothLink;
import app.emv.flow.ReaderController;
import pinpad.device.ReaderInfo;
import pinpad.device.SimulatedPinpad;

/** Issue 4's jobs from the start: firmware and application update, low battery, lost link, up to date. */
@RunWith(RobolectricTestRunner.class)
public class PinpadUpdateTest extends JobBase {

    /**
     * Every property a test here may set. Clearing them all after each test, next to the two
     * JobBase clears, keeps one test's pinpad from leaking into the next.
     */
    private static final String[] PROPERTIES = {
        "pinpad.serial", "pinpad.firmware", "pinpad.app", "pinpad.battery", "pinpad.linkLostAfterMs"
    };

    @After
    public void clearProperties() {
        for (String p : PROPERTIES)
            System.clearProperty(p);
    }

    @Test
    public void firmwareUpdateSendsTheImageOfItsType() throws Exception {
        // Each test uses its own serial, so AppHost names the bonded pinpad PP0 followed by it.
        System.setProperty("pinpad.serial", "310000041");
        System.setProperty("pinpad.firmware", "2.4.41.0");
        int sent = images().size();
        start(1);

        assertTrue(waitFor("Загрузка завершена.", 20));
        assertNotNull(host.find("Терминал будет перезагружен", true));
        // Exactly one new image, counted against the size taken before the start rather than
        // against zero.
        assertEquals(sent + 1, images().size());
        assertArrayEquals(asset("firmware/blupad_fw_v2.bin"), images().get(sent));
        assertTrue(host.tap("progressButton"));
        assertNull(ReaderController.instance);
    }

    @Test
    public void applicationUpdateSendsTheApplicationImage() throws Exception {
        System.setProperty("pinpad.serial", "210000042");
        System.setProperty("pinpad.app", "2.4.43.0");
        int sent = images().size();
        start(1);

        assertTrue(waitFor("Загрузка завершена.", 20));
        assertArrayEquals(asset("firmware/blupad_app_v1.bin"), images().get(sent));
        assertTrue(host.tap("progressButton"));
        assertNull(ReaderController.instance);
    }

    @Test
    public void missingFirmwareFileSendsNothing() {
        System.setProperty("pinpad.firmware", "2.4.41.0");
        int sent = images().size();
        start(2);
        await("DeviceActivity", 5);
        // Set after the device screen is up but before a row is picked, so the link made by the
        // pick sees this path. Two pinpads keep the app from linking by itself first.
        app.settings.AppSettings.getInstance().firmwareFile = "/none.bin";
        assertTrue(host.pick("lvDevices", 0));
        assertTrue(waitFor("Не удалось прочитать файл обновления терминала.", 20));
        assertEquals(sent, images().size());
    }

    @Test
    public void lowBatterySendsNothing() throws Exception {
        System.setProperty("pinpad.serial", "210000043");
        System.setProperty("pinpad.firmware", "2.4.41.0");
        System.setProperty("pinpad.battery", "20");
        int sent = images().size();
        start(1);

        assertTrue(waitFor("Низкий заряд батареи 20 %!", 20));
        assertTrue(host.tap("progressButton"));
        assertEquals(sent, images().size());
        // The reader still reports the old firmware version, so nothing was written.
        assertEquals("2.4.41.0", info().firmwareVersion);
        assertNull(ReaderController.instance);
    }

    @Test
    public void lostLinkShowsOnceOnTheDeviceScreen() throws Exception {
        System.setProperty("pinpad.serial", "210000044");
        System.setProperty("pinpad.linkLostAfterMs", "1500");
        login(1);
        // Polls up to 50 times at 0.1 s, about 5 s in all, for the flag that
        // pinpad.linkLostAfterMs=1500 should raise after 1.5 s.
        for (int i = 0; i < 50 && !DeviceActivity.connectionLost; i++)
            host.run(0.1);
        assertTrue(DeviceActivity.connectionLost);
        host.back();
        assertTrue(waitFor("Утеряна связь с терминалом.", 10));
        assertEquals("DeviceActivity", host.topName());
        // The flag is cleared once the message has been shown, which is why it shows only once.
        assertFalse(DeviceActivity.connectionLost);
    }

    /**
     * Polls in 0.1 s steps, at most seconds/0.1 rounds, using host.find with a whole or contained
     * match, case ignored. It then checks once more, so text that appears on the last step still
     * counts.
     */
    private boolean waitFor(String text, double seconds) {
        for (double t = 0; t < seconds && host.find(text, true) == null; t += 0.1)
            host.run(0.1);
        return host.find(text, true) != null;
    }

    private static List<byte[]> images() {
        return SimulatedPinpad.getInstance().getImages();
    }

    private static ReaderInfo info() {
        return BluetoothLink.instance.getReader().getInfo();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
