package app.mpos.core.data;

/**
 * One operation of a history inquiry reply (ItemList.items). Fields are kept as the host sent
 * them; HistoryActivity formats them for the list and copies them into the value store.
 */
public class OperationRecord {

    /**
     * Date and time, yyyy-MM-ddTHH:mm:ss.
     */
    public String transDate = "";

    /**
     * Card acceptor terminal id of the terminal that made the operation.
     */
    public String cati = "";

    /**
     * Order / description text.
     */
    public String desc = "";

    /**
     * Amount as the host reply gives it; shown through CardReaderUtils.formatAmount.
     */
    public String amount = "";

    /**
     * Currency letter code, e.g. "BYN".
     */
    public String currencyAbbr = "";

    /**
     * Masked card number.
     */
    public String cardNumber = "";

    /**
     * The retrieval reference number (copied into 57176).
     */
    public String rrn = "";

    /**
     * The operation name, e.g. MerchandisePurchase (copied into 57102).
     */
    public String operationName = "";

    /**
     * The operation's response code, shown on the operation info screen (57197).
     */
    public String responseCode = "";

    public OperationRecord() {
    }
}
