/*
 * Robolectric screen tests of the device choice step, driven through JobBase's start, await and
 * host. Host runs the main loop, reads the screen as text, taps views and lists dialogs. Depending
 * on how many pinpads start offers, the app lists the pinpads and connects a tapped one, shows the
 * no-device screen, or stays on the device screen with the connection error when the pinpad.refuse
 * property is set.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.settings.AppSettings;
import by.mtbank.mpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pinpad.device.SimulatedPinpad;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceScreenTest extends JobBase {

    @Test
    public void twoPinpadsAreListedAndATappedRowConnects() {
        start(2);
        await("DeviceActivity", 5);
        host.run(1); // two: no connection by itself
        assertEquals("DeviceActivity", host.topName());
        assertTrue(host.screen(), host.screen().contains("0: PP210000001\n    1: PP210000002\n"));
        // Tapping the second row connects to that pinpad; the login screen follows once the link
        // is up.
        assertTrue(host.pick("lvDevices", 1));
        await("LoginActivity", 10);
        assertTrue(SimulatedPinpad.getInstance().isLinked());
    }

    @Test
    public void noPinpadShowsNoDeviceWhoseLinkOpensInfo() {
        start(0);
        await("NoDeviceActivity", 5);
        assertTrue(host.tap("Справочная информация"));
        await("InfoActivity", 2);
    }

    @Test
    public void refusedConnectionShowsTheError() {
        System.setProperty("pinpad.refuse", "true");
        start(1);
        await("DeviceActivity", 5);
        // Polls in steps of 0.1 for up to 50 steps, until the screen text shows the progress
        // button again after the failed attempt.
        for (int i = 0; i < 50 && !host.screen().contains("[progressButton]"); i++)
            host.run(0.1);
        String s = host.screen();
        assertTrue(s, s.contains("--- dialog ---"));
        assertTrue(s, s.contains(host.app.getString(R.string.msg_failed_to_connect_to_pinpad)));
        assertTrue(s, s.contains(host.app.getString(R.string.err_make_sure_pp_connected_and_try_again)));
        assertEquals("DeviceActivity", host.topName());
        // The refused attempt must leave no link behind.
        assertFalse(SimulatedPinpad.getInstance().isLinked());
    }

    @Test
    public void refusedAgainAfterAResumeLeavesOnlyTheError() {
        System.setProperty("pinpad.refuse", "true");
        AppSettings.getInstance().busy = true; // each attempt waits 4 s first
        start(1);
        await("DeviceActivity", 5);
        host.topEntry().controller.pause().resume(); // the user leaves and comes back: a second attempt
        host.run(10);
        AppSettings.getInstance().busy = false;
        // Both attempts failed, yet only one dialog may remain open: the second error must not
        // stack on the first.
        assertEquals(host.screen(), 1, host.dialogs().size());
    }
}
