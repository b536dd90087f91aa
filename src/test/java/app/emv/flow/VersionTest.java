/*
 * Unit tests of Version and ReaderController. Version.parse accepts only four dot-separated
 * numbers, and compareTo compares part by part as integers. The controller's firmware fix and
 * update checks must return false at versions equal to the required ones and for a model it does
 * not know. The pinpad's model, serial and versions reach the controller through system
 * properties, which each test sets through controller and the After method clears.
 */
package app.emv.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pinpad.device.AppFlags;

/** Version.parse/compareTo, and ReaderController's two version rules at their edges. */
public class VersionTest {

    @After
    public void clearProperties() {
        // Cleared after each test so one test's pinpad settings can't carry into the next.
        for (String p : new String[] {"pinpad.model", "pinpad.serial", "pinpad.firmware", "pinpad.app"})
            System.clearProperty(p);
    }

    @Test
    public void parseAndCompare() {
        Version v = Version.parse("2.4.41.48");
        assertArrayEquals(new int[] {2, 4, 41, 48}, v.parts);
        assertNull(Version.parse("2.4.41"));
        assertNull(Version.parse(""));
        assertEquals(0, v.compareTo(Version.parse("2.4.41.48")));
        // 41 equals 41, then 48 < 100 as integers, although "48" sorts after "100" as text.
        assertTrue(v.compareTo(Version.parse("2.4.41.100")) < 0); // numbers, not text
        assertTrue(Version.parse("2.5.0.0").compareTo(v) > 0);
    }

    @Test
    public void equalVersionsNeedNoUpdate() throws Exception {
        // Each row sits exactly at the rule's edge, so an equal version must not count as
        // outdated.
        assertFalse(controller("LD BLUPAD", "210000001", "2.4.41.48", "2.4.44.0").needsFirmwareFix());
        assertFalse(controller("LD BLUPAD", "310000001", "2.4.41.16", "2.4.44.0").needsFirmwareFix());
        assertFalse(controller("LD BLUPAD", "210000001", "2.4.41.48", "2.4.44.0").needsFirmwareUpdate());
    }

    @Test
    public void unknownModelNeedsNoUpdate() throws Exception {
        ReaderController c = controller("OTHER PAD", "210000001", "1.0.0.0", "1.0.0.0");
        // -1 is the reader type of a model the controller does not recognise, and neither check
        // asks for firmware work for it.
        assertEquals(-1, c.getReaderType());
        assertFalse(c.needsFirmwareFix());
        assertFalse(c.needsFirmwareUpdate());
    }

    /** A controller over a fresh link to the stand-in pinpad set up as given. */
    private static ReaderController controller(String model, String serial, String firmware, String app) {
        System.setProperty("pinpad.model", model);
        System.setProperty("pinpad.serial", serial);
        System.setProperty("pinpad.firmware", firmware);
        System.setProperty("pinpad.app", app);
        AppFlags device = new AppFlags(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        device.setup(4096, 256, 50);
        ReaderController c = new ReaderController();
        // The link is set up before the controller gets it, so the checks query a ready device.
        c.device = device;
        return c;
    }
}
