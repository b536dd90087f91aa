package app.pos.core.batch;

/**
 * Totals of one terminal after a batch close, as BatchActivity shows them in one row. Amounts
 * are already formatted; counts are text ("-" when none).
 */
public class BatchItem {

    /**
     * Card acceptor terminal id the totals belong to.
     */
    public String terminalCati = "";

    /**
     * Note shown instead of the total when not empty.
     */
    public String label = "";

    public String totalAmount = "";
    public String purchaseAmount = "";
    public String purchaseCount = "";
    public String returnAmount = "";
    public String returnCount = "";

    public BatchItem() {
    }
}
