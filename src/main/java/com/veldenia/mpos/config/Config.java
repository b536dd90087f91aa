/*
 * Binds the config element to typed fields and offers lookups over them. It keeps one static
 * instance that callers install with set and read with get. Terminals come from the merchant
 * configuration, and each one carries a one-byte account map whose bits pick entries from the
 * account type list by position. The index and CATI overloads of getRelatedAccounts narrow down to
 * the Terminal overload, which does the decoding. Getters that reach into nested sections throw
 * NullPointerException if those sections are null.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "config")
@Order(elements = {"RegID", "TCountry", "Currency", "MerchCfg", "AccTypeList", "NameAndLocation", "EMVCfg", "ClessLimitList", "Communication"})
public class Config {

    @Element(name = "RegID")
    public String regID;

    @Element(name = "Communication")
    public Communication communication;

    @Element (name = "AccTypeList")
    public AccountTypeList accountTypeList;

    public List<AccountType> getAccountTypeList() {
        return accountTypeList.getAccountTypes();
    }

    public Currency getCurrency() {
        return currency;
    }

    @Element(name = "MerchCfg")
    public MerchantConfig merchantConfig;

    @Element(name = "TCountry")
    public String terminalCountryCode;

    public String getTerminalCountryCode() {
        return terminalCountryCode;
    }

    @Element(name = "Currency")
    public Currency currency;

    @Element(name = "EMVCfg")
    public EmvConfig emvConfig;

    @Element(name = "NameAndLocation")
    public NameAndLocation nameAndLocation;

    @Element(name = "ClessLimitList")
    public ContactlessLimitList clessLimits;

    public List<ContactlessLimit> getClessLimits() {
        return clessLimits.getContactlessLimits();
    }

    public static Config get() {
        return instance;
    }

    // Stays null until set is called; get returns whatever was set last.
    public static Config instance;

    public static void set(Config conf) {
        instance = conf;
    }

    public String getRegID() {
        return regID;
    }

    public String getHostAddress() {
        return communication.getHost().getIp();
    }
    // parseInt throws NumberFormatException if the port text isn't a plain integer.
    public int getHostPort() { return Integer.parseInt(communication.getHost().getPort()); }

    public List<String> getNameAndLocation() {
        return nameAndLocation.getList();
    }

    public MerchantConfig getMerchantConfig() { return merchantConfig; }

    public EmvConfig getEmvConfig() { return emvConfig; }

    public List<AccountType> getRelatedAccounts(int terminalIndex) {
        List<Terminal> terminals;

        terminals = merchantConfig.getTerminals();

        // An index at or past the end gives null. A negative index reaches List.get and throws
        // IndexOutOfBoundsException.
        if(terminalIndex >= terminals.size())
            return null;

        return getRelatedAccounts(terminals.get(terminalIndex));
    }

    public List<AccountType> getRelatedAccounts(String CATI) {
        Terminal terminal = null;

        for(Terminal t : merchantConfig.getTerminals()) {
            if(t.getCardAcceptorTerminalId().equals(CATI)) {
                terminal = t;
                break;
            }
        }
        // Returns null, not an empty list, when no terminal has this CATI.
        if(terminal != null)
            return getRelatedAccounts(terminal);
        else
            return null;
    }

    public List<AccountType> getRelatedAccounts(Terminal terminal) {
        if(terminal == null)
            return null;

        int i;
        List<AccountType> accountTypes = accountTypeList.getAccountTypes();
        List<AccountType> relatedAcounts = new ArrayList<>();
        byte accountBits = terminal.getAccountTypeMapAsBinary();

        // The most significant bit of the map stands for the first account type.
        for(i=0;i<8 && i < accountTypes.size();i++) {
            // Only the low eight bits are tested, so the byte's sign extension has no effect. For
            // example, a map of 0xA0 (10100000) sets bits 7 and 5, so i=0 and i=2 match and the
            // first and third account types are returned.
            if((accountBits & (1<<(7-i)) ) != 0) {
                relatedAcounts.add(accountTypes.get(i));
            }
        }
        // Returns an empty list when no bit matches. Account types past the eighth are never
        // returned.
        return relatedAcounts;
    }

    // Returns the first terminal whose id equals CATI exactly, or null if none matches.
    public Terminal getTerminalByCATI(String CATI) {
        for(Terminal t : merchantConfig.getTerminals()) {
            if(t.getCardAcceptorTerminalId().equals(CATI))
                return t;
        }
        return null;
    }

    // The code match is exact and case-sensitive. It returns the first match, or null if none is
    // found.
    public AccountType getSelectedAccTypeByCode(String code) {
        for(AccountType accountType : getAccountTypeList()) {
            if(accountType.getAccountTypeCode().equals(code))
                return accountType;
        }
        return null;
    }
}
