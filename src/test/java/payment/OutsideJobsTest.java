/*
 * Drives payments asked for from outside the app, by a broadcast or a taximeter line, through the
 * screens of the host JobBase provides, and checks the replies. menu logs in and sends later host
 * output to printed, pay picks terminal and account once a request reaches the terminal choice,
 * lastResult finds the newest result broadcast, and out runs the host briefly and returns all
 * printed text. Each test starts from Fixture.freshProcess, and its properties are cleared
 * afterwards.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldenia.mpos.JobBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import pinpad.device.SimulatedPinpad;

/** The jobs of "Payments asked by another app or by a taximeter", from the start, on the screens. */
@RunWith(RobolectricTestRunner.class)
public class OutsideJobsTest extends JobBase {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void fresh() {
        Fixture.freshProcess();
    }

    @After
    public void properties() {
        System.clearProperty("taximeter");
        System.clearProperty("battery.exempt");
        System.clearProperty("pinpad.card");
    }

    private void menu(String card) {
        System.setProperty("pinpad.card", "stubs/test-resources/cards/" + card);
        login(1);
        // Attached only after login(1), so printed holds nothing from start-up or the login
        // screen.
        host.out = new PrintStream(printed, true);
        host.step("type editTextPassword " + Fixture.PASSWORD);
        host.step("tap blueButton");
        await("MainMenuActivity", 30);
    }

    /** After a payment is asked for: the terminal and rubles chosen, the card on the pinpad. */
    private void pay() {
        await("SelectTerminalActivity", 10);
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        await("CompleteActivity", 40);
    }

    private Intent lastResult() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Searches newest first and returns null if no result was broadcast, so a caller's
        // getStringExtra would then throw.
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.veldenia.mpos.action.ResultOperation".equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    private String out() {
        // Runs 0.3 s of host time first so pending output reaches the buffer; each call advances
        // time again.
        host.run(0.3);
        return printed.toString();
    }

    @Test
    public void broadcastPaymentThenExpiredCard() {
        menu("chip-pin.card");
        host.step("broadcast com.veldenia.mpos.action.PerformOperation OpType=KKSPayment Amount=15.00");
        pay();
        assertEquals("15.00 BYN", text(by.mtbank.mpos.R.id.orderAmount));
        assertEquals("0", lastResult().getStringExtra("RsCode"));
        // asked again over the Complete screen: back to the menu, the payment runs again
        System.setProperty("pinpad.card", "stubs/test-resources/cards/expired.card");
        // The card is swapped by property, and the second request arrives while the Complete
        // screen is on top.
        host.step("broadcast com.veldenia.mpos.action.PerformOperation OpType=KKSPayment Amount=7.00");
        await("SelectTerminalActivity", 10);
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        // Waits up to 150 × 0.1 = 15 s of host time for the expired-card message.
        for (int i = 0; i < 150 && !host.screen().contains("Истек срок действия карты!"); i++)
            host.run(0.1);
        host.step("tap progressButton");
        await("CompleteActivity", 10);
        // The refused payment still ends on the Complete screen, with RsCode 999 and its
        // description in the result.
        assertEquals("999", lastResult().getStringExtra("RsCode"));
        assertEquals("Невозможно выполнить операцию", lastResult().getStringExtra("RsDesc"));
    }

    @Test
    public void withoutBatteryExemptionRefused() {
        System.setProperty("taximeter", "on");
        menu("chip-pin.card");
        // Without battery.exempt the menu sends out the battery-optimisation request, and a
        // taximeter request is then refused: ACK, Отклонено on the pinpad, and a packet of 999
        // then the padded 1500.
        assertTrue(out().contains("outside intent from MainMenuActivity: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"));
        host.step("taximeter 01 1500");
        host.run(2);
        assertTrue(out(), out().contains("pinpad shows:    Отклонено"));
        assertTrue(out(), out().contains("taximeter got: 06 (ACK)"));
        assertTrue(out(), out().contains("taximeter got: packet (CRC ok): 999000000001500"));
    }

    @Test
    public void requestWithoutOperationTypeKeepsTheMenu() {
        System.setProperty("battery.exempt", "true");
        menu("chip-pin.card");
        host.step("broadcast com.veldenia.mpos.action.PerformOperation Amount=5.00");
        // A broadcast without OpType leaves the menu on top.
        assertEquals("MainMenuActivity", host.topName());
    }

    @Test
    public void taximeterPaysAndClosesTheDay() {
        System.setProperty("taximeter", "on");
        System.setProperty("battery.exempt", "true");
        menu("chip-pin.card");
        host.step("taximeter 01 2500");
        pay();
        host.run(1.5);
        assertTrue(out(), out().contains("taximeter got: 06 (ACK)"));
        assertTrue(out().contains("pinpad shows:    Выберите\\n   вид оплаты"));
        // The packet holds the padded 2500, then the first six characters of the RRN on the
        // Complete screen, then 000190000001.
        assertTrue(out().contains("packet (CRC ok): 000000000002500" + text(by.mtbank.mpos.R.id.rrn).substring(0, 6) + "000190000001"));
        host.step("taximeter 03 2500");
        host.run(2);
        // Only text from the last packet on is searched, so the receipt is the reply to the
        // request just sent.
        String receipt = out().substring(out().lastIndexOf("packet (CRC ok)"));
        assertTrue(receipt, receipt.contains("Карт-чек") && receipt.contains("Сумма:         25.00 BYN"));
        host.step("taximeter raw 06");
        host.run(0.5);
        // A raw 06 from the taximeter clears the pinpad display.
        assertEquals("", SimulatedPinpad.getInstance().getDisplayText());
        // Marks where the replies to the three bad inputs begin.
        int at = out().length();
        host.step("taximeter raw 313131");
        host.step("taximeter 01 1500 crc=bad");
        host.step("taximeter 01 1500 key=16");
        host.run(1);
        String nacks = out().substring(at);
        // split drops trailing empty pieces, so 3 pieces means two or three NACKs, and there must
        // be no ACK at all.
        assertEquals(nacks, 3, nacks.split("15 \\(NACK\\)").length);
        assertTrue(nacks, !nacks.contains("06 (ACK)"));
        host.step("taximeter 21");
        await("BatchActivity", 20);
        // The taximeter's 21 leads to the Batch screen with a purchase amount shown.
        assertTrue(host.screen(), host.screen().contains("[purchaseAmount] +"));
        // a payment chosen on the screens: the pinpad asks for the payment's data
        host.step("tap redButton");
        host.step("tap buttonPaymentLayout");
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        assertTrue(out().contains("pinpad shows:  Введите\\n данные платежа"));
    }
}
