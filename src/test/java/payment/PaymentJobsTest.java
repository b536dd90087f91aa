/*
 * Drives card payments end to end through the app's screens under Robolectric, using an AppHost
 * that launches the app and runs typed steps by view id (tap, pick, type, back). Each result is
 * checked against the screen texts, the pinpad's shown texts, and the simulated bank host's
 * journal and requests. login() must run first in each scenario, because it resets the process and
 * creates the host that every helper reads. pay() then walks the menu, terminal row 1, account row
 * 0, amount, order text and confirmation. The card file and the bank's limit and drop setting are
 * passed as system properties before the steps that depend on them; tearDown clears them and
 * restarts the default bank host. The last test skips AppHost and drives SelectTerminalActivity's
 * idle timeout directly on the main looper.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.veldenia.mpos.SelectTerminalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import app.settings.AppSettings;
import bank.BankHost;
import bank.BankJournal;
import host.AppHost;
import pinpad.device.SimulatedPinpad;

/** The jobs of "Card payment with bank authorisation", from the start, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Set by login(); text(), pay() and the assertions all read it, so they need login() to have
     * run in the same test.
     */
    AppHost host;

    @After
    public void tearDown() throws Exception {
        // Cleared after every test so one scenario's card, limit or drop setting does not leak
        // into the next.
        System.clearProperty("pinpad.card");
        System.clearProperty("bank.limit");
        System.clearProperty("bank.drop");
        // Restarted because hostUnreachableThenAReversalFirst stops the running bank host, and
        // later tests expect one to be up.
        BankHost.startDefault();
    }

    /** From the launcher to the main menu, logged in with the merchant's password. */
    private AppHost login() {
        // Resets process state before a new AppHost is built, so each test starts from a launch
        // rather than from the previous test's screens.
        Fixture.freshProcess();
        host = new AppHost().launch();
        assertTrue(host.runUntil("LoginActivity", 30));
        // Waits up to 400 × 0.05 s = 20 s of simulated time for the startup dialogs to go away,
        // and stops early once none are left, before the password is typed.
        for (int i = 0; i < 400 && !host.dialogs().isEmpty(); i++) {
            host.run(0.05);
        }
        host.step("type editTextPassword " + Fixture.PASSWORD);
        host.step("tap blueButton");
        assertTrue(host.runUntil("MainMenuActivity", 30));
        return host;
    }

    /** Menu -> Кафе Центральное -> Рубли -> amount -> the card on the pinpad -> Complete. */
    private void pay(String card, String amount) {
        // Set before the first tap so the pinpad reads this card file when the payment reaches it.
        System.setProperty("pinpad.card", "stubs/test-resources/cards/" + card);
        host.step("tap buttonPaymentLayout");
        // Row 1 is the terminal whose name the Complete screen is expected to show; row 0 leads to
        // the loan-type screen instead.
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        host.step("type editTextAmount " + amount);
        host.step("type editTextOrder Заказ 15");
        host.step("tap blueButton");
        // The result is not asserted here; callers check the top screen or its texts, so a run
        // that stops short shows up there.
        host.runUntil("CompleteActivity", 40);
    }

    private String text(String id) {
        // Gives null rather than throwing when no view with this id is found, so assertions can
        // compare against null.
        TextView v = (TextView) host.find(id, false);
        return v == null ? null : v.getText().toString();
    }

    /**
     * The newest journal record is the one the last payment produced; an empty journal makes
     * get(-1) throw.
     */
    private BankJournal.Rec last() {
        BankJournal journal = BankHost.running().journal;
        return journal.records.get(journal.records.size() - 1);
    }

    @Test
    public void paymentTypeAmountAndApprovedChip() {
        login();
        host.step("tap buttonPaymentLayout");
        // The terminal list offers row 0 and row 2 by the names this assertion lists.
        assertTrue(host.screen().contains("0: Халва") && host.screen().contains("2: Другие карты"));
        host.step("pick lvTerminals 0");
        assertEquals("SelectLoanTypeActivity", host.topName());
        host.step("back");
        host.step("pick lvTerminals 1");
        assertEquals("SelectAccountTypeActivity", host.topName());
        host.step("pick lvAccounts 0");
        // Confirming with no amount typed raises this toast and stays on the amount screen.
        assertEquals("Необходимо ввести сумму", host.toastOf("tap blueButton"));
        // Three backs return to the main menu, because pay() starts with the menu's payment
        // button.
        host.step("back");
        host.step("back");
        host.step("back");
        pay("chip-pin.card", "12.50");
        assertEquals("CompleteActivity", host.topName());
        assertEquals("0", text("responseCode"));
        assertEquals("Одобрено", text("textResponseCodeDescription"));
        assertEquals("Кафе Центральное", text("terminalName"));
        assertEquals("************1234", text("orderCardEmbossNumber"));
        assertEquals("IVANOV/IVAN", text("orderCardholder"));
        assertEquals("12.50 BYN", text("orderAmount"));
        // The RRN on screen must be the one the bank host wrote for this payment.
        assertEquals(last().rrn, text("rrn"));
        assertEquals("Отправить чек", text("blueButton"));
        // The approval text also reaches the pinpad display, with its three leading spaces.
        assertTrue(SimulatedPinpad.getInstance().getShownTexts().contains("   Одобрено"));
    }

    @Test
    public void aboveTheLimitDeclinedWithTheHostsText() {
        // A limit of 10.00 is below the 12.50 paid, so the bank declines with code 61 and its own
        // added text, shown with a leading space.
        System.setProperty("bank.limit", "10.00");
        login();
        pay("chip-pin.card", "12.50");
        assertEquals("61", text("responseCode"));
        assertEquals("Отказ", text("textResponseCodeDescription"));
        assertEquals(" превышен лимит суммы операции", text("textResponseCodeAddDescription"));
    }

    @Test
    public void stripeWithSignatureAndContactless() {
        login();
        // Walked step by step instead of via pay(), because this card stops on the signature
        // screen before Complete, and no order text is typed.
        System.setProperty("pinpad.card", "stubs/test-resources/cards/magstripe.card");
        host.step("tap buttonPaymentLayout");
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        host.step("type editTextAmount 7.80");
        host.step("tap blueButton");
        assertTrue(host.runUntil("SignatureActivity", 20));
        host.step("tap redButton");
        host.step("tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 20));
        assertEquals("0", text("responseCode"));
        // The bank records how the cardholder was verified; a stripe payment here goes through a
        // signature.
        assertEquals("Signature", last().verifyMethod);
        // Red on Complete returns to the main menu, so pay() can start the contactless payment
        // from there.
        host.step("tap redButton");
        assertTrue(host.runUntil("MainMenuActivity", 10));
        pay("contactless.card", "3.00");
        assertEquals("0", text("responseCode"));
        assertEquals("ClessICC", last().readMethod);
    }

    @Test
    public void expiredAndUnreadableCards() {
        login();
        System.setProperty("pinpad.card", "stubs/test-resources/cards/expired.card");
        host.step("tap buttonPaymentLayout");
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        host.step("type editTextAmount 5.00");
        host.step("tap blueButton");
        // Three simulated seconds are enough for the expired card to be read and the progress
        // screen to show its message.
        host.run(3);
        assertEquals("Истек срок действия карты!", text("progressText"));
        // Back on the order form with the amount still filled in, so blue alone submits again
        // after the card is swapped.
        host.step("tap progressButton");
        assertEquals("FilloutPayOrderActivity", host.topName());
        // Swapped before the retry; an unreadable chip first shows the re-present message, then
        // ends on the signature screen.
        System.setProperty("pinpad.card", "stubs/test-resources/cards/unreadable-chip.card");
        host.step("tap blueButton");
        host.run(2);
        assertEquals("Карта не прочиталась!", text("progressText"));
        assertEquals("Предъявите карту снова", text("progressTextDetails"));
        assertTrue(host.runUntil("SignatureActivity", 30));
        host.step("tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 20));
        assertEquals("0", text("responseCode"));
        // The payment still completes after the chip read fails, and the bank records it as a
        // stripe read.
        assertEquals("MagStripe", last().readMethod);
    }

    @Test
    public void hostUnreachableThenAReversalFirst() throws Exception {
        login();
        // With the bank host stopped, the payment ends on Complete with code Z3 and the
        // connection-error text.
        BankHost.running().stop();
        pay("chip-pin.card", "2.00");
        assertEquals("Z3", text("responseCode"));
        assertEquals("Ошибка соединения с сервером", text("textResponseCodeDescription"));
        host.step("tap redButton");
        // Kept in a variable so its request list can be inspected after the later payments.
        BankHost bank = BankHost.startDefault();
        System.setProperty("bank.drop", "1");
        pay("chip-pin.card", "3.00");
        assertEquals("Z3", text("responseCode"));
        // The bank journaled the 3.00 payment although the app shows Z3, and the app leaves
        // reversal.xml behind in its files dir.
        BankJournal.Rec lost = last();
        assertTrue(new File(AppSettings.getInstance().filesDir, "reversal.xml").exists());
        host.step("tap redButton");
        pay("chip-pin.card", "4.00");
        assertEquals("0", text("responseCode"));
        // The next payment first reverses the lost one: the Reversal request is the third from the
        // end, and two more requests follow it for the 4.00 payment.
        assertTrue(lost.reversed);
        assertTrue(bank.requests.get(bank.requests.size() - 3).contains("<Operation>Reversal</Operation>"));
    }

    @Test
    public void blockStatusShownFirst() throws Exception {
        login();
        // The info file holds a first line of 1 and then the message, written in windows-1251.
        FileOutputStream out = new FileOutputStream(new File(AppSettings.getInstance().filesDir, "info"));
        out.write("1\nОплатите обслуживание до 20 числа".getBytes(Charset.forName("windows-1251")));
        out.close();
        // the menu reads the info file when it is created: the app closed and started again (the
        // stored password logs in by itself)
        host.step("tap buttonExitLayout", "tap confirmPositiveButton", "start");
        assertTrue(host.runUntil("MainMenuActivity", 30));
        host.step("tap buttonPaymentLayout");
        // Before the terminal list, a progress screen shows the warning heading and the info
        // file's second line.
        assertEquals("!!! Внимание !!!", text("progressText"));
        assertEquals("Оплатите обслуживание до 20 числа", text("progressTextDetails"));
        host.step("tap progressButton");
        assertEquals("SelectTerminalActivity", host.topName());
    }

    @Test
    public void paymentTypeTimeoutCountsFromTheLastResume() throws Exception {
        // No AppHost here: the activity is built directly, so simulated time is controlled only by
        // the main looper.
        Fixture.freshProcess();
        Fixture.loggedIn();
        ActivityController<SelectTerminalActivity> c = Robolectric.buildActivity(SelectTerminalActivity.class).setup();
        // Forty seconds pass, then a pause and resume. Had the timeout counted from setup, 70 s
        // would have passed by the first check; the test expects the screen to be alive 30 s after
        // the resume and finishing by 61 s.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        c.pause().resume(); // back from another app
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(c.get().isFinishing());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(c.get().isFinishing());
    }
}
