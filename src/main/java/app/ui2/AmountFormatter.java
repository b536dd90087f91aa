/*
 * Converts amount strings between the grouped form the user edits, such as "1 234.50", and plain
 * forms without group separators. Separator characters come from the shared symbols object, and
 * the fraction length comes from the configured currency exponent. Methods given a
 * PositionListener shift a cursor with each character they insert or delete, which keeps the text
 * and caret aligned.
 */
package app.ui2;

import com.veldenia.mpos.config.Config;

public class AmountFormatter {

    /**
     * Has no methods. Each formatter method that takes one casts a non-null listener to
     * AmountTextWatcher.CursorTracker, so only that type may be passed.
     */
    public interface PositionListener {}

    public static class FormatSymbols {
        public Character decimal = '.';
        public Character groupSeparator = ' ';

        public String decimalString() { return decimal + ""; }
        public String spaceString() { return groupSeparator + ""; }
    }

    public FormatSymbols symbols;

    public AmountFormatter() {
        symbols = new FormatSymbols();
    }

    public String integerPart(String amount) {
        if (null == amount) {
            return amount;
        }

        int index = amount.indexOf(symbols.decimalString());
        // Splits at the first decimal separator, so "1 234.5" gives "1 234". Text without a
        // separator is all integer part.
        return index >= 0? amount.substring(0, index) : amount;
    }

    public String fractionPart(String amount) {
        if (null == amount) {
            return amount;
        }

        int index = amount.indexOf(symbols.decimalString());
        return index >= 0? amount.substring(index + 1) : "";
    }

    public String removeSpaces(String amount, PositionListener pl)
    {
        if (null == amount) {
            return amount;
        }

        StringBuilder builder = new StringBuilder(amount);
        int index = 0;
        // The index is not advanced after a delete, because the next character slides into that
        // slot. The tracker is told first and steps left only for characters before it, so "1 234"
        // with cursor 5 gives "1234" with cursor 4.
        while ((index = builder.indexOf(symbols.spaceString(), index)) >= 0) {
            if (pl != null) {
                ((AmountTextWatcher.CursorTracker) pl).adjustCursor(index);
            }
            builder.deleteCharAt(index);
        }

        return builder.toString();
    }

    public String stripSpaces(String amount)
    {
        return removeSpaces(amount, null);
    }

    public String groupThousands(String amount, PositionListener pl)
    {
        if (null == amount) {
            return amount;
        }

        String ip = integerPart(amount);
        // The length counts every character, so the input must not already hold group separators.
        int len = ip.length();

        if (len <= 3) {
            return amount;
        }

        StringBuilder builder = new StringBuilder(amount);
        char ch;
        int n = 3;

        // Walks left from the end of the integer part and inserts a separator before each group of
        // three digits; ++len offsets the loop's decrement after an insert. "12345.6" becomes "12
        // 345.6" and "1234567" becomes "1 234 567".
        for (; len>0; --len) {
            if (--n < 0) {
                ch = ' ';
                if (pl != null) {
                    AmountTextWatcher.CursorTracker t = (AmountTextWatcher.CursorTracker) pl;
                    // An insert before the cursor pushes it one place right.
                    if (len < t.cursor) {
                        ++t.cursor;
                    }
                }
                builder.insert(len, ch);
                ++len;
                n = 3;
            }
        }

        amount = builder.toString();

        return amount;
    }

    public String normalizeAmount(String amount)
    {
        if (null == amount) {
            return amount;
        }
        // Yields minor units as bare digits: with exponent 2, "1 234.5" becomes "1234.50" and then
        // "123450", and ".5" becomes "050".
        amount = ensureLeadingZero(stripSpaces(amount));
        amount = padDecimals(amount);
        int decIndex = amount.indexOf(symbols.decimal);
        if (decIndex >= 0) {
            StringBuilder builder = new StringBuilder(amount);
            builder.deleteCharAt(decIndex);
            amount = builder.toString();
        }
        return amount;
    }

    /**
     * Produces the form shown after editing. With exponent 2, "007.5" becomes "7.50". Leading
     * zeros are dropped until a zero sits directly before the separator, so "0.5" keeps its zero,
     * or one digit is left, so "00" becomes "0" with exponent 0.
     */
    public String formatDisplay(String amount)
    {
        amount = padDecimals(ensureLeadingZero(stripSpaces(amount)));
        if (amount != null && integerPart(amount).length() > 1) {
            StringBuilder builder = new StringBuilder(amount);
            while((builder.length() > 1) && (builder.charAt(0) == '0') && (builder.indexOf(symbols.decimalString()) != 1)) {
                builder.deleteCharAt(0);
            }
            amount = builder.toString();
        }
        amount = groupThousands(amount, null);
        return amount;
    }

    public String removeDecimalPoint(String amount, PositionListener pl)
    {
        if (null == amount) {
            return amount;
        }

        int decIndex = amount.indexOf(symbols.decimal);
        if (decIndex < 0) {
            return amount;
        }

        StringBuilder builder = new StringBuilder(amount);
        // Deletes the separator and everything after it one character at a time, so the tracker
        // sees each delete: "12.34" with cursor 5 gives "12" with cursor 2.
        while(builder.length() > decIndex) {
            if (pl != null) {
                ((AmountTextWatcher.CursorTracker) pl).adjustCursor(decIndex);
            }
            builder.deleteCharAt(decIndex);
        }

        return builder.toString();
    }

    public String padDecimals(String amount)
    {
        if (null == amount) {
            return amount;
        }

        String frac = fractionPart(amount);
        int exponent = Config.instance.getCurrency().getExponent();
        int n = frac.length();
        // Only pads, never trims: with exponent 2, "7" becomes "7.00" while "7.123" stays as it
        // is. With exponent 0 nothing changes.
        if (n < exponent) {
            StringBuilder builder = new StringBuilder(amount);
            int decIndex = builder.indexOf(symbols.decimalString());
            if (decIndex < 0) {
                builder.append(symbols.decimal);
            }
            for (; n< exponent; ++n) {
                builder.append('0');
            }
            amount = builder.toString();
        }
        return amount;
    }

    public String ensureLeadingZero(String amount)
    {
        if (null == amount) {
            return amount;
        }

        String ip = integerPart(amount);
        // An empty integer part gets a '0', so ".5" becomes "0.5" and "" becomes "0".
        if (ip.length() <= 0) {
            StringBuilder builder = new StringBuilder(amount);
            builder.insert(0, '0');
            amount = builder.toString();
        }

        return amount;
    }

}
