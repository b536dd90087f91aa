/*
 * Holds the EMVParamList element. Each inline EMVParam child becomes one EmvParam entry. The list
 * starts empty.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "EMVParamList")
@Default(DefaultType.FIELD)
public class EmvParamList {

    @ElementList(inline = true, entry = "EMVParam")
    public List<EmvParam>  emvParams = new ArrayList<>();

    public EmvParamList() {
        super();
    }

    public List<EmvParam> getEmvParams() {
        return emvParams;
    }

}
