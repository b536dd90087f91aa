/*
 * Models an XML element tree in memory and renders it back to text. Each element holds either raw
 * text or a list of children. openingTag and closingTag use that state to choose between a
 * self-closing tag and an open/close pair. render walks the tree depth-first, giving each level an
 * XmlIndent one deeper, while findAll and findFirst search it breadth-first by tag name. parse
 * only pulls the raw text of one tag out of a string.
 */
package app.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class XmlElement {
    public List<XmlAttribute> attributes;
    public List<XmlElement> children;
    public String tagName;
    public String text;

    /**
     * Searches this element and its descendants level by level, in list order within a level; with
     * stopAtFirst the list holds at most the nearest match.
     */
    public final List<XmlElement> findAll(String tagName, boolean stopAtFirst) {
        List<XmlElement> list = new ArrayList<>();
        LinkedList<XmlElement> queue = new LinkedList<>();
        queue.add(this);
        while (true) {
            XmlElement poll = queue.poll();
            if (poll == null) {
                return list;
            }
            if (poll.tagName.equals(tagName)) {
                list.add(poll);
                if (stopAtFirst) {
                    return list;
                }
            }
            List<XmlElement> list2 = poll.children;
            if (list2 != null) {
                queue.addAll(list2);
            }
        }
    }

    /**
     * Finds "<tagName>" (no attributes) and takes everything up to the first "</tagName>" as raw
     * text, without parsing any child markup. For example, parse("a", "<x><a>hi</a></x>") gives
     * text "hi". If the opening tag or a closing tag after it is absent, the element keeps empty text.
     */
    public static XmlElement parse(String tagName, String xml) {
        // Text is empty rather than null, so openingTag gives "<a>" rather than "<a/>" and
        // closingTag gives "</a>". For "<x><a>hi</a></x>", i is 3, l is 6 and j is 8.
        XmlElement retVal = new XmlElement(tagName, "");
        int i = xml.indexOf(retVal.openingTag());
        if (i < 0) {
            return retVal;
        }
        int l = retVal.openingTag().length() + i;
        int j = xml.indexOf(retVal.closingTag(), l);
        if (j >= 0) {
            retVal.text = xml.substring(l, j);
        }
        return retVal;
    }

    public XmlElement(String tagName, String text) {
        // new String throws NullPointerException on null, so both arguments must be non-null.
        this.tagName = new String(tagName);
        this.text = new String(text);
        this.children = null;
        this.attributes = null;
    }

    /**
     * With no text and no children, the element renders self-closing until text or a child is
     * added.
     */
    public XmlElement(String tagName) {
        this.tagName = new String(tagName);
        this.text = null;
        this.children = null;
        this.attributes = null;
    }

    /**
     * Because the search is breadth-first, this returns the shallowest match, or null when none
     * exists.
     */
    public XmlElement findFirst(String tagName) {
        List<XmlElement> retVal = findAll(tagName, true);
        if (retVal.isEmpty()) {
            return null;
        }
        return retVal.get(0);
    }

    public String closingTag() {
        if (this.text != null || this.children != null) {
            return "</" + this.tagName + ">";
        }
        return "";
    }

    public String openingTag() {
        String result = "<" + this.tagName;
        List<XmlAttribute> list = this.attributes;
        if (list != null && list.size() > 0) {
            for (XmlAttribute attr : this.attributes) {
                result = result + " " + attr.render();
            }
        }
        // With neither text nor children, tag "br" gives "<br/>" and closingTag adds nothing; with
        // attribute id=1, tag "a" and text, it gives "<a id="1">".
        if (this.text == null && this.children == null) {
            result = result + "/";
        }
        return result + ">";
    }

    public String render(XmlIndent indent) {
        String result;
        result = indent.newline + indent.indent() + openingTag();
        // Text takes precedence over children. For root r with child c of text x, renderDefault
        // gives "\n<r>\n\t<c>x</c>\n</r>".
        if (this.text != null) {
            return result + this.text + closingTag();
        }
        if (this.children != null) {
            for (XmlElement child : this.children) {
                // Each child gets its own copy, so raising its depth never changes the parent's
                // indent.
                XmlIndent childIndent = new XmlIndent(indent);
                childIndent.depth++;
                result = result + child.render(childIndent);
            }
        }
        return result + indent.newline + indent.indent() + closingTag();
    }

    public void addChild(XmlElement child) {
        // Dropping the text switches the element to child mode, so render lists the children
        // instead.
        if (this.text != null) {
            this.text = null;
        }
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        this.children.add(child);
    }

    public String renderDefault() {
        return render(new XmlIndent());
    }

    public void setTagName(String tagName) {
        this.tagName = new String(tagName);
    }

    public void setText(String text) {
        List<XmlElement> list = this.children;
        if (list != null) {
            // Clearing also empties this list for any other holder of the same reference.
            list.clear();
            this.children = null;
        }
        this.text = new String(text);
    }
}
