/*
 * Holds one attribute name and value and renders them as name="value" text.
 */
package app.data;

public class XmlAttribute {
    public String name;
    public String value;

    public String render() {
        return this.name + "=\"" + this.value + "\"";
    }
}
