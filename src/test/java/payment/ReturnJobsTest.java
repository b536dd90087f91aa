/*
 * Drives the return flow through the screens: finding a purchase by the card's last four digits,
 * returning part of it, and the block message shown before the return and history screens.
 * login(pay) resets the process, launches AppHost with its output silenced unless the "show"
 * property is true, and empties the bank journal. It then logs in and, when asked, pays 12.50 with
 * the chip card and goes back to the menu, so journal record 0 is that purchase. search() opens
 * the return screen and waits for the host's answer. tearDown deletes the info file the block test
 * writes.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import bank.BankHost;
import bank.BankJournal;
import host.AppHost;

/** The jobs of "Return of a payment", from the start, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ReturnJobsTest {

    AppHost host;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("pinpad.card");
        // Deleted so later tests in the same run do not see the block message before the return or
        // history screens.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "info").delete();
    }

    /** Logged in, the bank host's journal emptied; paid 12.50 by card ...1234 when asked. */
    private void login(boolean pay) throws Exception {
        Fixture.freshProcess();
        System.setProperty("pinpad.card", "stubs/test-resources/cards/chip-pin.card");
        host = new AppHost();
        // Boolean.getBoolean is true only when the property is set to "true"; otherwise the host's
        // output goes to a buffer that nothing reads.
        host.out = Boolean.getBoolean("show") ? System.out : new PrintStream(new ByteArrayOutputStream());
        host.launch();
        // Emptied so rec(0) is this test's purchase and rec(1) its return.
        host.bank.journal.records.clear();
        assertTrue(host.runUntil("LoginActivity", 30));
        for (int i = 0; i < 400 && !host.dialogs().isEmpty(); i++)
            host.run(0.05);
        host.step("type editTextPassword " + Fixture.PASSWORD, "tap blueButton");
        assertTrue(host.runUntil("MainMenuActivity", 30));
        if (!pay)
            return;
        host.step("tap buttonPaymentLayout", "pick lvTerminals 1", "pick lvAccounts 0", "type editTextAmount 12.50",
                "type editTextOrder Заказ 15", "tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 40));
        // Back to the menu, because search() starts with the menu's return button.
        host.step("tap redButton");
    }

    private String text(String id) {
        // No null check: a missing view fails the test with an exception.
        return ((TextView) host.find(id, false)).getText().toString();
    }

    /** Menu -> Возврат -> digits -> the host's search. */
    private void search(String digits) {
        host.step("tap buttonReturnLayout", "type editTextLastDigits " + digits, "tap blueButton");
        // Two simulated seconds for the host's search answer to arrive.
        host.run(2);
    }

    private BankJournal.Rec rec(int i) {
        return BankHost.running().journal.records.get(i);
    }

    @Test
    public void searchByTheLastDigits() throws Exception {
        login(true);
        // Three digits are rejected with a toast and the screen stays, so the next step types the
        // digits again.
        assertEquals("Необходимо ввести последние 4 цифры номера карты",
                host.toastOf("tap buttonReturnLayout", "type editTextLastDigits 123", "tap blueButton"));
        host.step("type editTextLastDigits 9999", "tap blueButton");
        host.run(2);
        assertEquals("HistoryActivity", host.topName());
        assertEquals("Операции для возврата не найдены", text("textViewNoOperations"));
        host.step("back", "type editTextLastDigits 1234", "tap blueButton");
        host.run(2);
        assertEquals("Выберите операцию для возврата", text("select_operation_text"));
        assertTrue(host.screen(), host.screen().contains("0: ") && host.screen().contains("Заказ 15 | 12.50 BYN"));
        String rq = BankHost.running().requests.get(BankHost.running().requests.size() - 1);
        // All whitespace is removed, so the checked tags are compared as one joined string.
        rq = rq.replaceAll("\\s", "");
        // The search asks for purchases and excludes returns, so a return is never offered for
        // returning.
        assertTrue(rq, rq.contains("<Operation>MerchandisePurchase") && rq.contains("<Exclude><Operation>Return"));
    }

    @Test
    public void returnWithinWhatIsLeftOfThePurchase() throws Exception {
        login(true);
        search("1234");
        host.step("pick lvOperations 0");
        assertEquals("Кафе Центральное", text("paymentType"));
        assertEquals("Заказ 15", text("orderDescription"));
        // The card is shown in groups of four with a trailing space.
        assertEquals("**** **** **** 1234 ", text("orderCardEmbossNumber"));
        assertEquals("12.50 BYN", text("orderOrigAmount"));
        // The amount field starts with the whole original amount.
        assertEquals("12.50", text("editTextAmount"));
        assertEquals("Необходимо ввести сумму не превышающую сумму оригинальной операции",
                host.toastOf("type editTextAmount 12.51", "tap blueButton"));
        assertEquals("Необходимо ввести сумму", host.toastOf("type editTextAmount 0.00", "tap blueButton"));
        host.step("type editTextAmount 5.00", "tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 40));
        assertEquals("0", text("responseCode"));
        assertEquals("5.00 BYN", text("orderAmount"));
        BankJournal.Rec purchase = rec(0), ret = rec(1);
        assertEquals("Return", ret.operation);
        assertEquals(purchase.rrn, ret.originalRrn);
        assertEquals(ret.rrn, text("rrn"));
        // The second-to-last request is the Return; the last one follows it after the return.
        String rq = BankHost.running().requests.get(BankHost.running().requests.size() - 2).replaceAll("\\s", "");
        assertTrue(rq, rq.contains("<Operation>Return") && rq.contains("9C0120"));
        // 7.50 left: 8.00 declined by the host, the return itself not offered again
        host.step("tap redButton");
        search("1234");
        assertTrue(host.screen(), host.screen().contains("1 rows"));
        host.step("pick lvOperations 0", "type editTextAmount 8.00", "tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 40));
        // 12.50 − 5.00 = 7.50 is left, so 8.00 is declined with code 13 and a text naming the
        // 7.50.
        assertEquals("13", text("responseCode"));
        assertTrue(text("textResponseCodeAddDescription").contains("больше остатка оплаты 7.50"));
    }

    @Test
    public void blockStatusBeforeReturnAndHistory() throws Exception {
        // Written before login(false), so the file exists when the menu is created.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "info").toPath(),
                "1\nОплатите обслуживание до 20 числа".getBytes("windows-1251"));
        login(false);
        host.step("tap buttonReturnLayout");
        assertEquals("Оплатите обслуживание до 20 числа", text("progressTextDetails"));
        host.step("tap progressButton");
        // After the message is acknowledged, the return screen opens as it would without one.
        assertEquals("ReturnActivity", host.topName());
        host.step("back", "tap buttonHistoryLayout");
        assertEquals("!!! Внимание !!!", text("progressText"));
        host.step("tap progressButton");
        assertEquals("SelectHistoryPeriodActivity", host.topName());
    }
}
