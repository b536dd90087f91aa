package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ClessLimitList")
@Default(DefaultType.FIELD)
public class ContactlessLimitList {

    /**
     * Inline, so each ClessLimit is a direct child of ClessLimitList. An application's LimitIdx is
     * a position in this list.
     */
    @ElementList(inline = true, entry = "ClessLimit")
    public List<ContactlessLimit>  contactlessLimits = new ArrayList<>();

    public ContactlessLimitList() {
        super();
    }

    public List<ContactlessLimit> getContactlessLimits() {
        return contactlessLimits;
    }

}
