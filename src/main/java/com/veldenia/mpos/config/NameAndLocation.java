/*
 * Maps a NameAndLocation element whose NL_line children are read in order into a list of strings.
 * The constructor starts that list empty.
 */
package com.veldenia.mpos.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "NameAndLocation")
@Default(DefaultType.FIELD)
public class NameAndLocation {


    @ElementList(inline = true, entry = "NL_line")
    public List<String> nlStrings;
    public NameAndLocation() {
        nlStrings = new ArrayList<String>();
    }

    public List<String> getList() {
        return nlStrings;
    }
}
