package com.veldenia.mpos.config;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Contactless amount limits of one entry, in minor units as decimal digits ("150000" is 1500.00).
 */
@Root(name = "ClessLimit")
@Default(DefaultType.FIELD)
@Order(attributes = {"idx"}, elements = {"MaxAmount", "MaxAmountWoCV"})
public class ContactlessLimit {

    @Attribute(name = "idx")
    public BigDecimal  idx;

    // Highest amount a contactless payment may have.
    @Element(name = "MaxAmount")
    public String  maxAmount;

    // Highest amount a contactless payment may have without cardholder verification.
    @Element(name = "MaxAmountWoCV")
    public String  maxAmountWoCV;

    public ContactlessLimit() {
        super();
    }

    public int getIdx() {
        return idx.intValue();
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public String getMaxAmountWoCV() {
        return maxAmountWoCV;
    }
}
