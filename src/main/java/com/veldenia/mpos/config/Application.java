/*
 * Binds the root application element of the configuration document. It reads the name and
 * noNamespaceSchemaLocation attributes and a single config child, which carries every terminal
 * setting. The xsi namespace is declared on this root element.
 */
package com.veldenia.mpos.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Order(attributes = {"noNamespaceSchemaLocation", "name"}, elements = {"config"} )
@Root(name = "application")
@NamespaceList({
        @Namespace(prefix = "xsi", reference = "http://www.w3.org/2001/XMLSchema-instance")
})
public class Application {

    @Element(name = "config")
    public Config config;

    @Attribute(name = "noNamespaceSchemaLocation")
    public String noNamespaceSchemaLocation;

    public Config getConfig() {
        return config;
    }

    @Attribute(name = "name")
    public String name;

    public String getName() {
        return name;
    }
}
