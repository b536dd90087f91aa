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

    @Test
    public void historyReceiptAndCloseOfDay() {
        PinpadManager pm = PinpadManager.getInstance();
        // a purchase, a return of part of it, then a return above what is left
        Fixture.chipCard("20.00", "30100003");
        assertEquals(0, pm.exchange(1));
        String rrn = values.get(57176);
        app.card.reader.util.CardReaderUtils.setOperation(1);
        values.set(57159, "15.00");
        assertEquals(0, pm.exchange(3));
        values.set(57176, rrn);
        values.set(57159, "5.01");
        assertEquals(PinpadManager.ERROR_REFUSED, pm.exchange(3));
        assertEquals("13", values.get(57171));
        app.card.reader.util.CardReaderUtils.setOperation(2);
        // history by the card's last digits, purchases only
        values.clear();
        values.set(57160, "1234");
        values.set(57191, "MerchandisePurchase");
        assertEquals(0, pm.getResultCode());
        app.mpos.core.data.OperationRecord row = app.data.ItemList.items.get(0);
        assertEquals(rrn, row.merchantId);
        assertEquals("MerchandisePurchase", row.retrievalRefNo);
        assertEquals("30100003", row.cati);
        assertEquals("20.00", row.amount);
        // a receipt of it
        values.clear();
        values.set(57176, rrn);
        values.set(57188, "client@example.com");
        pm.resetSession();
        assertEquals("0", values.get(57171));
        assertEquals(rrn, bank.journal.notices.get(bank.journal.notices.size() - 1).rrn);
        // close of day: the terminal's totals, then an empty batch
        values.clear();
        assertEquals(0, pm.getResult());
        app.data.Settings totals = app.data.SettingsRegistry.registry.get("30100003");
        assertEquals("1", totals.findSetting("Return").value);
        assertEquals("15.00", totals.findSetting("Return").flags);
        assertEquals(0, pm.getResult());
        assertEquals("500", app.data.SettingsRegistry.registry.get("30100003").address);
        assertEquals("0.00", app.data.SettingsRegistry.registry.get("30100003").label);
    }
}
