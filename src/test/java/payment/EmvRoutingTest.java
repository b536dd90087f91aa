/*
 * Runs EmvCardTask with card files that make the pinpad return particular kernel results, and
 * checks how the task routes each: final status, value-store keys and the bank journal's last
 * record. Setup follows EmvPaymentTest, with loggedIn per test, connectPinpad and order per
 * payment, and pinpad.card cleared afterwards. Two tests prepare more before running the task: a
 * masked card number already in the value store, and a reversal file left with the bank host
 * unreachable.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import app.data.ErrorReporter;
import app.emv.flow.PinpadManager;
import app.payment.flow.EmvCardTask;
import bank.BankHost;
import bank.BankJournal;

/** EmvCardTask's routing of the kernel's results (C1) and of the transaction states. */
@RunWith(RobolectricTestRunner.class)
public class EmvRoutingTest {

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

    private EmvCardTask pay(String card) throws Exception {
        Fixture.connectPinpad(card);
        Fixture.order("4.00", "30100003");
        EmvCardTask task = new EmvCardTask();
        task.execute();
        return task;
    }

    private BankJournal.Rec last() {
        return bank.journal.records.get(bank.journal.records.size() - 1);
    }

    @Test
    public void result256AsksForTheChipThenPays() throws Exception {
        EmvCardTask task = pay("other-interface.card");
        assertEquals(4, task.status);
        // Ends like a plain payment: status 4 and key 57171 "0".
        assertEquals("0", values.get(57171));
    }

    @Test
    public void result4096PresentsAgainThenPays() throws Exception {
        EmvCardTask task = pay("try-again.card");
        assertEquals(4, task.status);
        // The bank records the repeated read as contactless chip.
        assertEquals("ClessICC", last().readMethod);
    }

    @Test
    public void result1024AfterApprovalIsReversed() throws Exception {
        EmvCardTask task = pay("declines-after-online.card");
        assertEquals(4, task.status);
        // Status stays 4, yet key 57171 is emptied, the decline text set and the bank's record
        // marked reversed.
        assertEquals("", values.get(57171));
        assertEquals("Отклонена после успешного онлайна", values.get(57173));
        assertTrue(last().reversed);
    }

    @Test
    public void wrongCardThreeTimesEnds() throws Exception {
        Fixture.connectPinpad("chip-pin.card");
        Fixture.order("4.00", "30100003");
        // A masked number ending 9999 set before the read; the task ends with 65543 and sends
        // nothing, as the unchanged journal size shows.
        values.set(57195, "************9999");
        int before = bank.journal.records.size();
        EmvCardTask task = new EmvCardTask();
        task.execute();
        assertEquals(65543, task.status);
        // The retry counter is expected back at -1 + 1 = 0.
        assertEquals(-1 + 1, task.wrongCardRetries);
        assertEquals(before, bank.journal.records.size());
    }

    @Test
    public void reversalLeftAndHostDownStopsThePayment() throws Exception {
        Fixture.connectPinpad("chip-pin.card");
        Fixture.order("4.00", "30100003");
        // A reversal file written before the task, then port 1 so nothing answers: status 4, key
        // 57171 set to Z3, and the file left in place.
        FileOutputStream out = new FileOutputStream(PinpadManager.reversalFile());
        out.write("<TrnAddRq><RqUID>x</RqUID></TrnAddRq>".getBytes());
        out.close();
        com.veldenia.mpos.config.Config.instance.communication.host.port = "1";
        EmvCardTask task = new EmvCardTask();
        task.execute();
        assertEquals(4, task.status);
        assertEquals("Z3", values.get(57171));
        assertTrue(PinpadManager.reversalFile().exists());
    }
}
