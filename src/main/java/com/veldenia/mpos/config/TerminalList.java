/*
 * Holds the TermList element. Each inline Terminal child becomes one Terminal entry, in document
 * order. The list starts empty.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "TermList")
@Default(DefaultType.FIELD)
public class TerminalList {

    @ElementList(inline = true, entry = "Terminal")
    public List<Terminal> terminals = new ArrayList<>();

    public TerminalList() {
        super();
    }

    public List<Terminal> getTerminals() {
        return terminals;
    }

}
