package com.veldenia.mpos.config;

import app.ui2.HexUtil;

import java.math.BigDecimal;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Terminal currency: letter code shown on screens ("BYN"), ISO 4217 numeric code ("933") and the
 * number of minor-unit digits (2).
 */
@Root(name = "Currency")
@Default(DefaultType.FIELD)
@Order(elements = {"Code", "SymbolCode", "Exponent"})
public class Currency {

    @Element(name = "Code")
    public String  code;

    @Element(name = "SymbolCode")
    public String  symbolCode;

    @Element(name = "Exponent")
    public BigDecimal  exponent;

    public Currency() {
        super();
    }

    public String getCode() {
        return code;
    }

    // Numeric code as the two BCD bytes of tag 5F2A, so "933" gives 09 33.
    public byte[] getCodeAsBinary() {
        return HexUtil.hexToBytes(String.format("%4s", code.trim()).replace(' ', '0'));
    }

    public int getExponent() {
        return exponent.intValue();
    }

    // One BCD byte for tag 5F36, so 2 gives 02.
    public byte[] getExponentAsBinary() {
        return HexUtil.hexToBytes(String.format("%02d", exponent.intValue()));
    }

    public String getSymbolCode() {
        return symbolCode;
    }
}
