package app.data;

import app.card.reader.util.CardReaderUtils;
import app.ui2.HexUtil;

import com.veldenia.mpos.config.Config;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The transaction value store: one shared map from a field code (57089, 57159, ...) to a value,
 * kept either as text or as bytes. Text reads give "" for an unset code.
 */
public class ErrorReporter {

    public static final Charset BYTE_CHARSET = Charset.forName("ISO-8859-1");

    public static ErrorReporter instance = null;

    public final Map<Integer, Object> values = new HashMap<Integer, Object>();

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    // ---- text ----

    /**
     * The value as text; bytes are read one char per byte. "" when unset.
     */
    public synchronized String get(int code) {
        Object value = values.get(code);
        if (value == null) {
            return "";
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, BYTE_CHARSET);
        }
        return (String) value;
    }

    public String getValue(int code) { return get(code); }

    public String getText(int code) { return get(code); }

    public String getString(int code) { return get(code); }

    public String getField(int code) { return get(code); }

    public String getSetting(int code) { return get(code); }

    public String describe(int code) { return get(code); }

    /**
     * Like get, but a value kept as bytes is given in hex (the AID, the magstripe CVM flags).
     */
    public synchronized String getValueOrEmpty(int code) {
        return values.get(code) instanceof byte[] ? getHexString(code) : get(code);
    }

    /**
     * A null value removes the code.
     */
    public synchronized void set(int code, String value) {
        if (value == null) {
            values.remove(code);
        } else {
            values.put(code, value);
        }
    }

    public void setValue(int code, String value) { set(code, value); }

    public void setString(int code, String value) { set(code, value); }

    public void setField(int code, String value) { set(code, value); }

    public void putString(int code, String value) { set(code, value); }

    public void report(int code, String value) { set(code, value); }

    public void put(int code, String value) { set(code, value); }

    // ---- bytes ----

    /**
     * The bytes are copied; a null array removes the code.
     */
    public synchronized void put(int code, byte[] value) {
        if (value == null) {
            values.remove(code);
        } else {
            values.put(code, value.clone());
        }
    }

    public void putBytes(int code, byte[] value) { put(code, value); }

    /**
     * A copy of the value's bytes (text gives its chars as bytes), or null when unset.
     */
    public synchronized byte[] getBytes(int code) {
        Object value = values.get(code);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return ((String) value).getBytes(BYTE_CHARSET);
    }

    /**
     * Stores the bytes a hex string ("01", "9F34") stands for; spaces are ignored.
     */
    public void putHex(int code, String hex) {
        put(code, hex == null ? null : HexUtil.hexToBytes(hex.replace(" ", "")));
    }

    /**
     * The value's bytes in compact upper-case hex, "" when unset.
     */
    public String getHexString(int code) {
        byte[] value = getBytes(code);
        return value == null ? "" : HexUtil.toHex(value, true);
    }

    // ---- presence ----

    /**
     * True when the code holds a non-empty value.
     */
    public synchronized boolean hasValue(int code) {
        Object value = values.get(code);
        if (value instanceof byte[]) {
            return ((byte[]) value).length > 0;
        }
        return value != null && ((String) value).length() > 0;
    }

    public boolean contains(int code) { return hasValue(code); }

    public synchronized void remove(int code) {
        values.remove(code);
    }

    /**
     * Fields of the login session that a new operation keeps: the password (57089), the pinpad id
     * (57090) and the TLS key store (57098). The menu clears the store before each operation and
     * blanks the password itself on exit and logout.
     */
    public static final int[] SESSION_FIELDS = { 57089, 57090, 57098 };

    /**
     * Drops every value but those of the login session (SESSION_FIELDS).
     */
    public synchronized void clear() {
        Map<Integer, Object> kept = new HashMap<Integer, Object>();
        for (int code : SESSION_FIELDS) {
            if (values.containsKey(code)) {
                kept.put(code, values.get(code));
            }
        }
        values.clear();
        values.putAll(kept);
    }

    public void reset() { clear(); }

    // ---- derived, as shown on screens and the receipt ----

    /**
     * The (masked) card number, 57160.
     */
    public String getCardNumber() {
        return get(57160);
    }

    /**
     * The amount 57159 as "1 234.50 BYN", with the terminal's currency.
     */
    public String getAmount() {
        return withSymbol(CardReaderUtils.formatAmount(get(57159)), currencySymbol());
    }

    /**
     * The original amount 57196 of the operation being returned, with its own currency 57198
     * when the history gave one, else the terminal's.
     */
    public String getOriginalAmount() {
        String symbol = hasValue(57198) ? get(57198) : currencySymbol();
        return withSymbol(CardReaderUtils.formatAmount(get(57196)), symbol);
    }

    /**
     * The date-time 57158 (yyyy-MM-ddTHH:mm:ss) as "dd.MM.yyyy HH:mm:ss" on a screen, or for
     * the receipt as one 24-column line with the date at the left and the time at the right.
     * "" when unset; a value in another form is given as it is.
     */
    public String getTransactionDate(boolean receipt) {
        String raw = get(57158).trim();
        if (raw.length() < 19 || raw.charAt(4) != '-' || raw.charAt(7) != '-' || raw.charAt(13) != ':') {
            return raw;
        }
        String date = raw.substring(8, 10) + "." + raw.substring(5, 7) + "." + raw.substring(0, 4);
        String time = raw.substring(11, 19);
        if (!receipt) {
            return date + " " + time;
        }
        StringBuilder line = new StringBuilder(date);
        while (line.length() + time.length() < 24) {
            line.append(' ');
        }
        return line.append(time).toString();
    }

    public String getResultLine(boolean receipt) { return getTransactionDate(receipt); }

    /**
     * The symbol code of the configured currency, "" while no configuration is loaded.
     */
    public static String currencySymbol() {
        Config config = Config.instance;
        if (config == null || config.getCurrency() == null || config.getCurrency().getSymbolCode() == null) {
            return "";
        }
        return config.getCurrency().getSymbolCode();
    }

    public static String withSymbol(String amount, String symbol) {
        if (amount.length() == 0 || symbol == null || symbol.length() == 0) {
            return amount;
        }
        return amount + " " + symbol;
    }
}
