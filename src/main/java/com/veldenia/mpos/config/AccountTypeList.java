/*
 * Holds the AccType entries of an AccTypeList element in document order. Inline means each entry
 * sits directly under AccTypeList, with no extra wrapper element around the list.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "AccTypeList")
public class AccountTypeList {

    @ElementList(entry = "AccType", inline = true)
    public List<AccountType> accountTypes = new ArrayList<>();

    public List<AccountType> getAccountTypes() {
        return accountTypes;
    }
}
