/*
 * Binds one AccType XML element, through the Simple XML framework, to an account type with a code,
 * a display name and a numeric idx attribute. Config uses the position of these entries in its
 * list to decode a terminal's account bitmap.
 */
package com.veldenia.mpos.config;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "AccType")
@Order(attributes = {"idx"}, elements = {"AccTypeCode", "AccTypeName"})
public class AccountType {

    @Element(name = "AccTypeCode")
    public String accountTypeCode;

    @Element(name = "AccTypeName")
    public String accountTypeName;

    @Attribute(name = "idx")
    public BigDecimal idx;

    public String getAccountTypeCode() {
        return accountTypeCode;
    }

    public String getAccountTypeName() {
        return accountTypeName;
    }

    // intValue drops any fraction, so an idx of 2.7 gives 2; a null idx throws
    // NullPointerException.
    public int getIdx() {
        return idx.intValue();
    }

}
