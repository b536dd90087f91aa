/*
 * Runs EmvCardTask against the pinpad from Fixture.connectPinpad and the bank host from
 * Fixture.loggedIn, then checks the task's status, the value store and the bank journal's last
 * record. setUp reloads configuration and key store per test, pay fills the order and runs the
 * task, and last reads what the bank saw; the third test checks BankConnection's TLS protocols and
 * a failed connect.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.data.ErrorReporter;
import app.net.BankConnection;
import app.payment.flow.EmvCardTask;
import bank.BankHost;
import bank.BankJournal;

/** EmvCardTask on the stand-in pinpad against the bank host, without the screens. */
@RunWith(RobolectricTestRunner.class)
public class EmvPaymentTest {

    BankHost bank;
    ErrorReporter values;

    @Before
    public void setUp() throws Exception {
        bank = Fixture.loggedIn();
        values = ErrorReporter.getInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty("pinpad.card");
    }

    private EmvCardTask pay(String card, String amount) throws Exception {
        Fixture.connectPinpad(card);
        Fixture.order(amount, "30100003");
        EmvCardTask task = new EmvCardTask();
        task.execute();
        return task;
    }

    private BankJournal.Rec last() {
        // Throws if the bank journal holds no record.
        return bank.journal.records.get(bank.journal.records.size() - 1);
    }

    @Test
    public void magstripeWithPinOnThePinpad() throws Exception {
        EmvCardTask task = pay("magstripe-pin.card", "5.00");
        assertEquals(4, task.status);
        assertEquals("0", values.get(57171));
        assertEquals("MagStripe", last().readMethod);
        assertEquals("OnlinePIN", last().verifyMethod);
    }

    @Test
    public void pinCancelledRefused() throws Exception {
        EmvCardTask task = pay("pin-cancelled.card", "1.00");
        assertEquals(65544, task.status);
        assertEquals("Клиент отказался от ввода пин, операция не возможна", values.get(57173));
    }

    @Test
    public void bankLinkOnCurrentTlsOnlyAndNoSocketIsNoConnection() {
        BankConnection link = new BankConnection("127.0.0.1", 1);
        // The socket is created but not connected; its enabled protocols must lie within TLSv1.2
        // and TLSv1.3, and the message lists them on failure.
        String[] on = link.createSocket(values.getString(57089), BankConnection.ServerType.MPServer).getEnabledProtocols();
        assertTrue(Arrays.toString(on), Arrays.asList("TLSv1.2", "TLSv1.3").containsAll(Arrays.asList(on)));
        // Key 57098, which loggedIn fills from terminal.p12, now holds three bytes, and nothing
        // listens on port 1, so connect must return non-zero.
        values.put(57098, new byte[] {1, 2, 3});
        assertNotEquals(0, new BankConnection("127.0.0.1", 1).connect(BankConnection.ServerType.MPServer));
    }
}
