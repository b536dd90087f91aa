package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.ErrorReporter;
import app.payment.flow.EmvCardTask;
import bank.BankHost;
import bank.BankJournal;
import pinpad.device.SimulatedPinpad;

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
        System.clearProperty("bank.limit");
    }

    private EmvCardTask pay(String card, String amount) throws Exception {
        Fixture.connectPinpad(card);
        Fixture.order(amount, "30100003");
        EmvCardTask task = new EmvCardTask();
        task.execute();
        return task;
    }

    private BankJournal.Rec last() {
        return bank.journal.records.get(bank.journal.records.size() - 1);
    }

    @Test
    public void chipWithPinApproved() throws Exception {
        EmvCardTask task = pay("chip-pin.card", "12.50");
        assertEquals(4, task.status);
        assertEquals("0", values.get(57171));
        assertEquals("************1234", values.get(57160));
        assertEquals("IVANOV/IVAN", values.get(57162));
        assertEquals("ICC", last().readMethod);
        assertEquals(last().rrn, values.get(57176));
        assertTrue(!last().adviceRqUid.isEmpty());
        assertTrue(SimulatedPinpad.getInstance().getShownTexts().contains("   Одобрено"));
    }

    @Test
    public void aboveTheLimitDeclined() throws Exception {
        System.setProperty("bank.limit", "10.00");
        EmvCardTask task = pay("chip-pin.card", "12.50");
        assertEquals(4, task.status);
        assertEquals("61", values.get(57171));
        List<String> shown = SimulatedPinpad.getInstance().getShownTexts();
        assertEquals("   Отклонено", shown.get(shown.size() - 1));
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
    public void contactless() throws Exception {
        EmvCardTask task = pay("contactless.card", "3.00");
        assertEquals(4, task.status);
        assertEquals("0", values.get(57171));
        assertEquals("ClessICC", last().readMethod);
        assertEquals("None", last().verifyMethod);
    }

    @Test
    public void expiredCardNotSent() throws Exception {
        int before = bank.requests.size();
        EmvCardTask task = pay("expired.card", "12.50");
        assertEquals(0, task.status);
        assertEquals("", values.get(57171));
        assertEquals("230131", values.get(57161));
        assertEquals(before, bank.requests.size());
    }

    @Test
    public void unreadableChipRetriedThenSwiped() throws Exception {
        EmvCardTask task = pay("unreadable-chip.card", "2.00");
        assertEquals(4, task.status);
        assertEquals(-1, task.cardRetries);
        assertTrue(task.useMagstripe);
        assertEquals("MagStripe", last().readMethod);
        assertEquals("Signature", last().verifyMethod);
    }

    @Test
    public void hostUnreachable() throws Exception {
        Fixture.connectPinpad("chip-pin.card");
        com.veldenia.mpos.config.Config.instance.communication.host.port = "1";
        Fixture.order("1.00", "30100003");
        EmvCardTask task = new EmvCardTask();
        task.execute();
        assertEquals(4, task.status);
        assertEquals("Z3", values.get(57171));
        assertEquals("Ошибка соединения с сервером.", values.get(57173));
    }

    @Test
    public void pinCancelledRefused() throws Exception {
        EmvCardTask task = pay("pin-cancelled.card", "1.00");
        assertEquals(65544, task.status);
        assertEquals("Клиент отказался от ввода пин, операция не возможна", values.get(57173));
    }
}
