/*
 * Sorts the merchant's terminals into three payment-type groups by looking for marker text in each
 * upper-cased terminal name, and holds the payment type, terminal and account type chosen for the
 * current payment. All of this lives in one static instance: getInstance builds it from the
 * merchant config on first use, and resetInstance drops it so the next call rebuilds it from the
 * current config. Each setter stores its value and also records it in ErrorReporter under a fixed
 * numeric key. getCustomPaymentTypeName reads the selected terminal or account type, so those must
 * be set before it is called.
 */
package com.veldenia.mpos.config;

import app.settings.AppSettings;
import app.data.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomPaymentType {

    public static final int TERMINAL_HALVA_ID = 0;
    public static final int TERMINAL_MTBPROD_ID = 1;
    public static final int TERMINAL_OTHER_ID = 2;

    public HashMap<Integer, List<Terminal>> _map = new HashMap<Integer, List<Terminal>>();

    public static CustomPaymentType _instance = null;

    public Terminal _terminal = null;
    public AccountType _accountType = null;

    /**
     * Only the HALVA and OTHER ids have a configured title; TERMINAL_MTBPROD_ID and any unknown id
     * get an empty string.
     */
    public static String getCustomPaymentType(int id){
        switch (id) {
            case TERMINAL_HALVA_ID:
                return AppSettings.getInstance().havlaTitle;
            case TERMINAL_OTHER_ID:
                return AppSettings.getInstance().otherTitle;
            default:
                return "";
        }
    }

    public static void init() {
        List<Terminal> terminals = Config.instance.getMerchantConfig().getTerminals();

        _instance = new CustomPaymentType();

        // group the merchant's terminals by the payment type their names suggest
        for (Terminal terminal : terminals) {
            // The name is upper-cased here because the matching in getRelatedPaymentType is
            // case-sensitive. Each terminal lands in exactly one group.
            _instance.appendValue(
                    getRelatedPaymentType(
                            terminal.getTerminalName().toUpperCase()),
                            terminal);
        }
    }

    /**
     * Stays TERMINAL_OTHER_ID until setCustomPaymentType is called.
     */
    public int _customPaymentType = TERMINAL_OTHER_ID;

    public void setCustomPaymentType(int id) {
        _customPaymentType = id;
        ErrorReporter are = ErrorReporter.getInstance();

        // 57099: selected payment type
        switch (id) {
            case TERMINAL_HALVA_ID:
                are.put(57099, AppSettings.getInstance().havlaTitle);
                break;
            case TERMINAL_MTBPROD_ID:
                          // No terminal may be selected yet at this point, so an empty string is
                          // recorded instead of a name.
                          are.put(57099,
                                  _terminal != null ? _terminal.getTerminalName() : "");
                break;
            default:
                ErrorReporter.getInstance().put(57099, AppSettings.getInstance().otherTitle);
                break;
        }
    }

    /**
     * Creates the group's list on the first terminal for an id and appends after that, so each
     * group keeps the terminals in config order.
     */
    private void appendValue(int id, Terminal terminal) {
        if (_map.containsKey(id)) {
            _map.get(id).add(terminal);
        }
        else {
            List<Terminal> val = new ArrayList<Terminal>();
            val.add(terminal);
            _map.put(id, val);
        }
    }

    public static CustomPaymentType getInstance() {
        if (_instance == null) {
            init();
        }

        return _instance;
    }

    public static int getRelatedPaymentType(Terminal terminal) {
        return getRelatedPaymentType(terminal.getTerminalName().toUpperCase());
    }

    /**
     * The checks run in order, so a name containing both markers maps to TERMINAL_HALVA_ID. A name
     * with neither marker falls through to TERMINAL_MTBPROD_ID. The argument must already be upper
     * case.
     */
    public static int getRelatedPaymentType(String terminaName) {
        if (terminaName.contains("РАССРОЧКА")) {
            return TERMINAL_HALVA_ID;
        }
        else if (terminaName.contains("МПС")) {
            return TERMINAL_OTHER_ID;
        }
        else {
            return TERMINAL_MTBPROD_ID;
        }
    }

    public static void resetInstance() {
        _instance = null;
    }

    /**
     * For TERMINAL_HALVA_ID this needs _terminal to be set. For any other type it needs
     * _accountType to be set. Account type code "70" gets one fixed label and every other code
     * gets the second label.
     */
    public String getCustomPaymentTypeName() {
        if (_customPaymentType == TERMINAL_HALVA_ID) {
            return _terminal.getTerminalName();
        }
        if (_accountType.getAccountTypeCode().equals("70")) {
            return "Оплата баллами";
        }
        return "Оплата рублями";
    }


    public Terminal getSelectedTerminal() {
        return _terminal;
    }

    /**
     * Returns null, not an empty list, when no terminal was grouped under the id.
     */
    public List<Terminal> getTerminalFor(int id) {

        List<Terminal> terminals = null;
        if (_map.containsKey(id)) {
            terminals = _map.get(id);
        }
        return terminals;
    }

    public void setAccountType(AccountType acc) {
        _accountType = acc;
        ErrorReporter are = ErrorReporter.getInstance();
        // 57183: selected account type
        are.put(57183, acc.getAccountTypeCode());
    }
    public void setSelectedTerminal(Terminal terminal) {
        _terminal = terminal;
        ErrorReporter are = ErrorReporter.getInstance();
        // 57153: selected terminal id
        are.put(57153, terminal.getCardAcceptorTerminalId());
    }


}
