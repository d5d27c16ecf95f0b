package seltato;

import java.io.IOException;
import java.io.Writer;

/**
 * A node of the XML tree: an element or a text.
 */
public abstract class XmlNode {

    /**
     * The element this node is a child of, null for a root or a detached node.
     */
    protected XmlNode parent;

    public XmlNode getParent() {
        return parent;
    }

    public void setParent(XmlNode parent) {
        this.parent = parent;
    }

    /**
     * Writes this node as XML, with the special characters escaped.
     */
    public abstract void write(Writer out) throws IOException;

    /**
     * Returns a deep copy of this node without a parent.
     */
    public abstract XmlNode copy();
}
