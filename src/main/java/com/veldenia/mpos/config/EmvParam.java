/*
 * Maps one EMVParam element: the DDOL and TDOL data object lists with their byte lengths, and the
 * three TAC values kept as hex strings. The byte getters decode these through HexUtil.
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

@Root(name = "EMVParam")
@Default(DefaultType.FIELD)
@Order(attributes = {"idx"}, elements = {"DDOLLength", "DDOL", "TDOLLength", "TDOL", "TAC_Denial", "TAC_Online", "TAC_Default"})
public class EmvParam {

    @Element(name = "DDOL")
    public String  ddol;

    @Element(name = "DDOLLength")
    public BigDecimal  ddolLength;

    @Attribute(name = "idx")
    public BigDecimal  idx;

    @Element(name = "TAC_Default")
    public String  tacDefault;

    @Element(name = "TAC_Denial")
    public String  tacDenial;

    @Element(name = "TAC_Online")
    public String  tacOnline;

    @Element(name = "TDOL")
    public String  tdol;

    @Element(name = "TDOLLength")
    public BigDecimal  tdolLength;

    public EmvParam() {
        super();
    }

    public byte[] getDdolAsBinary() {
        // DDOLLength counts bytes, so ddolLength × 2 hex characters are decoded. For example, 3
        // gives 6 characters. The same rule applies to TDOL below.
        return HexUtil.decodeHex(ddol.toCharArray(), 0, ddolLength.intValue() * 2);
    }

    // The TAC values carry no separate length field and are decoded from the whole string.
    public byte[] getTacDefaultAsBinary() {
        return HexUtil.hexToBytes(tacDefault);
    }

    public byte[] getTacDenialAsBinary() {
        return HexUtil.hexToBytes(tacDenial);
    }

    public byte[] getTacOnlineAsBinary() {
        return HexUtil.hexToBytes(tacOnline);
    }

    public byte[] getTdolAsBinary() {
        return HexUtil.decodeHex(tdol.toCharArray(), 0, tdolLength.intValue() * 2);
    }
}
