/*
 * Carries the newline and tab strings plus a nesting depth for rendering. indent repeats tab depth
 * times, and the copy constructor lets a child level raise its depth without touching its parent.
 */
package app.data;

public class XmlIndent {
    public int depth;
    public String newline;
    public String tab;

    public XmlIndent() {
        this.newline = "\n";
        this.tab = "\t";
        this.depth = 0;
    }

    public XmlIndent(XmlIndent parent) {
        this.newline = parent.newline;
        this.tab = parent.tab;
        this.depth = parent.depth;
    }

    public String indent() {
        String result = "";
        // A depth of zero or less gives an empty prefix.
        for (int i = 0; i < this.depth; i++) {
            result = result + this.tab;
        }
        return result;
    }
}
