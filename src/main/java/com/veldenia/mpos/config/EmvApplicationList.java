/*
 * Holds the EMVAppList element. The list is inline, so each EMVApp child maps straight to an
 * EmvApplication entry. The list starts empty.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "EMVAppList")
@Default(DefaultType.FIELD)
public class EmvApplicationList {

    @ElementList(inline = true, entry = "EMVApp")
    public List<EmvApplication>    emvApplications = new ArrayList<>();

    public EmvApplicationList() {
        super();
    }

    public List<EmvApplication> getEmvApplications() {
        return emvApplications;
    }

}
