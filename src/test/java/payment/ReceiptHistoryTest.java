/*
 * Drives the receipt-sending and operation-history flows through the screens after one card
 * payment. It checks what the simulated bank host recorded: receipt notices in its journal and the
 * XML history requests in its request list. paid() must run first: it resets the process, stops
 * any running bank host so the payment lands in a new journal, logs in, pays 12.50, and returns
 * the host's request list. Later history requests are then read from the end of that list. send()
 * fills the receipt form and either expects a validation toast or submits it. tearDown restarts
 * the default bank host, since receiptFromComplete stops it.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.veldenia.mpos.SelectHistoryPeriodActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import app.data.ItemList;
import app.mpos.core.data.OperationRecord;
import bank.BankHost;
import bank.BankJournal;
import host.AppHost;

/** The jobs of "Receipt, history and operation info", from the start, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptHistoryTest {

    /**
     * Created by paid(); every helper and assertion reads it, so paid() must come first.
     */
    AppHost host;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("pinpad.card");
        BankHost.startDefault();
    }

    /** Logged in, one chip payment of 12.50 made: on its Complete screen. */
    private List<String> paid() throws Exception {
        Fixture.freshProcess();
        // running() can be null when no bank host is up, hence the check before stop().
        if (BankHost.running() != null)
            BankHost.running().stop(); // a new journal
        host = new AppHost().launch();
        assertTrue(host.runUntil("LoginActivity", 30));
        // Same wait as in login(): up to 20 s of simulated time in 0.05 s steps, ended once no
        // startup dialog is left.
        for (int i = 0; i < 400 && !host.dialogs().isEmpty(); i++)
            host.run(0.05);
        host.step("type editTextPassword " + Fixture.PASSWORD);
        host.step("tap blueButton");
        assertTrue(host.runUntil("MainMenuActivity", 30));
        System.setProperty("pinpad.card", "stubs/test-resources/cards/chip-pin.card");
        host.step("tap buttonPaymentLayout");
        host.step("pick lvTerminals 1");
        host.step("pick lvAccounts 0");
        host.step("type editTextAmount 12.50");
        // The long order text is shown whole on the operation info screen but cut short with "..."
        // in the history row.
        host.step("type editTextOrder Заказ 15: суп дня, салат, компот и хлеб ржаной");
        host.step("tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 40));
        // Later history requests appear at the end of this list, which is why tests keep it and
        // read its last element.
        return BankHost.running().requests;
    }

    private String text(String id) {
        View v = host.find(id, false);
        // Null for a missing, hidden or non-text view, so a null assertion passes both when the
        // view is absent and when it is not visible.
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private BankJournal.Notice notice() {
        List<BankJournal.Notice> n = BankHost.running().journal.notices;
        // Null until a receipt has reached the bank, which lets a test show that rejected sends
        // sent nothing.
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    private void send(String email, String phone, String toast) {
        String[] steps = { "type editTextEmail " + email, "type editTextPhone " + phone, "tap blueButton" };
        // With a toast given, the steps run through toastOf and the text it returns must match;
        // with null they only run, and the caller checks the result screen.
        if (toast != null)
            assertEquals(toast, host.toastOf(steps));
        else
            host.step(steps);
    }

    @Test
    public void receiptFromComplete() throws Exception {
        paid();
        // Read before leaving the Complete screen, to compare with the RRN the bank stores in the
        // notice.
        String rrn = text("rrn");
        host.step("tap blueButton");
        // Validation order: both fields empty, then a bad email, then a bad phone; a valid email
        // does not excuse a bad phone.
        send("", "", "Необходимо ввести адрес электронной почты и / или номер телефона");
        send("ivan@", "", "Синтаксическая ошибка в адресе электронной почты");
        send("", "12ab", "Синтаксическая ошибка в номере телефона");
        send("ivan@example.com", "12ab", "Синтаксическая ошибка в номере телефона");
        // None of the rejected attempts produced a notice at the bank.
        assertEquals(null, notice());
        send("", "+375291234567", null);
        assertTrue(host.runUntil("SendCheqResultActivity", 10));
        assertEquals("Чек отправлен", text("textViewSendChequeResult"));
        assertEquals(rrn, notice().rrn);
        assertEquals("+375291234567", notice().phone);
        // The untyped email is stored as an empty string, not null.
        assertEquals("", notice().email);
        // again, the host unreachable: its text
        host.step("back");
        // With the bank stopped, the result screen shows the connection error, with a trailing
        // period unlike the Complete screen's text.
        BankHost.running().stop();
        host.step("tap blueButton");
        assertTrue(host.runUntil("SendCheqResultActivity", 10));
        assertEquals("Ошибка соединения с сервером.", text("textViewSendChequeResult"));
        host.step("tap redButton");
        assertEquals("MainMenuActivity", host.topName());
    }

    @Test
    public void historyOperationInfoAndItsReceipt() throws Exception {
        List<String> requests = paid();
        String rrn = text("rrn");
        // A second record shares the purchase's regId and date but carries an unknown terminal, so
        // the history answer holds two records.
        BankJournal.Rec other = new BankJournal.Rec();
        BankJournal.Rec mine = BankHost.running().journal.records.get(0);
        other.regId = mine.regId; other.cati = "99999999"; other.operation = "Return"; other.date = mine.date; other.code = "0";
        BankHost.running().journal.records.add(other);
        host.step("tap redButton");
        Calendar c = Calendar.getInstance();
        // Taken before history opens, so both periods' end bounds must be at or after this moment.
        long now = c.getTimeInMillis();
        host.step("tap buttonHistoryLayout");
        SelectHistoryPeriodActivity period = (SelectHistoryPeriodActivity) host.top();
        // Today's midnight in local time is the expected start of the day period.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTimeInMillis(), period.dayPeriod.startMillis);
        assertTrue(period.dayPeriod.endMillis >= now && period.weekPeriod.endMillis >= now);
        // The week starts on Monday: step back one day at a time from today's midnight, two steps
        // on a Wednesday and none on a Monday.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            c.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(c.getTimeInMillis(), period.weekPeriod.startMillis);
        // chosen dates, with both pickers: nothing then
        host.step("pick lvOperations 2", "date etxt_fromdate 01.01.2020", "date etxt_todate 31.01.2020");
        assertEquals("31.01.2020", text("etxt_todate"));
        host.step("tap blueButton");
        assertTrue(host.runUntil("HistoryActivity", 10));
        // Whitespace between tags is removed so the check does not depend on how the request is
        // formatted; the range runs from 00:00:00 on the first day to 23:59:59 on the last.
        String rq = requests.get(requests.size() - 1).replaceAll(">\\s+<", "><");
        assertTrue(rq, rq.contains("<StartDt>2020-01-01T00:00:00</StartDt><EndDt>2020-01-31T23:59:59</EndDt>"));
        assertEquals("Операции за выбранный период не найдены", text("textViewNoOperations"));
        // The operation-choice prompt is hidden when nothing was found, so text() gives null.
        assertEquals(null, text("select_operation_text"));
        host.step("back");
        // the week: this terminal's payment, the unknown terminal's row skipped
        host.step("pick lvOperations 1");
        host.step("tap blueButton");
        assertTrue(host.runUntil("HistoryActivity", 10));
        rq = requests.get(requests.size() - 1).replaceAll(">\\s+<", "><");
        // The start date comes from the screen's own week start, formatted in the default time
        // zone.
        String from = new SimpleDateFormat("yyyy-MM-dd").format(period.weekPeriod.startMillis);
        assertTrue(rq, rq.contains("<StartDt>" + from + "T00:00:00</StartDt>") && rq.contains("T23:59:59</EndDt>"));
        // ItemList keeps both records the host returned, with the purchase second, while the
        // screen lists only one row.
        assertEquals(2, ItemList.items.size());
        OperationRecord rec = ItemList.items.get(1);
        assertEquals("MerchandisePurchase|" + rrn + "|" + mine.code + "|12.50|BYN|" + mine.cati,
                rec.operationName + "|" + rec.rrn + "|" + rec.responseCode + "|" + rec.amount + "|"
                        + rec.currencyAbbr + "|" + rec.cati);
        // The journal's date is reordered into day.month.year followed by everything from its
        // twelfth character on, the form the history row and the info screen use.
        String date = mine.date.substring(8, 10) + "." + mine.date.substring(5, 7) + "." + mine.date.substring(0, 4)
                + " " + mine.date.substring(11);
        assertTrue(host.screen(), host.screen().contains("1 rows\n    0: " + date + " | ************1234 | Кафе Центральное"
                + " | Заказ 15: суп дня, салат, компот и хлеб ... | 12.50 BYN\n"));
        host.step("pick lvOperations 0");
        assertEquals("OperationInfoActivity", host.topName());
        // The info screen joins the same date, the operation shown as a payment, the masked card,
        // code 0, the RRN and the amount with currency.
        assertEquals(date + "|Оплата|************1234|0|" + rrn + "|12.50 BYN",
                text("transactionDt") + "|" + text("operationName") + "|" + text("cardEmbossNumber") + "|"
                        + text("responseCode") + "|" + text("rrn") + "|" + text("orderAmount"));
        assertEquals("Заказ 15: суп дня, салат, компот и хлеб ржаной", text("orderDescription"));
        host.step("tap blueButton");
        // A receipt sent by email from the info screen reaches the bank with the same RRN.
        send("ivan@example.com", "", null);
        assertTrue(host.runUntil("SendCheqResultActivity", 10));
        assertEquals(rrn + "|ivan@example.com", notice().rrn + "|" + notice().email);
        host.step("tap redButton");
        assertEquals("MainMenuActivity", host.topName());
    }
}
