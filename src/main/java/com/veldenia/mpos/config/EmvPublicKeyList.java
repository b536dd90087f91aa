/*
 * Holds the EMVKeyList element. Each inline EMVKey child becomes one EmvPublicKey entry. The list
 * starts empty.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "EMVKeyList")
@Default(DefaultType.FIELD)
public class EmvPublicKeyList {

    @ElementList(inline = true, entry = "EMVKey")
    public List<EmvPublicKey>  emvPublicKeys = new ArrayList<>();

    public EmvPublicKeyList() {
        super();
    }

    public List<EmvPublicKey> getEmvPublicKeys() {
        return emvPublicKeys;
    }

}
