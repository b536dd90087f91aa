/*
 * Drives the close-of-day jobs through the screens of an AppHost and checks the Batch screen and
 * the status check behind them. login starts the app and gets past the login screen, pay and
 * closeDay then step from the main menu, and rows reads the Batch screen back as sorted strings so
 * a whole screen compares in one assertion. Each test first resets the app's static state with
 * Fixture.freshProcess, and tearDown clears the properties that choose the pinpad's card and a
 * bank flag.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.card.reader.util.CardReaderUtils;
import app.data.SettingsRegistry;
import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.payment.flow.StatusCheckTask;
import by.mtbank.mpos.R;
import com.veldenia.mpos.BatchActivity;
import com.veldenia.mpos.MainMenuActivity;
import host.AppHost;

/** The jobs of "Close of day", from the start, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class CloseDayTest {

    /**
     * Created anew by each login; the third test works without screens and leaves it null.
     */
    AppHost host;
    /**
     * Everything the host prints goes here; blockStatusThenPinpadNotReady searches it for how
     * TransparentActivity finished.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * System properties outlive the test in the same JVM, so without this a later test would read
     * the card file or bank flag set here.
     */
    @After
    public void tearDown() {
        System.clearProperty("pinpad.card");
        System.clearProperty("bank.flag");
    }

    private void login() {
        host = new AppHost();
        host.out = new PrintStream(log, true);
        host.launch();
        assertTrue(host.runUntil("LoginActivity", 30));
        // Waits up to 400 × 0.05 = 20 s of host time for start-up dialogs to close before the
        // password is typed.
        for (int i = 0; i < 400 && !host.dialogs().isEmpty(); i++)
            host.run(0.05);
        host.step("type editTextPassword " + Fixture.PASSWORD);
        host.step("tap blueButton");
        assertTrue(host.runUntil("MainMenuActivity", 30));
    }

    /** Menu -> the payment type chosen by the picks -> amount -> Complete. */
    private void pay(String amount, String... picks) {
        host.step("tap buttonPaymentLayout");
        // Each pick is one step command; their number varies because some terminals have no
        // account list, as with the second payment of the first test.
        host.step(picks);
        host.step("type editTextAmount " + amount);
        host.step("tap blueButton");
        assertTrue(host.runUntil("CompleteActivity", 40));
    }

    /** Menu -> close day -> Да -> the Batch screen. */
    private void closeDay() {
        host.step("tap buttonClosedayLayout");
        // Checks the question before answering it, so the positive tap is known to hit that
        // dialog.
        assertEquals("Закрыть день? Будут подведены итоги по всем терминалам.", text(host.find("confirmText", false)));
        host.step("tap confirmPositiveButton");
        assertTrue(host.runUntil("BatchActivity", 20));
    }

    /** The configuration's bank host, or a loopback port nothing serves (the shared host keeps running). */
    private static void host(boolean up) {
        // Changes only the port in the live configuration singleton, so it holds for the rest of
        // the test until set back or until Fixture.loggedIn loads the configuration again.
        com.veldenia.mpos.config.Config.instance.communication.host.port = up ? "18444" : "1";
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Each row of the Batch screen: its visible texts with ids, and its colour. */
    static List<String> rows(BatchActivity batch) {
        List<String> rows = new ArrayList<>();
        LinearLayout list = batch.findViewById(R.id.batchItemLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder b = new StringBuilder();
            // Only visible views are appended, each after a '|', with "(red)" when its text colour
            // is the main red.
            for (int id : new int[] { R.id.terminalName, R.id.purchaseCount, R.id.purchaseAmount, R.id.returnCount,
                    R.id.returnAmount, R.id.totalLabel, R.id.totalAmount }) {
                TextView v = row.findViewById(id);
                if (v.getVisibility() == View.VISIBLE)
                    b.append('|').append(v.getText()).append(v.getCurrentTextColor() == batch.getColor(R.color.colorMainRed) ? "(red)" : "");
            }
            // The row background must be a ColorDrawable or the cast fails; substring(1) drops the
            // '|' before the first text, giving e.g. Кафе
            // Центральное|1|+12.50|1|-2.00|Итого:|10.50 BYN|grey.
            rows.add(b.append(((ColorDrawable) row.getBackground()).getColor() == batch.getColor(R.color.colorMainWhite) ? "|white" : "|grey").substring(1));
        }
        // Natural string order makes the result independent of screen order: Другие sorts before
        // Кафе, and Кафе before Рассрочка, by their first Cyrillic letters.
        rows.sort(null);
        return rows;
    }

    @Test
    public void totalsPerTerminalThenAnEmptyBatch() {
        Fixture.freshProcess();
        System.setProperty("pinpad.card", "stubs/test-resources/cards/chip-pin.card");
        login();
        pay("12.50", "pick lvTerminals 1", "pick lvAccounts 0");
        // a return of part of it, as the return job leaves the value store
        CardReaderUtils.setOperation(1);
        // The return's amount goes in key 57159, the same key Fixture.order fills with an order's
        // amount.
        app.data.ErrorReporter.getInstance().set(57159, "2.00");
        assertEquals(0, PinpadManager.getInstance().exchange(3));
        PinpadManager.getInstance().endTransaction();
        // Leaves the Complete screen for the menu, where the next pay starts.
        host.step("tap redButton");
        pay("3.00", "pick lvTerminals 2"); // Другие карты: no account to choose
        host.step("tap redButton");
        closeDay();
        // The first terminal shows one purchase of 12.50 and one return of 2.00, so 12.50 − 2.00 =
        // 10.50; the other shows 3.00 and no returns.
        assertEquals("[Другие карты|1|+3.00|0|-0.00|Итого:|3.00 BYN|white, Кафе Центральное|1|+12.50|1|-2.00|Итого:|10.50 BYN|grey]",
                rows((BatchActivity) host.top()).toString());
        host.step("tap redButton");
        assertEquals("MainMenuActivity", host.topName());
        // On the second close both batches start again from zero, and the flag's text shows in red
        // on the Другие карты row in place of its total.
        System.setProperty("bank.flag", "30100004:Обратитесь в банк");
        closeDay();
        assertEquals("[Другие карты|0|+0.00|0|-0.00| Обратитесь в банк(red)|white, Кафе Центральное|0|+0.00|0|-0.00|Итого:|0.00 BYN|grey]",
                rows((BatchActivity) host.top()).toString());
    }

    @Test
    public void blockStatusThenPinpadNotReady() throws Exception {
        Fixture.freshProcess();
        File info = new File(RuntimeEnvironment.getApplication().getFilesDir(), "info");
        Files.write(info.toPath(), "1\nОплатите обслуживание".getBytes("windows-1251"));
        login();
        host.step("tap buttonClosedayLayout");
        assertEquals("Оплатите обслуживание", text(host.find("progressTextDetails", false)));
        host.step("tap progressButton");
        // After the message comes the confirmation, and the negative answer stays on the menu.
        host.step("tap confirmNegativeButton");
        // asked from outside (ready): the block status, then no question
        ((MainMenuActivity) host.top()).confirmCloseDay(true);
        host.pump();
        host.step("tap progressButton");
        assertTrue(host.runUntil("BatchActivity", 20));
        host.step("tap redButton");
        BluetoothLink.instance.getReader().close();
        // With the pinpad reader closed and the host on a dead port, the close goes through
        // message and confirmation yet returns to the menu.
        host(false);
        host.step("tap buttonClosedayLayout");
        host.step("tap progressButton");
        host.step("tap confirmPositiveButton");
        host.run(3);
        assertEquals("MainMenuActivity", host.topName());
        // The result 6 here matches the status StatusCheckTask gives in the next test with pinpad
        // and host both down.
        assertTrue(log.toString().contains("TransparentActivity finished: result 6 to MainMenuActivity"));
    }

    @Test
    public void statusRuleAndTheReplyOnTheBatchScreen() throws Exception {
        Fixture.freshProcess();
        Fixture.loggedIn();
        Fixture.connectPinpad("chip-pin.card");
        // Each pass changes one thing from the one before.
        int[] statuses = new int[4];
        for (int i = 0; i < 4; i++) {
            // pinpad and host up; host down; both down; pinpad down
            if (i == 1)
                host(false);
            // A null link singleton is what makes the pinpad count as down; pass 3 brings the host
            // back but keeps the link null.
            if (i == 2)
                BluetoothLink.instance = null;
            if (i == 3)
                host(true);
            StatusCheckTask task = new StatusCheckTask();
            task.execute();
            statuses[i] = task.status;
        }
        // Both down gives 6, host down alone gives 0, and pinpad down alone gives the same 5 as
        // both up.
        assertEquals("[5, 0, 6, 5]", java.util.Arrays.toString(statuses));
        // Cleared so only the two records parsed next are in the registry.
        SettingsRegistry.registry.clear();
        PinpadManager.readBatch("<BatchRec><TerminalId>30100003</TerminalId><Status><StatusCode>0</StatusCode></Status>"
                + "<TrnTotals><Operation>MerchandisePurchase</Operation><Count></Count><Amt></Amt></TrnTotals>"
                + "<TotalAmt>1234.5</TotalAmt><CurCode>BYN</CurCode></BatchRec><BatchRec><TerminalId>30100001</TerminalId>"
                + "<Status><StatusCode>1</StatusCode><StatusDesc>Блок</StatusDesc></Status><TotalAmt>7</TotalAmt></BatchRec>");
        app.data.Settings flagged = SettingsRegistry.registry.get("30100001");
        // The second record has no CurCode, so currency is empty text, hence the trailing '|'.
        assertEquals("1|Блок|7|", flagged.statusCode + "|" + flagged.statusDesc + "|" + flagged.totalAmount + "|" + flagged.currency);
        BatchActivity batch = Robolectric.buildActivity(BatchActivity.class).setup().get();
        // Empty Count and Amt show as "-" and "+- --- ---", and 1234.5 shows as 1 234.50 BYN; the
        // flagged terminal shows zero counts and its description in red instead of a total.
        assertEquals("[Кафе Центральное|-|+- --- ---|0|-0.00|Итого:|1 234.50 BYN|grey, Рассрочка Халва 3 мес.|0|+0.00|0|-0.00| Блок(red)|white]",
                rows(batch).toString());
    }
}
