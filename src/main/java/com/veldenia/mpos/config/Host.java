/*
 * Maps a HOST element to an IP and port. Both are kept as strings, so any numeric use of the port
 * needs parsing by the caller.
 */
package com.veldenia.mpos.config;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "HOST")
@Default(DefaultType.FIELD)
public class Host {

    @Element(name = "IP")
    public String ip;

    @Element(name = "Port")
    public String port;

    public Host() {
        super();
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

}
