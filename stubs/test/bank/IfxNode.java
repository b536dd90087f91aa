// Stand-in part of the bank host (test only): reads the IFX XML requests the app sends (no attributes, no mixed content).
package bank;

import java.util.ArrayList;
import java.util.List;

/** One element of a request: name, text (leaf) and children. */
public final class IfxNode {
    public final String name;
    public String text = "";
    public final List<IfxNode> children = new ArrayList<IfxNode>();

    IfxNode(String name) {
        this.name = name;
    }

    /** Parses a request; an XML declaration and self-closing elements are allowed. */
    public static IfxNode parse(String xml) {
        int[] pos = { 0 };
        IfxNode root = new IfxNode("#document");
        readChildren(xml, pos, root);
        return root.children.isEmpty() ? root : root.children.get(0);
    }

    private static void readChildren(String xml, int[] pos, IfxNode parent) {
        StringBuilder text = new StringBuilder();
        while (pos[0] < xml.length()) {
            int lt = xml.indexOf('<', pos[0]);
            if (lt < 0) {
                text.append(xml.substring(pos[0]));
                pos[0] = xml.length();
                break;
            }
            text.append(xml, pos[0], lt);
            int gt = xml.indexOf('>', lt);
            if (gt < 0) {
                throw new IllegalArgumentException("unclosed tag at " + lt);
            }
            String tag = xml.substring(lt + 1, gt).trim();
            pos[0] = gt + 1;
            if (tag.startsWith("?") || tag.startsWith("!")) {
                continue;
            }
            if (tag.startsWith("/")) {
                break;
            }
            if (tag.endsWith("/")) {
                parent.children.add(new IfxNode(tag.substring(0, tag.length() - 1).trim()));
                continue;
            }
            IfxNode child = new IfxNode(tag.split("\\s")[0]);
            readChildren(xml, pos, child);
            parent.children.add(child);
        }
        if (parent.children.isEmpty()) {
            parent.text = unescape(text.toString().trim());
        }
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The first element named so, this one or below (breadth first); null when none. */
    public IfxNode find(String path) {
        IfxNode at = this;
        for (String step : path.split("/")) {
            at = at.first(step);
            if (at == null) {
                return null;
            }
        }
        return at;
    }

    private IfxNode first(String wanted) {
        List<IfxNode> queue = new ArrayList<IfxNode>();
        queue.add(this);
        for (int i = 0; i < queue.size(); i++) {
            IfxNode n = queue.get(i);
            if (n.name.equals(wanted)) {
                return n;
            }
            queue.addAll(n.children);
        }
        return null;
    }

    /** The text at the path ("TrnInfo/Operation"), "" when absent. */
    public String get(String path) {
        IfxNode n = find(path);
        return n == null ? "" : n.text;
    }

    /** The direct child named so, null when none. */
    public IfxNode child(String wanted) {
        for (IfxNode c : children) {
            if (c.name.equals(wanted)) {
                return c;
            }
        }
        return null;
    }
}
