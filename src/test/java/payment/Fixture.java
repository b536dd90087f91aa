package payment;

import com.veldenia.mpos.config.Application;
import com.veldenia.mpos.config.Config;

import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.InputStream;

import com.veldenia.mpos.config.MerchantConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.card.reader.util.CardReaderUtils;
import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.payment.flow.ProgressUi;
import pinpad.device.AppFlags;
import app.data.ErrorReporter;
import app.settings.AppSettings;
import bank.BankHost;

/** The state a login leaves (configuration, key store, password), without the screens. */
final class Fixture {

    static final String PASSWORD = "Merchant1";

    private Fixture() {
    }

    /** The app's statics as a new process has them (Robolectric gives each test a new application). */
    static void freshProcess() {
        ErrorReporter.instance = null;
        AppSettings.instance = null;
        Config.instance = null;
        BluetoothLink.instance = null;
        PinpadManager.instance = null;
        app.emv.flow.ReaderController.instance = null;
        app.state.SessionHolder.instance = null;
        app.bluetooth.PinpadSession.instance = null;
        app.net.ResponseReader.instance = null;
        app.ui2.SecureStorage.pref = null;
        app.ui2.ScreenHolder.current = null;
        com.veldenia.mpos.config.CustomPaymentType._instance = null;
        app.payment.flow.TaskHolder.current = null;
        ProgressUi.bridge = null;
        app.flags.AppFlags.welcome = false;
        app.flags.AppFlags.deviceListReady = false;
        app.data.SettingsRegistry.registry.clear();
        app.data.ItemList.items.clear();
        CardReaderUtils.setOperation(0);
    }

    /** Config of pinpad 210000001's terminal, its key store in the value store, files dir, bank host up. */
    static BankHost loggedIn() throws Exception {
        AppSettings.getInstance().filesDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        app.ui2.ScreenHolder.current = null; // no screen: a job test of another class may have left one
        InputStream xml = Fixture.class.getResourceAsStream("/tms/210000001/application.xml");
        Config.set(new Persister().read(Application.class, xml, false).getConfig());
        ErrorReporter values = ErrorReporter.getInstance();
        values.clear();
        values.set(57089, PASSWORD);
        values.put(57098, Fixture.class.getResourceAsStream("/tms/210000001/terminal.p12").readAllBytes());
        CardReaderUtils.setOperation(0);
        new File(AppSettings.getInstance().filesDir, "reversal.xml").delete();
        return BankHost.startDefault();
    }

    /** A pinpad connected (BluetoothLink) with the terminal's data and PIN keys in slots 11 and 12. */
    static AppFlags connectPinpad(String card) throws Exception {
        System.setProperty("pinpad.card", "stubs/test-resources/cards/" + card);
        ProgressUi.bridge = null;
        AppFlags pinpad = new AppFlags(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        pinpad.setup(4096, 256, 50);
        BluetoothLink link = new BluetoothLink(RuntimeEnvironment.getApplication());
        link.reader = pinpad;
        BluetoothLink.instance = link;
        MerchantConfig merchant = Config.instance.getMerchantConfig();
        pinpad.select(11);
        pinpad.loadKey(6, 11, 18, 0, merchant.getTerminalEncryptionKeyAsBinary());
        pinpad.select(12);
        pinpad.loadKey(5, 12, 20, 0, merchant.getTerminalPinKeyAsBinary());
        pinpad.commit();
        PinpadManager.getInstance();
        return pinpad;
    }

    /** A payment's order as the screens before the card leave it. */
    static void order(String amount, String cati) {
        ErrorReporter values = ErrorReporter.getInstance();
        values.set(57159, amount);
        values.set(57153, cati);
        values.set(57170, "Заказ 1");
        values.set(57183, "00");
    }

    /** A chip card read with online PIN: the card state buildTrnAddRequest reads. */
    static void chipCard(String amount, String cati) {
        ErrorReporter values = ErrorReporter.getInstance();
        CardReaderUtils.setCardType("ICCCard");
        CardReaderUtils.setCardMode("ICC");
        CardReaderUtils.setCvmMethod("OfflinePIN");
        CardReaderUtils.setCvmParty("ICC");
        values.set(57160, "************1234");
        values.set(57159, amount);
        values.set(57153, cati);
        values.set(57170, "Заказ 1");
        values.set(57183, "00");
    }
}
