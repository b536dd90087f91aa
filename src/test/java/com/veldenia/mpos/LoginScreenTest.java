/*
 * Robolectric tests of the login screen, reached through JobBase.login. With one bonded pinpad the
 * app links by itself and shows the pinpad's name, a masked password field and the store-mode
 * check box. Going back from login drops the link, and the device screen links again only after a
 * row is picked.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import by.mtbank.mpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pinpad.device.SimulatedPinpad;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends JobBase {

    @Test
    public void onePinpadConnectsByItselfToLogin() {
        LoginActivity login = login(1);
        assertTrue(SimulatedPinpad.getInstance().isLinked());
        assertEquals("PP" + SimulatedPinpad.DEFAULT_SERIAL, text(R.id.layoutSubheaderText));
        EditText password = login.findViewById(R.id.editTextPassword);
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the check holds
        // whatever class or flag bits the field also carries.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertTrue(login.findViewById(R.id.checkBoxStoreMode) instanceof CheckBox);
    }

    @Test
    public void backOnLoginDisconnectsAndTheDeviceScreenConnectsAgain() {
        login(1);
        host.back();
        await("DeviceActivity", 3);
        assertFalse(SimulatedPinpad.getInstance().isLinked());
        host.run(1); // no connection by itself this time
        assertEquals("DeviceActivity", host.topName());
        assertTrue(host.pick("lvDevices", 0));
        await("LoginActivity", 10);
        assertTrue(SimulatedPinpad.getInstance().isLinked());
    }
}
