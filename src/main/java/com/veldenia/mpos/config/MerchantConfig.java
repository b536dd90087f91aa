/*
 * Maps the MerchCfg element: terminal capabilities, type, two key strings in hex and the terminal
 * list. The byte getters decode the stored hex on every call, so a value changed through
 * setTerminalEncryptionKeyAsString shows up in the next binary read. getTerminals unwraps the
 * TermList wrapper, which CustomPaymentType.init uses to build its groups.
 */
package com.veldenia.mpos.config;

import app.ui2.HexUtil;

import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "MerchCfg")
@Default(DefaultType.FIELD)
@Order(elements = {"TCAP", "TType", "TEK", "TPK", "TermList"})
public class MerchantConfig {

    @Element(name = "TCAP")
    public String  terminalCapabilities;

    @Element(name = "TEK")
    public String  terminalEncryptionKey;

    @Element(name = "TPK")
    public String  terminalPinKey;

    @Element(name = "TType")
    public String  terminalType;

    @Element(name = "TermList")
    public TerminalList    terminals;

    public MerchantConfig() {
        super();
    }

    public byte[] getTerminalCapabilitiesAsBinary() {
        return HexUtil.hexToBytes(terminalCapabilities);
    }

    public byte[] getTerminalEncryptionKeyAsBinary() {
        return HexUtil.hexToBytes(terminalEncryptionKey);
    }

    public String getTerminalEncryptionKeyAsString() { return terminalEncryptionKey; }

    public byte[] getTerminalPinKeyAsBinary() {
        return HexUtil.hexToBytes(terminalPinKey);
    }

    public String getTerminalPinKeyAsString() { return terminalPinKey; }

    // Only the first decoded byte of TType is used as the terminal type.
    public byte getTerminalTypeAsBinary() {
        return HexUtil.hexToBytes(terminalType)[0];
    }

    public String getTerminalTypeAsString() {
        return terminalType;
    }

    public List<Terminal> getTerminals() {
        return terminals.getTerminals();
    }
    // Replaces the stored hex string; nothing is decoded or checked here.
    public void setTerminalEncryptionKeyAsString(String key) { terminalEncryptionKey = key; }

}
