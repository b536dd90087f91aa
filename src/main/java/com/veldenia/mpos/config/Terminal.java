/*
 * Maps one Terminal element: card acceptor terminal id, display name, an account type map in hex,
 * and an idx attribute. CustomPaymentType groups terminals by terminalName and records the card
 * acceptor id when one is selected.
 */
package com.veldenia.mpos.config;

import app.ui2.HexUtil;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "Terminal")
@Default(DefaultType.FIELD)
@Order(elements = {"CATI", "TermName", "AccTypeMap"})
public class Terminal {

    @Element(name = "AccTypeMap")
    public String  accountTypeMap;

    @Element(name = "CATI")
    public String  cardAcceptorTerminalId;

    @Attribute(name = "idx")
    public BigDecimal      idx;

    @Element(name = "TermName")
    public String  terminalName;

    public Terminal() {
        super();
    }

    // Only the first decoded byte of AccTypeMap is returned.
    public byte getAccountTypeMapAsBinary() {
        return HexUtil.hexToBytes(accountTypeMap)[0];
    }

    public String getCardAcceptorTerminalId() {
        return cardAcceptorTerminalId;
    }

    public int getIdx() {
        return idx.intValue();
    }

    public String getTerminalName() {
        return terminalName;
    }

}
