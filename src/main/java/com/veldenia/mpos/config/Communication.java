/*
 * Wraps the HOST element, whose address and port Config reads when it reaches the host.
 */
package com.veldenia.mpos.config;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "Communication")
public class Communication {

    @Element(name = "HOST")
    public Host host;

    public Host getHost() { return host; }
}
