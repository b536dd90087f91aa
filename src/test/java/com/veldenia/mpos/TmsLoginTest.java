/*
 * End-to-end login jobs through AppHost with the default pinpad serial. They cover the
 * configuration download, password entry, the keys and tables loaded into the simulated pinpad,
 * and the merchant lines on screen. They also cover the paths where the password is wrong, the
 * pinpad is unknown or lost, the server is unreachable, the password is stored for auto-login, or
 * login is reopened without a download. @Before empties the static stores login reads so each test
 * behaves as a first start, and @After clears the properties and the lost-link flag that tests
 * set.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import app.data.ErrorReporter;
import app.error.CodedException;
import app.ui2.SecureStorage;
import by.mtbank.mpos.R;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Emv2ConfigAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pinpad.device.SimulatedPinpad;
import platform.AndroidKeyStoreProvider;

/** Login with the terminal's configuration from the TMS stand-in: one test a job, then initConfiguration's paths. */
@RunWith(RobolectricTestRunner.class)
public class TmsLoginTest extends JobBase {

    static final String ID = SimulatedPinpad.DEFAULT_SERIAL;
    static final String PASSWORD = "Merchant1";
    /**
     * The five merchant name and location lines the configuration for this ID carries. They are
     * expected in order in the five NL views, on both the main menu and the merchant info screen.
     */
    static final String[] NL = {"ООО \"Кафе Центральное\"", "Кафе \"Центральное\"", "г. Минск, ул. Примерная, 1",
            "УНП 190000001", "тел. +375 17 000-00-00"};
    static final int[] NL_VIEWS = {R.id.tvNL1, R.id.tvNL2, R.id.tvNL3, R.id.tvNL4, R.id.tvNL5};

    @Before
    public void newProcess() {
        // as in a new process: an empty value store, no configuration, no keys
        ErrorReporter.instance = null;
        Config.set(null);
        CustomPaymentType.resetInstance();
        AndroidKeyStoreProvider.clearKeys();
    }

    @After
    public void dropSerial() {
        System.clearProperty("pinpad.serial");
        System.clearProperty("pinpad.linkLostAfterMs");
        DeviceActivity.connectionLost = false;
    }

    /**
     * Unlike JobBase.await, this waits for text anywhere on the printed screen, dialogs included,
     * polling every 0.1 s for up to seconds*10 rounds.
     */
    private void awaitText(String text, double seconds) {
        for (int i = 0; i < seconds * 10 && !host.screen().contains(text); i++)
            host.run(0.1);
        assertTrue("no \"" + text + "\" on\n" + host.screen(), host.screen().contains(text));
    }

    private void enter(String password) {
        assertTrue(host.type("editTextPassword", password));
        assertTrue(host.tap("blueButton"));
    }

    /** Login (download over) -> password typed -> Main menu. */
    private void loginToMenu(boolean store) {
        LoginActivity login = login(1);
        // Set before the button is tapped so that the store choice applies to this login; the box
        // starts out checked.
        login.storeModeCheckBox.setChecked(store);
        enter(PASSWORD);
        await("MainMenuActivity", 15);
    }

    private void exitApp() {
        assertTrue(host.tap("buttonExitLayout"));
        await("ConfirmationActivity", 3);
        assertTrue(host.tap("confirmPositiveButton"));
        // Half a second lets pump run the finish calls so that the back stack empties.
        host.run(0.5);
        assertTrue("the app has not closed:\n" + host.screen(), host.stack.isEmpty());
    }

    @Test
    public void firstLoginDownloadsSavesTheKeyStoreLoadsKeysAndTablesAndShowsTheMerchant() throws Exception {
        loginToMenu(false);
        // The key store is saved in the files directory as L, then the terminal id, then .P12, and
        // must match the server's terminal.p12 byte for byte.
        byte[] p12 = Files.readAllBytes(new File(host.app.getFilesDir(), "L" + ID + ".P12").toPath());
        assertArrayEquals(TmsLoginTest.class.getResourceAsStream("/tms/" + ID + "/terminal.p12").readAllBytes(), p12);

        SimulatedPinpad pinpad = SimulatedPinpad.getInstance();
        // Key slots 11 and 12 must hold the merchant's encryption key and PIN key from Config.
        assertArrayEquals(Config.get().getMerchantConfig().getTerminalEncryptionKeyAsBinary(), pinpad.getKey(11).data);
        assertArrayEquals(Config.get().getMerchantConfig().getTerminalPinKeyAsBinary(), pinpad.getKey(12).data);
        Emv2ConfigAdapter adapter = new Emv2ConfigAdapter();
        // The seven tables Emv2ConfigAdapter builds from the same Config are compared, in this
        // order as types 0 to 6, with pinpad.getTableData(0, type).
        byte[][] tables = {adapter.createContactConfig(), adapter.createContactlessConfig(), adapter.createCAPK(false),
                adapter.createCAPK(true), adapter.createPromptMessages(), adapter.createRefundContactConfig(),
                adapter.createRefundContactlessConfig()};
        for (int type = 0; type < tables.length; type++)
            assertArrayEquals("table " + type, tables[type], pinpad.getTableData(0, type));

        for (int i = 0; i < NL.length; i++)
            assertEquals(NL[i], text(NL_VIEWS[i]));
        assertTrue(host.tap("merchantInfoLayout"));
        await("MerchantInfoActivity", 3);
        for (int i = 0; i < NL.length; i++)
            assertEquals(NL[i], text(NL_VIEWS[i]));
    }

    @Test
    public void wrongPasswordKeepsLoginForAnotherTry() {
        login(1);
        enter("wrong12");
        awaitText("Неверный пароль доступа! Попробуйте еще раз.", 10);
        // Dismissing the error leaves the login screen up, so a second try with the right password
        // reaches the menu.
        assertTrue(host.tap("progressButton"));
        assertEquals("LoginActivity", host.topName());
        enter(PASSWORD);
        await("MainMenuActivity", 15);
    }

    @Test
    public void unknownPinpadShowsTheConnectionMessageThenTheFileError() {
        System.setProperty("pinpad.serial", "210000009");
        start(1);
        await("LoginActivity", 15);
        // Serial 210000009 is one the server refuses. The download's error is shown and dismissed,
        // and login then reports that no configuration file exists.
        awaitText("Проверьте подключение к интернету на Вашем устройстве", 5);
        assertTrue(host.tap("progressButton"));
        enter(PASSWORD);
        awaitText("Конфигурационный файл не найден", 10);
        assertEquals("LoginActivity", host.topName());
    }

    @Test
    public void pinpadLostBeforeTheButtonFailsTheLogin() {
        System.setProperty("pinpad.linkLostAfterMs", "1500");
        login(1);
        // Waits for the link to drop before the tap, so the login fails with a load error and
        // stays on the login screen.
        for (int i = 0; i < 50 && !DeviceActivity.connectionLost; i++)
            host.run(0.1);
        enter(PASSWORD);
        awaitText("Ошибка загрузки", 10);
        assertEquals("LoginActivity", host.topName());
    }

    @Test
    public void nextStartFallsBackToThePreviousArchiveWithoutPasswordOrHost() {
        loginToMenu(false);
        exitApp();
        // Counts the server's requests so the next start can be shown not to ask again.
        int asked = host.tms.requests.size();
        // no stored password: the terminal's key store can't be opened (327682), the archive stays
        host.launch();
        await("LoginActivity", 15);
        host.run(1);
        // No screen text contains the error word, so the failed download shows nothing to the
        // user.
        assertFalse(host.screen().contains("Ошибка"));
        assertEquals(asked, host.tms.requests.size());
        enter(PASSWORD);
        await("MainMenuActivity", 15);
        exitApp();
        // the TMS can't be reached (327681): the archive stays
        host.tms.close();
        host.launch();
        await("LoginActivity", 15);
        host.run(1);
        assertFalse(host.screen().contains("Ошибка"));
        enter(PASSWORD);
        await("MainMenuActivity", 15);
    }

    @Test
    public void storedPasswordIsEncryptedAndTheNextStartLogsInByItself() throws Exception {
        LoginActivity login = login(1);
        // Without any test touching it, the store-mode box is checked by default.
        assertTrue(login.storeModeCheckBox.isChecked());
        enter(PASSWORD);
        await("MainMenuActivity", 15);
        String stored = SecureStorage.getStoredString(host.app, ID);
        assertNotNull(stored);
        // The stored value must not contain the password in clear, yet decrypting it with the
        // AndroidKeyStore key gives the password back.
        assertFalse(stored.contains(PASSWORD));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertEquals(PASSWORD, SecureStorage.decrypt(ks, stored));

        exitApp();
        SimulatedPinpad.Key tek = SimulatedPinpad.getInstance().getKey(11);
        int asked = host.tms.requests.size();
        host.launch();
        await("MainMenuActivity", 20);
        // Exactly one new request shows the auto-login downloaded again, and a new Key object in
        // slot 11 shows the keys were loaded anew.
        assertEquals(asked + 1, host.tms.requests.size());
        assertNotSame("keys loaded again after the fresh download", tek, SimulatedPinpad.getInstance().getKey(11));
    }

    @Test
    public void loginReopenedWithoutDownloadWaitsForTheButton() {
        loginToMenu(false);
        SimulatedPinpad.Key tek = SimulatedPinpad.getInstance().getKey(11);
        int asked = host.tms.requests.size();
        Activity menu = host.top();
        // Result code 2 on the menu's finish is what brings back the login screen here; pump
        // delivers it through takeFinishes.
        menu.setResult(2);
        menu.finish();
        host.pump();
        await("LoginActivity", 5);
        host.run(1);
        // The reopened login starts no download, so the Key object in slot 11 is still the same
        // one after the menu is reached again.
        assertNull(((LoginActivity) host.top()).progressDialog);
        assertEquals(asked, host.tms.requests.size());
        enter(PASSWORD);
        await("MainMenuActivity", 15);
        assertEquals(asked, host.tms.requests.size());
        assertSame("no keys without a fresh download", tek, SimulatedPinpad.getInstance().getKey(11));
    }

    @Test
    public void mainMenuExitCancelStaysAndBackLogsOut() {
        loginToMenu(false);
        assertTrue(host.tap("buttonExitLayout"));
        await("ConfirmationActivity", 3);
        assertEquals("Выйти из приложения?", text(R.id.confirmText));
        assertTrue(host.tap("confirmNegativeButton"));
        await("MainMenuActivity", 3);
        host.back();
        await("ConfirmationActivity", 3);
        assertEquals("Вы уверены, что хотите выйти?", text(R.id.confirmText));
        assertTrue(host.tap("confirmPositiveButton"));
        await("DeviceActivity", 5);
        // Logging out empties slot 57089, the one the tests fill with the password.
        assertEquals("", ErrorReporter.getInstance().get(57089));
    }

    /** A wrong password (65539) ends the auto-login, so the stored password is not tried again. */
    @Test
    public void wrongPasswordEndsAutoLogin() {
        LoginActivity login = login(1);
        // autoLogin is set by hand and initConfiguration is called directly with the wrong
        // password, without the button.
        login.autoLogin = true;
        ErrorReporter.getInstance().put(57089, "wrong12");
        login.initConfiguration();
        assertEquals(65539, ((CodedException) login.getError()).code);
        assertFalse(login.autoLogin);
    }
}
