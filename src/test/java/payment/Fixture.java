package payment;

import com.veldenia.mpos.config.Application;
import com.veldenia.mpos.config.Config;

import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.InputStream;

import app.card.reader.util.CardReaderUtils;
import app.data.ErrorReporter;
import app.settings.AppSettings;
import bank.BankHost;

/** The state a login leaves (configuration, key store, password), without the screens. */
final class Fixture {

    static final String PASSWORD = "Merchant1";

    private Fixture() {
    }

    /** Config of pinpad 210000001's terminal, its key store in the value store, files dir, bank host up. */
    static BankHost loggedIn() throws Exception {
        AppSettings.getInstance().deviceName = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        InputStream xml = Fixture.class.getResourceAsStream("/tms/210000001/application.xml");
        Config.set(new Persister().read(Application.class, xml, false).getConfig());
        ErrorReporter values = ErrorReporter.getInstance();
        values.clear();
        values.set(57089, PASSWORD);
        values.put(57098, Fixture.class.getResourceAsStream("/tms/210000001/terminal.p12").readAllBytes());
        CardReaderUtils.setOperation(0);
        new File(AppSettings.getInstance().deviceName, "reversal.xml").delete();
        return BankHost.startDefault();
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
