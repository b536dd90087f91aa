/*
 * Reformats an amount field as the user types and tidies it when focus leaves. beforeTextChanged
 * saves the prior text and caret. afterTextChanged strips separators, checks the integer length
 * against maxLength and the fraction against the currency exponent, and regroups, or else puts
 * back the saved text. The watcher detaches itself while setting text so its own edit does not
 * call it again.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldenia.mpos.config.Config;

public class AmountTextWatcher implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Follows the caret through the formatter's edits: adjustCursor handles a deletion at a
     * position, and groupThousands raises cursor directly on inserts.
     */
    class CursorTracker implements AmountFormatter.PositionListener {
        public int cursor = 0;

        public CursorTracker(int position)
        {
            this.cursor = position;
        }

        public void adjustCursor(int position)
        {
            if (position < cursor) {
                --cursor;
            }
        }
    }

    public int previousCursor = 0;
    public String previousText;
    public int maxLength = 6;

    public AmountFormatter formatter;
    public EditText editText;

    public AmountTextWatcher(EditText view)
    {
        formatter = new AmountFormatter();
        // A BYR currency allows 9 integer digits instead of the default 6.
        if(Config.instance.getCurrency().getSymbolCode().compareToIgnoreCase("BYR") == 0)
        {
            maxLength = 9;
        }
        editText = view;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        previousText = editText.getText().toString();
        previousCursor = editText.getSelectionStart();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        editText.removeTextChangedListener(this);
        int cursor = previousCursor;
        String formatted = previousText;
        int pos = editText.getSelectionStart();

        String current = editable.toString();
        // Backspace just after a group separator would remove only the separator, which regrouping
        // restores, so the digit before it is deleted too: "1 234" with caret 2 becomes "234".
        if (previousText.length() > current.length() && previousCursor > 0
                && previousText.charAt(previousCursor-1) == ' ') {
            StringBuilder b = new StringBuilder(editable);
            b.deleteCharAt(--pos);
            current = b.toString();
        }

        CursorTracker pl = new CursorTracker(pos);

        current = formatter.removeSpaces(current, pl);

        String ip = formatter.integerPart(current);

        // When a limit is broken, formatted still holds previousText, so the keystroke is undone.
        if(ip.length() <= maxLength)
        {
            String frac = formatter.fractionPart(current);
            int exponent = Config.instance.getCurrency().getExponent();
            // frac was taken before this cut, so a separator typed at the end is simply dropped,
            // while digits after it still fail the check below.
            if (exponent == 0) {
                current = formatter.removeDecimalPoint(current, pl);
                cursor = pl.cursor;
            }
            if (frac.length() <= exponent) {
                formatted = formatter.groupThousands(current, pl);
                cursor = pl.cursor;
            }
        }

        editText.setText(formatted);
        editText.setSelection(cursor);
        editText.addTextChangedListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            return;
        }

        final EditText editText = (EditText)view;
        String inputAmount = editText.getText().toString();
        if (inputAmount.length() == 0)
            return;

        String normalizedAmount = formatter.formatDisplay(inputAmount);
        this.editText.removeTextChangedListener(this);
        ((TextView)view).setText(normalizedAmount);
        this.editText.addTextChangedListener(this);
    }
}
