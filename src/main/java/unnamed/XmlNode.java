package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element: its tag, attributes in the order they were set, optional text and child
 * elements. {@link XmlParser#parse} builds a tree of these; {@link #toString()} writes one back
 * as XML.
 */
public final class XmlNode {

    private final String tagName;
    private final String text;
    private Vector children;
    private final Hashtable attributes = new Hashtable();
    private final Vector attributeNames = new Vector();

    /**
     * @param tagName element name
     * @param text text content, or null
     * @param children child elements (XmlNode), or null for none
     */
    public XmlNode(String tagName, String text, Vector children) {
        this.tagName = tagName;
        this.text = text;
        this.children = children;
    }

    public final String getTagName() {
        return tagName;
    }

    /** Returns the attribute value, or null when the element has no such attribute. */
    public final String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /** Returns the attribute value, or "" when the element has no such attribute. */
    public final String getAttributeOrEmpty(String name) {
        String value = getAttribute(name);
        return value == null ? "" : value;
    }

    public final boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /** Sets an attribute; a null value is kept as the empty string. */
    public final void setAttribute(String name, String value) {
        if (!attributes.containsKey(name)) {
            attributeNames.addElement(name);
        }
        attributes.put(name, value == null ? "" : value);
    }

    /** Returns the first direct child with this tag name, or null. */
    public final XmlNode findChild(String name) {
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            XmlNode child = (XmlNode) children.elementAt(i);
            if (child.tagName.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** Returns the child elements, or null when there are none. */
    public final Vector getChildren() {
        return children;
    }

    public final void addChild(XmlNode child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /** Serializes this element and its children as XML, escaping values and text. */
    public final String toString() {
        StringBuffer b = new StringBuffer();
        write(b);
        return b.toString();
    }

    private void write(StringBuffer b) {
        b.append('<').append(tagName);
        for (Enumeration e = attributeNames.elements(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            b.append(' ').append(name).append("=\"");
            escape(b, (String) attributes.get(name));
            b.append('"');
        }
        boolean empty = (children == null || children.isEmpty()) && (text == null || text.length() == 0);
        if (empty) {
            b.append("/>");
            return;
        }
        b.append('>');
        if (text != null) {
            escape(b, text);
        }
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((XmlNode) children.elementAt(i)).write(b);
            }
        }
        b.append("</").append(tagName).append('>');
    }

    private static void escape(StringBuffer b, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                b.append("&amp;");
                break;
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '"':
                b.append("&quot;");
                break;
            case '\'':
                b.append("&apos;");
                break;
            default:
                b.append(c);
            }
        }
    }
}
