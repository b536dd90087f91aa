/*
 * Robolectric checks of rules the job tests lean on. They cover which bonded Bluetooth names the
 * device list keeps and how it titles them, how BaseActivity.readInfoFile parses the info file
 * into a flag and a text, and the format formatDate gives.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;
import java.util.Set;

import app.mpos.ui.ListEntry;
import app.settings.AppSettings;
import app.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends JobBase {

    /**
     * Bonds one device per name, in order (a LinkedHashSet), at addresses from 00:11:22:33:44:01
     * upward. It then builds DeviceActivity so that its list is filled from those devices; a null
     * name is passed through as it is.
     */
    private DeviceActivity device(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice d = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i + 1));
            shadowOf(d).setName(names[i]);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return Robolectric.buildActivity(DeviceActivity.class).setup().get();
    }

    @Test
    public void deviceNameFilterKeepsTwelveCharNamesStartingPP0() {
        DeviceActivity a = device("PP0123456789", "PP012345678", "PP01234567890", "PP1123456789",
                "pp0123456789", "SERIAL", null, "PP0ABCDEFGHI");
        // Of the eight names only PP0123456789 and PP0ABCDEFGHI are twelve characters long with
        // the prefix PP0. The title drops the 0, so PP0123456789 is listed as PP123456789.
        assertEquals("[PP123456789, PPABCDEFGHI]", a.deviceListAdapter.items.stream().map(ListEntry::getTitle).collect(Collectors.toList()).toString());
    }

    @Test
    public void readInfoFileGivesFlagAndTextOrNull() throws Exception {
        BaseActivity a = new NoDeviceActivity();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        AppSettings.getInstance().filesDir = dir.getPath();
        File info = new File(dir, "info");
        // Each row is content, flag, text. One-element rows expect null: flag 3, a bare flag, or
        // an empty file. Flag 0 gives an empty text even when words follow it.
        String[][] cases = {{"0 x", "0", ""}, {"1 Внимание", "1", "Внимание"}, {"2 Заблокировано", "2", "Заблокировано"},
                {"3 x"}, {"1"}, {""}};
        for (String[] c : cases) {
            Files.write(info.toPath(), c[0].getBytes("windows-1251"));
            assertArrayEquals(c[0], c.length == 1 ? null : new String[] {c[1], c[2]}, a.readInfoFile());
        }
        assertTrue(info.delete());
        assertNull(a.readInfoFile());
    }

    @Test
    public void formatDateTurnsIsoIntoDayMonthYear() {
        BaseActivity a = new NoDeviceActivity();
        assertEquals("05.03.2024 14:07:09", a.formatDate("2024-03-05T14:07:09"));
        // A date without a time part formats to an empty string rather than failing.
        assertEquals("", a.formatDate("2024-03-05"));
    }
}
