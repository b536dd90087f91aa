/*
 * Holds the display texts for one history row, as bound by HistoryAdapter, together with its
 * source operation record and terminal.
 */
package app.ui2;

import app.mpos.core.data.OperationRecord;

import com.veldenia.mpos.config.Terminal;

public class HistoryItem {
    public String date;
    public String cardNumber;
    public String paymentType;
    public String description;
    /**
     * Amount is already display text; nothing here parses it.
     */
    public String amount;
    public OperationRecord source;
    public Terminal terminal;

    public HistoryItem(String types, String date, String cardNumber, String paymentType, String description, String amount, OperationRecord source, Terminal terminal)
    {
        this.date = date;
        this.cardNumber = cardNumber;
        this.paymentType = paymentType;
        this.description = description;
        this.amount = amount;
        this.source = source;
        this.terminal = terminal;
    }

}
