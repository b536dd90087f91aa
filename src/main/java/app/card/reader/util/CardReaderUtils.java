package app.card.reader.util;

import android.util.Log;

import app.data.ErrorReporter;
import app.emv.flow.BluetoothLink;
import app.emv.flow.ReaderException;
import app.emv.flow.WaitCallback;
import app.ui2.AmountFormatter;
import app.ui2.HexUtil;

import com.veldenia.mpos.config.Config;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pinpad.device.AppFlags;
import reader.emv.io.CardException;

/**
 * Static helpers of the card flows: result codes, the operation chosen in the main menu, the card
 * state written into the IFX fields 57154-57157, the pinpad screen, text for screens and the
 * 24-column receipt, and time.
 */
public final class CardReaderUtils {

    public static final String TAG = "CardReaderUtils";

    // Operations of the main menu.
    public static final int OPERATION_PAY = 0;
    public static final int OPERATION_RETURN = 1;
    public static final int OPERATION_HISTORY = 2;
    public static final int OPERATION_CLOSE_DAY = 3;
    public static final int OPERATION_CALL = 4;
    public static final int OPERATION_EXIT = 5;
    public static final int OPERATION_LOGOUT = 6;

    // IFX fields of the card state: IdentType, IdentReadMethod, IdentVerifyMethod, IdentVerifyEntity.
    public static final int FIELD_CARD_TYPE = 57154;
    public static final int FIELD_READ_METHOD = 57155;
    public static final int FIELD_VERIFY_METHOD = 57156;
    public static final int FIELD_VERIFY_ENTITY = 57157;
    public static final int FIELD_CVM_RESULT = 57194;

    // Kept apart from ErrorReporter, which the menu clears before it sets the operation.
    public static volatile int operation = OPERATION_PAY;

    private CardReaderUtils() {
    }

    // ---- result codes ----

    public static boolean isSuccess(int code) {
        return code == 0;
    }

    public static boolean isFailure(int code) {
        return code != 0;
    }

    public static boolean isError(int code) { return isFailure(code); }

    /**
     * True when no reversal was pending or the host took it (code 0).
     */
    public static boolean isAutoreversalOk(int code) {
        return code == 0;
    }

    // ---- operation state ----

    /**
     * 0 pay, 1 return, 2 history, 3 close day, 4 call, 5 exit, 6 logout.
     */
    public static void setOperation(int op) {
        operation = op;
    }

    public static int getMode() {
        return operation;
    }

    public static int getOperationType() { return getMode(); }

    public static boolean isRefund() {
        return operation == OPERATION_RETURN;
    }

    public static boolean isReturnMode() { return isRefund(); }

    /**
     * The payment type (chosen with the terminal and account) exists only for a payment.
     */
    public static boolean isPaymentTypeHidden() {
        return operation != OPERATION_PAY;
    }

    // ---- card state (IFX fields) ----

    /** IdentType: "ICCCard", "MagStripeCard", "ClessICC". */
    public static void setCardType(String type) {
        ErrorReporter.getInstance().set(FIELD_CARD_TYPE, type);
    }

    /** IdentReadMethod: "ICC", "MagStripe", "ClessICC", "ClessMagStripe". */
    public static void setCardMode(String mode) {
        ErrorReporter.getInstance().set(FIELD_READ_METHOD, mode);
    }

    /** IdentVerifyMethod: "OnlinePIN", "OfflinePIN", "Signature", "None". */
    public static void setCvmMethod(String method) {
        ErrorReporter.getInstance().set(FIELD_VERIFY_METHOD, method);
    }

    /** IdentVerifyEntity: "Authorizer", "ICC", "Acceptor", "NotAuthenticated". */
    public static void setCvmParty(String party) {
        ErrorReporter.getInstance().set(FIELD_VERIFY_ENTITY, party);
    }

    public static boolean isReadMethod(String mode) {
        return ErrorReporter.getInstance().get(FIELD_READ_METHOD).equals(mode);
    }

    public static boolean isVerifyMethod(String method) {
        return ErrorReporter.getInstance().get(FIELD_VERIFY_METHOD).equals(method);
    }

    /**
     * True when the card's type or its read method is the one named ("ClessICC": contactless).
     */
    public static boolean hasFeature(String feature) {
        return ErrorReporter.getInstance().get(FIELD_CARD_TYPE).equals(feature) || isReadMethod(feature);
    }

    /**
     * A chip card read from its stripe.
     */
    public static boolean isMagnetic() {
        return ErrorReporter.getInstance().get(FIELD_CARD_TYPE).equals("ICCCard") && isReadMethod("MagStripe");
    }

    /**
     * The card is handled as EMV (chip, contact or contactless) unless it was read as a stripe; so
     * also before the card is read.
     */
    public static boolean isEmvMode() {
        return !isReadMethod("MagStripe") && !isReadMethod("ClessMagStripe");
    }

    /**
     * A contactless card: no CVM of its own, and no second step on the reader once the card is
     * gone.
     */
    public static boolean isNoCvmRequired() {
        return ErrorReporter.getInstance().get(FIELD_CARD_TYPE).equals("ClessICC");
    }

    /**
     * The card verified the cardholder (offline PIN); CVM result 8, as the reader reports it.
     */
    public static void approveCard() {
        setCvmMethod("OfflinePIN");
        setCvmParty("ICC");
        ErrorReporter.getInstance().set(FIELD_CVM_RESULT, "8");
    }

    /**
     * The cardholder is not verified; CVM result 4, as the reader reports it.
     */
    public static void declineCard() {
        setCvmMethod("None");
        setCvmParty("NotAuthenticated");
        ErrorReporter.getInstance().set(FIELD_CVM_RESULT, "4");
    }

    /**
     * True when track 2 carries a service code (the 3 digits after YYMM past the last '=') whose
     * last digit asks for a PIN (0, 3, 5, 6).
     */
    public static boolean hasServiceCode(String track2) {
        if (track2 == null) {
            return false;
        }
        int eq = track2.lastIndexOf('=');
        if (eq < 0 || eq + 8 > track2.length()) {
            return false;
        }
        String serviceCode = track2.substring(eq + 5, eq + 8);
        for (int i = 0; i < serviceCode.length(); i++) {
            if (!Character.isDigit(serviceCode.charAt(i))) {
                return false;
            }
        }
        return "0356".indexOf(serviceCode.charAt(2)) >= 0;
    }

    /**
     * Today against an expiry date yyMMdd: above 0 when the card has expired, 0 on its last day
     * or for a date that is not yyMMdd, below 0 before.
     */
    public static int compareExpiry(String expiry) {
        if (expiry == null || !expiry.trim().matches("[0-9]{6}")) {
            return 0;
        }
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        return Integer.signum(today.compareTo(expiry.trim()));
    }

    // ---- pinpad ----

    /**
     * Shows the host's approval on the pinpad.
     */
    public static void approve(AppFlags device) throws IOException {
        show(device, "   Одобрено");
    }

    /**
     * Shows the host's refusal on the pinpad.
     */
    public static void decline(AppFlags device) throws IOException {
        show(device, "   Отклонено");
    }

    /**
     * Stops the card reader after a refusal; the screen keeps its text.
     */
    public static void resetPinpad(AppFlags device) throws IOException {
        checked(device).setActive(false);
    }

    /**
     * Clears the pinpad screen for the PIN prompt.
     */
    public static void prepareEntry(AppFlags device) throws IOException {
        checked(device).write(new byte[] { 0x01 });
    }

    /**
     * Shows the amount (or card number) and asks for the PIN.
     */
    public static void showPinPrompt(AppFlags device, String text) throws IOException {
        show(device, "Сумма: " + text + "\nВведите ПИН");
    }

    /**
     * PIN entry on the pinpad's keys, waited for through the device's result listener (the one
     * set before is put back). CardException when the cardholder cancels, ReaderException when the
     * pinpad gives no answer in time.
     */
    public static void enterPin(AppFlags device) throws IOException, ReaderException {
        AppFlags pinpad = checked(device);
        int[] result = { PIN_PENDING };
        AppFlags.ResultListener previous = pinpad.resultListener;
        pinpad.resultListener = new WaitCallback(result);
        try {
            pinpad.startPinEntry(PIN_MIN_LENGTH, PIN_MAX_LENGTH, PIN_TIMEOUT_SECONDS);
            long end = now() + (PIN_TIMEOUT_SECONDS + 5) * 1000L;
            synchronized (result) {
                while (result[0] == PIN_PENDING && now() < end) {
                    result.wait(Math.max(1, end - now()));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ReaderException("PIN entry interrupted");
        } finally {
            pinpad.resultListener = previous;
        }
        if (result[0] == PIN_PENDING) {
            throw new ReaderException("no answer to the PIN entry");
        }
        if (result[0] == AppFlags.LINK_LOST) {
            if (previous != null) {
                previous.onResult(AppFlags.LINK_LOST);
            }
            throw new IOException("pinpad link lost during PIN entry");
        }
        if (result[0] != AppFlags.PIN_ENTERED) {
            throw new CardException("PIN entry cancelled");
        }
    }

    private static final int PIN_PENDING = Integer.MIN_VALUE;
    public static final int PIN_MIN_LENGTH = 4;
    public static final int PIN_MAX_LENGTH = 12;
    public static final int PIN_TIMEOUT_SECONDS = 60;

    /**
     * The pinpad back at its idle screen, with no card session, before a screen writes to it.
     */
    public static void prepare(AppFlags device) throws IOException {
        checked(device).clear();
    }

    public static void ensureReady(AppFlags device) throws IOException { prepare(device); }

    /**
     * The pinpad back to idle (screen, card channel, unfinished loads dropped).
     */
    public static void resetStream(AppFlags device) throws IOException {
        checked(device).reset();
    }

    /**
     * Opens the card channel; a failure is only printed, like the caller's own open.
     */
    public static void openChannel(AppFlags device) {
        try {
            checked(device).open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the screen and the card reader session left on the channel.
     */
    public static void flushChannel(AppFlags device) throws IOException {
        checked(device).clear();
    }

    /**
     * Closes the card channel: the pinpad back to idle.
     */
    public static void closeChannel(AppFlags device) throws IOException {
        checked(device).reset();
    }

    public static void release(Closeable closeable) { closeQuietly(closeable); }

    /**
     * A new card read: the card state of an earlier attempt is dropped.
     */
    public static void resetReader() {
        ErrorReporter reporter = ErrorReporter.getInstance();
        reporter.remove(FIELD_CARD_TYPE);
        reporter.remove(FIELD_READ_METHOD);
        reporter.remove(FIELD_VERIFY_METHOD);
        reporter.remove(FIELD_VERIFY_ENTITY);
    }

    /**
     * True while a card is presented to the connected pinpad.
     */
    public static boolean isCardPresent() throws IOException {
        BluetoothLink link = BluetoothLink.instance;
        return checked(link == null ? null : link.getReader()).isCardPresent();
    }

    public static AppFlags checked(AppFlags device) throws IOException {
        if (device == null) {
            throw new IOException("pinpad not connected");
        }
        return device;
    }

    // Text on the pinpad screen: ISO-8859-5, cleared first.
    public static void show(AppFlags device, String text) throws IOException {
        checked(device).write(("\u0001" + text).getBytes("ISO-8859-5"));
    }

    // ---- text ----

    /**
     * An amount as shown: "1234.5" gives "1 234.50" (decimals up to the currency's exponent once
     * a configuration is loaded). Text that is not an amount is given as it is.
     */
    public static String formatAmount(String amount) {
        if (amount == null) {
            return "";
        }
        String plain = amount.replace(" ", "").replace(',', '.');
        if (!plain.matches("-?[0-9]*(\\.[0-9]*)?") || plain.replace("-", "").replace(".", "").length() == 0) {
            return amount.trim();
        }
        String sign = "";
        if (plain.startsWith("-")) {
            sign = "-";
            plain = plain.substring(1);
        }
        AmountFormatter formatter = new AmountFormatter();
        Config config = Config.instance;
        if (config != null && config.getCurrency() != null && config.getCurrency().exponent != null) {
            return sign + formatter.formatDisplay(plain);
        }
        return sign + formatter.groupThousands(formatter.ensureLeadingZero(plain), null);
    }

    /**
     * A value for the PIN prompt: a card number is grouped by four, anything else (the amount)
     * formatted as an amount.
     */
    public static String formatPan(String value) {
        String plain = value == null ? "" : value.replace(" ", "");
        if (!plain.matches("[0-9*]{12,19}")) {
            return formatAmount(value);
        }
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                grouped.append(' ');
            }
            grouped.append(plain.charAt(i));
        }
        return grouped.toString();
    }

    /**
     * A line of the 24-column receipt: the text centred in width, cut when longer.
     */
    public static String fit(String text, int width) {
        String s = text == null ? "" : text.trim();
        if (s.length() >= width) {
            return s.substring(0, width);
        }
        int left = (width - s.length()) / 2;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < left; i++) {
            line.append(' ');
        }
        line.append(s);
        while (line.length() < width) {
            line.append(' ');
        }
        return line.toString();
    }

    /**
     * The text right-aligned in width, filled on the left with pad; cut when longer.
     */
    public static String fit(String text, int width, char pad) {
        String s = text == null ? "" : text;
        if (s.length() >= width) {
            return s.substring(0, width);
        }
        StringBuilder line = new StringBuilder();
        while (line.length() + s.length() < width) {
            line.append(pad);
        }
        return line.append(s).toString();
    }

    /**
     * Logs (and gives) the first max bytes of data in hex under a label.
     */
    public static String dumpBytes(String label, byte[] data, int max) {
        String dump;
        if (data == null) {
            dump = label + ": <null>";
        } else {
            int n = Math.min(Math.max(max, 0), data.length);
            dump = label + " (" + data.length + " bytes): " + HexUtil.encodeHex(data, 0, n, false).trim()
                    + (n < data.length ? " ..." : "");
        }
        Log.d(TAG, dump);
        return dump;
    }

    // ---- time ----

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTime() { return now(); }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
