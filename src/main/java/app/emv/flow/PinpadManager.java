package app.emv.flow;

import app.card.reader.util.CardReaderUtils;
import app.data.ErrorReporter;
import app.data.IccData;
import app.data.IfxMessageBuilder;
import app.data.ItemList;
import app.data.Settings;
import app.data.SettingsRegistry;
import app.data.XmlElement;
import app.error.CodedException;
import app.mpos.core.data.OperationRecord;
import app.net.BankConnection;
import app.settings.AppSettings;
import app.ui.BaseActivity;
import app.ui2.HexUtil;
import app.ui2.ScreenHolder;

import com.veldenia.mpos.SignatureActivity;
import com.veldenia.mpos.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pinpad.device.AppFlags;

/**
 * One manager over the connected pinpad (BluetoothLink.instance.getReader()). The fields reader,
 * flags, output, device, cardChannel, channel and controller are views of that same device;
 * getInstance() points them at the current one, so they follow a reconnect.
 */
public class PinpadManager {
    public static PinpadManager instance;

    /** Set again through setEnabled(true) on the way back to the device screen. */
    public static boolean enabled = false;
    /** Set by the device screen once it has reset the link; setEnabled(true) clears it. */
    public static boolean reconnectPending = false;

    /** Code of a missing pinpad or a failed exchange with it. */
    public static final int ERROR_NO_DEVICE = 131075;

    public AppFlags reader;
    public AppFlags flags;
    public AppFlags output;
    public AppFlags device;
    public AppFlags cardChannel;
    public AppFlags channel;
    public AppFlags controller;

    public static synchronized PinpadManager getInstance() {
        if (instance == null) {
            instance = new PinpadManager();
        }
        BluetoothLink link = BluetoothLink.instance;
        AppFlags current = link == null ? null : link.getReader();
        if (current != instance.reader) {
            instance.attach(current);
            // a newly connected pinpad: its id (57090) is known before the login screen reads it
            if (current != null) {
                instance.getId();
            }
        }
        return instance;
    }

    public final void attach(AppFlags current) {
        reader = current;
        flags = current;
        output = current;
        device = current;
        cardChannel = current;
        channel = current;
        controller = current;
    }

    // ---- device side -------------------------------------------------------------------------

    /**
     * The pinpad's serial number, also kept as field 57090. Without an answering pinpad the id
     * kept last is returned.
     */
    public String getId() {
        if (reader != null) {
            try {
                String serial = reader.getInfo().serialNumber;
                ErrorReporter.getInstance().set(57090, serial);
                return serial;
            } catch (Exception e) {
                // the reader library throws IOException without declaring it
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
            }
        }
        return ErrorReporter.getInstance().get(57090);
    }

    /**
     * 0 when the pinpad answers its status request, ERROR_NO_DEVICE otherwise.
     */
    public int getStatus() {
        if (reader == null) {
            return ERROR_NO_DEVICE;
        }
        try {
            // its code is the battery charge; an answer is all that is checked
            reader.getStatus();
            return 0;
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
            return ERROR_NO_DEVICE;
        }
    }

    /**
     * Back to idle: screen cleared, card channel closed, unfinished loads dropped.
     */
    public void reset() {
        if (reader == null) {
            return;
        }
        try {
            reader.reset();
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Clears the screen and ends the card reader session, leaving the link up.
     */
    public void release() {
        if (reader == null) {
            return;
        }
        try {
            reader.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the card channel.
     */
    public void open() throws IOException {
        connected().open();
    }

    /**
     * Connects the card reader.
     */
    public void connect() throws IOException {
        connected().connect();
    }

    /**
     * A payment cancelled by the user: the reader is made inactive and its session ended.
     */
    public void stop() {
        if (reader == null) {
            return;
        }
        try {
            reader.setActive(false);
            reader.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the manager; enabling also lets the next device screen reset the link again.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (value) {
            reconnectPending = false;
        }
    }

    public void setActive(boolean active) {
        if (reader == null) {
            return;
        }
        try {
            reader.setActive(active);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the card reader on the card still presented; the card gone meanwhile gives
     * ReaderStatusException.
     */
    public void startReader() throws IOException, ReaderCommandException, ReaderStatusException {
        AppFlags current = connected();
        current.open();
        current.connect();
        current.setActive(true);
        if (!current.isCardPresent()) {
            throw new ReaderStatusException("card not found");
        }
    }

    /**
     * Stops the card reader: inactive, session ended.
     */
    public void stopReader() throws IOException, ReaderCommandException, ReaderStatusException {
        AppFlags current = connected();
        current.setActive(false);
        current.clear();
    }

    /**
     * Ends a card step that failed: the pinpad goes back to idle.
     */
    public void finish() {
        reset();
    }

    /** The connected pinpad, or IOException when there is none. */
    public final AppFlags connected() throws IOException {
        if (reader == null) {
            throw new IOException("pinpad is not connected");
        }
        return reader;
    }

    // ---- card payment ------------------------------------------------------------------------

    /** Code of a host that gave no answer (connection, TLS or the reply lost), as BankConnection's. */
    public static final int ERROR_NO_HOST = 0x40001;
    /** Code of an answer that is not an approval. */
    public static final int ERROR_REFUSED = 1;

    public static final String CODE_NO_HOST = "Z3";
    public static final String TEXT_NO_HOST = "Ошибка соединения с сервером.";
    /** Requests and replies are windows-1251, as the request's XML header says. */
    public static final String IFX_CHARSET = "windows-1251";

    /** Card data objects read from the pinpad for the running transaction. */
    public final RecordReader records = new RecordReader(this);
    public final IccCache iccCache = new IccCache(this);

    /**
     * True once the request that left its reversal in files/reversal.xml (IfxMessageBuilder) was
     * answered, so endTransaction drops it; a purchase or return without an answer leaves it for
     * the next payment, which sends it first.
     */
    public boolean reversalSettled = false;

    /**
     * A card attempt begins: the results of an earlier attempt (reply, PIN block, signature, card
     * data) are dropped. A return keeps 57176, the RRN of the purchase it returns.
     */
    public void beginTransaction() {
        ErrorReporter values = ErrorReporter.getInstance();
        int[] fields = { 57171, 57173, 57175, 57163, 57164, 57168, 57184, 57194 };
        for (int field : fields) {
            values.remove(field);
        }
        if (!CardReaderUtils.isRefund()) {
            values.remove(57176);
        }
        iccCache.entries.clear();
    }

    /**
     * The card attempt ends: the card session on the pinpad is closed, and the reversal kept for
     * the request is dropped unless that request went without an answer.
     */
    public void endTransaction() {
        iccCache.entries.clear();
        if (reversalSettled) {
            reversalFile().delete();
            reversalSettled = false;
        }
        if (reader != null) {
            try {
                reader.setActive(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * EncMagData: the card's track 2 as the pinpad gives it encrypted under the data key; null
     * when the pinpad has none.
     */
    public byte[] getEncryptedTrack2() {
        try {
            IccData data = records.readRecord(AppFlags.TAG_ENCRYPTED_TRACK2);
            if (data == null) {
                return null;
            }
            iccCache.store(data);
            return data.value;
        } catch (CodedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The check value (hex) of the key in a pinpad slot (11: the data key, TEK_cv); "" when the
     * slot holds none or no pinpad answers.
     */
    public String getKeyCheckValue(int slot) {
        if (reader == null) {
            return "";
        }
        try {
            return HexUtil.toHex(reader.getKeyCheckValue(slot), true);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The cardholder signs on the phone: the current screen opens Signature (82) and this thread
     * waits until it is signed (57184) or left.
     */
    public void signOnDevice() {
        BaseActivity screen = ScreenHolder.getCurrent();
        if (screen == null) {
            return;
        }
        if (reader != null) {
            try {
                CardReaderUtils.show(reader, "Подпись клиента\nна телефоне");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        screen.runOnUiThread(new RefreshTask(this, screen));
        SignatureActivity.waitForSignature();
    }

    /**
     * Authorisation of a card read from its stripe: purchase, or return in the return flow.
     */
    public void prepareCard() {
        authorise();
    }

    /**
     * Authorisation of a chip card (contact or contactless): purchase, or return.
     */
    public void confirmCard() {
        authorise();
    }

    /**
     * After the card's result: an approved chip purchase or return is confirmed to the host with
     * an advice (op 2). Its answer does not change the result shown.
     */
    public void completeTransaction() {
        ErrorReporter values = ErrorReporter.getInstance();
        if (!values.get(57171).equals("0")) {
            return;
        }
        if (!CardReaderUtils.isReadMethod("ICC") && !CardReaderUtils.isReadMethod("ClessICC")) {
            return;
        }
        String code = values.get(57171);
        String text = values.get(57173);
        exchange(2);
        values.set(57171, code);
        values.set(57173, text);
    }

    /**
     * Reverses the operation just approved (the card declined it after the host): the reversal
     * kept in reversal.xml goes out, tried up to attempts times; unsent, it stays for the next
     * payment.
     */
    public void cancelTransaction(int attempts) {
        for (int i = 0; i < Math.max(1, attempts); i++) {
            if (!reversalFile().exists() || exchange(4) != ERROR_NO_HOST) {
                return;
            }
        }
    }

    /**
     * Sends the reversal left by a request that got no answer, before a new payment. 0 when none
     * was left or the host answered it (a reversal the host doesn't know is refused, which ends it
     * too); ERROR_NO_HOST when the host can't be reached, and the reversal stays.
     */
    public int sendPendingReversal() {
        if (!reversalFile().exists()) {
            return 0;
        }
        int code = exchange(4);
        return code == ERROR_NO_HOST ? code : 0;
    }

    private void authorise() {
        if (reader != null) {
            try {
                CardReaderUtils.show(reader, "   Авторизация\n   Подождите...");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        exchange(CardReaderUtils.isRefund() ? 3 : 1);
        if (reader != null) {
            try {
                String code = ErrorReporter.getInstance().get(57171);
                CardReaderUtils.show(reader, code.equals("0") ? "   Одобрено"
                        : code.equals(CODE_NO_HOST) ? "   Нет связи\n   с банком" : "   Отклонено");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static File reversalFile() {
        return new File(AppSettings.getInstance().filesDir, "reversal.xml");
    }

    /**
     * One request to the bank host of the configuration: IfxMessageBuilder.buildIfx(op) over
     * BankConnection, the reply read into the value store. 0 approved / done, ERROR_REFUSED for
     * another answer, ERROR_NO_HOST (57171 "Z3") when no answer came.
     */
    public int exchange(int op) {
        ErrorReporter values = ErrorReporter.getInstance();
        Config config = Config.instance;
        if (op <= 4) {
            values.set(57158, new SimpleDateFormat(IFX_DATE).format(new Date()));
        }
        if (config == null || values.getBytes(57098) == null) {
            return noHost();
        }
        BankConnection bank;
        try {
            bank = new BankConnection(config.getHostAddress(), config.getHostPort());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return noHost();
        }
        try {
            if (bank.connect(BankConnection.ServerType.MPServer) != 0 || bank.socket == null) {
                return noHost();
            }
            String request = IfxMessageBuilder.buildIfx(op);
            byte[] reply = null;
            if (bank.sendData(request.getBytes(IFX_CHARSET)) == 0) {
                reply = bank.receiveResponse();
            }
            // an advice needs no reversal; a purchase or return does until answered
            if (op <= 3) {
                reversalSettled = reply != null || op == 2;
            } else if (op == 4) {
                reversalSettled = reply != null;
            }
            if (reply == null) {
                return noHost();
            }
            return readReply(op, new String(reply, IFX_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            bank.disconnect();
        }
    }

    public static final String IFX_DATE = "yyyy-MM-dd'T'HH:mm:ss";

    private static int noHost() {
        ErrorReporter values = ErrorReporter.getInstance();
        values.set(57171, CODE_NO_HOST);
        values.set(57173, TEXT_NO_HOST);
        return ERROR_NO_HOST;
    }

    /** The reply element of each request: TrnAddRs, BatchCloseRs, TrnHistoryInqRs, TrnCustNotifyRs. */
    public static String replyName(int op) {
        switch (op) {
            case 5:
                return "BatchCloseRs";
            case 6:
                return "TrnHistoryInqRs";
            case 8:
                return "TrnCustNotifyRs";
            default:
                return "TrnAddRs";
        }
    }

    /** Text of the first element named tag in xml; "" when there is none. */
    public static String text(String xml, String tag) {
        XmlElement element = XmlElement.parse(tag, xml);
        return element.text == null ? "" : element.text.trim();
    }

    /** Every element named tag in xml, one after another (not nested in each other). */
    public static List<XmlElement> all(String xml, String tag) {
        List<XmlElement> found = new ArrayList<XmlElement>();
        int from = 0;
        while (true) {
            XmlElement element = new XmlElement(tag, "");
            int at = xml.indexOf(element.openingTag(), from);
            if (at < 0) {
                return found;
            }
            element = XmlElement.parse(tag, xml.substring(at));
            found.add(element);
            from = at + element.openingTag().length() + element.text.length() + element.closingTag().length();
        }
    }

    /**
     * Reads the host's reply: the ...Rs element's Status (StatusCode, StatusDesc) into 57171 and
     * 57173, then what the request asked for.
     */
    public int readReply(int op, String xml) {
        ErrorReporter values = ErrorReporter.getInstance();
        String rs = text(xml, replyName(op));
        XmlElement status = XmlElement.parse("Status", rs.isEmpty() ? xml : rs);
        String code = text(status.text, "StatusCode");
        String desc = text(status.text, "StatusDesc");
        if (code.isEmpty()) {
            code = "999";
            desc = desc.isEmpty() ? "Неверный ответ сервера" : desc;
        }
        if (op != 2) {
            values.set(57171, code);
            values.set(57173, desc);
        }
        if ((op == 1 || op == 3) && !rs.isEmpty()) {
            String authCode = text(rs, "AuthCode");
            String rrn = text(rs, "TrnRefId");
            String date = text(rs, "PostedDt");
            values.set(57175, authCode);
            if (!rrn.isEmpty()) {
                values.set(57176, rrn);
            }
            if (!date.isEmpty()) {
                values.set(57158, date);
            }
        }
        if (op == 5 && code.equals("0")) {
            readBatch(rs);
        }
        if (op == 6 && code.equals("0")) {
            readHistory(rs);
        }
        return code.equals("0") ? 0 : ERROR_REFUSED;
    }

    // ---- history, receipt, close of day --------------------------------------------------------

    /**
     * Close of day (op 5): the host closes the batch; its totals per terminal go into
     * SettingsRegistry (StatusCheckTask, BatchActivity).
     */
    public int closeDay() {
        SettingsRegistry.registry.clear();
        return exchange(5);
    }

    /**
     * History inquiry (op 6) with the period, card and operation filter of the value store; the
     * rows go into ItemList (ResultCheckTask, HistoryActivity).
     */
    public int requestHistory() {
        ItemList.items.clear();
        return exchange(6);
    }

    /**
     * Receipt notification (op 8): the host sends the receipt of 57176 to the email / phone given.
     */
    public void sendReceipt() {
        exchange(8);
    }

    /**
     * BatchRec per terminal: TerminalId, Status (StatusCode, StatusDesc: a label shown instead of
     * the total), TrnTotals per Operation (Count, Amt), TotalAmt, CurCode.
     */
    public static void readBatch(String rs) {
        for (XmlElement batch : all(rs, "BatchRec")) {
            XmlElement status = XmlElement.parse("Status", batch.text);
            Settings settings = new Settings(text(batch.text, "TerminalId"), text(batch.text, "TotalAmt"),
                    text(batch.text, "CurCode"), text(status.text, "StatusCode"), text(status.text, "StatusDesc"));
            for (XmlElement totals : all(batch.text, "TrnTotals")) {
                String operation = text(totals.text, "Operation");
                settings.totalsByOperation.put(operation, new Settings.Setting(operation,
                        text(totals.text, "Count"), text(totals.text, "Amt")));
            }
            SettingsRegistry.registry.put(settings.getTerminalId(), settings);
        }
    }

    /**
     * TrnRec per operation: TrnDt, TerminalId, Operation, CardEmbossNum, Amt, CurCode,
     * ClientTrnInfo, TrnRefId, Status (StatusCode: the operation's response code).
     */
    public static void readHistory(String rs) {
        for (XmlElement row : all(rs, "TrnRec")) {
            XmlElement record = new XmlElement("TrnRec");
            String[] names = { "TrnDt", "TerminalId", "Operation", "CardEmbossNum", "Amt", "CurCode",
                    "ClientTrnInfo", "TrnRefId", "StatusCode" };
            for (String name : names) {
                record.addChild(new XmlElement(name, text(row.text, name)));
            }
            OperationRecord operation = new OperationRecord();
            operation.transDate = record.findFirst("TrnDt").text;
            operation.cati = record.findFirst("TerminalId").text;
            operation.operationName = record.findFirst("Operation").text;
            operation.cardNumber = record.findFirst("CardEmbossNum").text;
            operation.amount = record.findFirst("Amt").text;
            operation.currencyAbbr = record.findFirst("CurCode").text;
            operation.desc = record.findFirst("ClientTrnInfo").text;
            operation.rrn = record.findFirst("TrnRefId").text;
            operation.responseCode = record.findFirst("StatusCode").text;
            ItemList.items.add(operation);
        }
    }

    // ---- taximeter -----------------------------------------------------------------------------

    /**
     * The taximeter acknowledged the final reply (op 03, with the receipt): the payment it asked
     * for is over, and the pinpad goes back to idle for the next one.
     */
    public void handleAck() {
        AppSettings.getInstance().paymentDone = true;
        reset();
    }
}
