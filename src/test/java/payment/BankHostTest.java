package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.ErrorReporter;
import app.emv.flow.PinpadManager;
import bank.BankHost;
import bank.BankJournal;

/** The bank host's rules as the app sees them through PinpadManager. */
@RunWith(RobolectricTestRunner.class)
public class BankHostTest {

    BankHost bank;
    ErrorReporter values;

    @Before
    public void setUp() throws Exception {
        bank = Fixture.loggedIn();
        values = ErrorReporter.getInstance();
    }

    @Test
    public void approvesWithinTheLimitAndDeclinesAbove() {
        System.setProperty("bank.limit", "100.00");
        try {
            Fixture.chipCard("100.00", "30100003");
            assertEquals(0, PinpadManager.getInstance().exchange(1));
            assertEquals("0", values.get(57171));
            assertEquals(6, values.get(57175).length());
            assertEquals(12, values.get(57176).length());
            Fixture.chipCard("100.01", "30100003");
            values.remove(57176);
            assertEquals(PinpadManager.ERROR_REFUSED, PinpadManager.getInstance().exchange(1));
            assertEquals("61", values.get(57171));
            assertTrue(values.get(57173).startsWith("Отказ,"));
            assertEquals("", values.get(57175));
        } finally {
            System.clearProperty("bank.limit");
        }
    }

    @Test
    public void aLostAnswerLeavesAReversalThatTheNextPaymentSends() {
        System.setProperty("bank.drop", "1");
        try {
            Fixture.chipCard("7.00", "30100003");
            PinpadManager pm = PinpadManager.getInstance();
            assertEquals(PinpadManager.ERROR_NO_HOST, pm.exchange(1));
            assertEquals("Z3", values.get(57171));
            pm.endTransaction();
            assertTrue(PinpadManager.reversalFile().exists());
            BankJournal.Rec taken = bank.journal.records.get(bank.journal.records.size() - 1);
            assertFalse(taken.reversed);
            assertEquals(0, pm.getAutoreversalData());
            assertTrue(taken.reversed);
            pm.endTransaction();
            assertFalse(PinpadManager.reversalFile().exists());
        } finally {
            System.clearProperty("bank.drop");
        }
    }
}
