/*
 * Maps one EMV public key entry: RID, modulus and exponent with their byte lengths, key index,
 * check value and an idx attribute. The numeric fields are read as BigDecimal and returned
 * narrowed to int. The hex fields are decoded into bytes through HexUtil, cut to the declared
 * length where a length field exists.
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

@Root(name = "EMVApp")
@Default(DefaultType.FIELD)
@Order(attributes = {"idx"}, elements = {"RID", "Module", "ModLength", "Exponent", "ExpLength", "Index", "CHV"})
public class EmvPublicKey {

    @Element(name = "CHV")
    public String  checkValue;

    @Element(name = "Exponent")
    public String  exponent;

    @Element(name = "ExpLength")
    public BigDecimal  exponentLength;

    @Attribute(name = "idx")
    public BigDecimal  idx;

    @Element(name = "Index")
    public String      keyIndex;

    @Element(name = "Module")
    public String  modulus;

    @Element(name = "ModLength")
    public BigDecimal  modulusLength;

    @Element(name = "RID")
    public String  registeredAppId;

    public EmvPublicKey() {
        super();
    }

    public byte[] getCheckValueAsBinary() {
        return HexUtil.hexToBytes(checkValue);
    }

    public byte[] getExponentAsBinary() {
        // ExpLength counts bytes, so ExpLength 3 means 6 hex characters of Exponent are decoded.
        return HexUtil.decodeHex(exponent.toCharArray(), 0, exponentLength.intValue() * 2);
    }

    public int getExponentLength() {
        return exponentLength.intValue();
    }

    public int getIdx() {
        return idx.intValue();
    }

    public byte getKeyIndex() {
        // The key index is a single byte. This takes element 0 of the two-character decode below.
        return getKeyIndexAsBinary()[0];
    }

    public byte[] getKeyIndexAsBinary() {
        return HexUtil.decodeHex(keyIndex.toCharArray(), 0, 2);
    }

    public byte[] getModulusAsBinary() {
        // ModLength counts bytes, so twice that many hex characters of Module are decoded.
        return HexUtil.decodeHex(modulus.toCharArray(), 0, modulusLength.intValue() * 2);
    }

    public int getModulusLength() {
        return modulusLength.intValue();
    }

    public byte[] getRidAsBinary() {
        return HexUtil.hexToBytes(registeredAppId);
    }
}
