/*
 * Maps one EMVApp XML element to fields through the Simple XML annotations: the idx attribute plus
 * one field per child element. @Order fixes the order of the attribute and child elements when the
 * object is written back out. The getters either return the parsed value as it is or decode a hex
 * string into bytes through HexUtil.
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
@Order(attributes = {"idx"}, elements = {"AID", "AIDLength", "PartialSelect", "Version", "TTQ", "ClessKernel", "ClessOpt",
        "LimitIdx", "EMVParamIdx"})
public class EmvApplication {

    @Element(name = "AID")
    public String  applicationId;

    @Element(name = "AIDLength")
    public String  applicationIdLength;

    @Element(name = "PartialSelect")
    public boolean     partialSelect;

    @Element(name = "ClessKernel")
    public String  contactlessKernel;

    @Element(name = "ClessOpt")
    public String  contactlessOptions;

    @Element(name = "EMVParamIdx", required = true)
    public BigDecimal  emvParamIdx;

    @Attribute(name = "idx")
    public BigDecimal  idx;

    @Element(name = "LimitIdx")
    public BigDecimal  limitIdx;

    @Element(name = "TTQ")
    public String  terminalTransactionQualifier;

    @Element(name = "Version")
    public String  version;

    public EmvApplication() {
        super();
    }

    public String getAid() {
        return applicationId;
    }

    public byte[] getAidAsBinary() {
        // AIDLength is a byte count, so twice that many hex characters are taken from the start of
        // AID. For example, AIDLength "7" gives 14 characters.
        return HexUtil.decodeHex(applicationId.toCharArray(), 0, Integer.parseInt(applicationIdLength) * 2);
    }

    public String getAidLength() {
        return applicationIdLength;
    }

    // When the decoded value is longer than one byte, a new one-byte array holding only the last
    // byte is returned. For example, "0102" yields just the second byte. A value of one byte or
    // less is returned as decoded.
    public byte[] getContactlessKernelAsBinary() {
        byte[] kernel = HexUtil.hexToBytes(contactlessKernel);
        // only the last byte identifies the kernel
        if (kernel.length > 1) {
            return new byte[] {
                    kernel[(kernel.length - 1)]
            };
        }
        return kernel;
    }

    public String getContactlessOptions() {
        return contactlessOptions;
    }

    public BigDecimal getEmvParamIdx() {
        return emvParamIdx;
    }

    public BigDecimal getIdx() {
        return idx;
    }

    public BigDecimal getLimitIdx() {
        return limitIdx;
    }

    public String getTerminalTransactionQualifier() {
        return terminalTransactionQualifier;
    }

    public String getVersion() {
        return version;
    }

    public boolean isPartialSelect() {
        return partialSelect;
    }
}
