/*
 * Holds a terminal totals report: overall amount, currency, terminal id and status, plus
 * per-operation Setting entries of count and amount kept as strings and keyed by operation name.
 * findTotals reads that map, and SettingsRegistry keeps Settings objects in a static map keyed by
 * string.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public class Settings {
    public String totalAmount;
    public String currency;
    public String terminalId;
    public String statusCode;
    public String statusDesc;
    public static class Setting {
        public String operation = "";
        public String count = "0";
        public String amount = "0";
        public Setting(String operation, String count, String amount) {
            // All three arguments must be non-null, since new String(null) throws
            // NullPointerException.
            this.operation = new String(operation);
            this.count = new String(count);
            this.amount = new String(amount);
        }
        public Setting(Setting other) {
            operation = new String(other.operation);
            count = new String(other.count);
            amount = new String(other.amount);
        }
        public Setting() {

        }
    }
    public Map<String, Setting> totalsByOperation = new HashMap<String, Setting>();

    /**
     * An unknown operation gets a new zero Setting that is not stored, so changes to it never
     * reach the map; a known one returns the stored object itself. Example: findTotals("Return")
     * on an empty map yields operation "Return", count "0", amount "0".
     */
    public Setting findTotals(String operation) {
        if (totalsByOperation.containsKey(operation) == false) {
            return new Setting(operation, "0", "0");
        } else {
            return totalsByOperation.get(operation);
        }
    }
    public String getTotalAmount() { return  totalAmount; }
    public String getCurrency() { return  currency; }
    public String getTerminalId() { return  terminalId; }
    /**
     * terminalId, totalAmount and currency must be non-null because they are copied with new
     * String; the two status fields are kept as given and may be null.
     */
    public Settings(String terminalId, String totalAmount, String currency, String statusCode, String statusDesc) {
        this.totalAmount = new String(totalAmount);
        this.currency = new String(currency);
        this.terminalId = new String(terminalId);
        this.statusCode = statusCode;
        this.statusDesc = statusDesc;
    }
    public Settings() {

    }
}
