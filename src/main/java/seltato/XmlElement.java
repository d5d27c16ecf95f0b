package seltato;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * An element of the XML tree: a prefixed name, attributes in insertion order and child nodes.
 * Namespace declarations are kept as "xmlns" and "xmlns:prefix" attributes. Child lookups by
 * name compare the local name, or the qualified name when the given name has a prefix.
 */
public class XmlElement extends XmlNode implements Cloneable {

    /** serialize option: declare on the element the namespaces it inherits from its ancestors. */
    public static final int SERIALIZE_INHERITED_NAMESPACES = 0x01;
    /** serialize option: start with an XML declaration. */
    public static final int SERIALIZE_XML_DECLARATION = 0x02;

    private final String prefix;
    private final String name;
    private Map<String, String> attributes = new LinkedHashMap<>();
    private List<XmlNode> children = new ArrayList<>();

    /**
     * @param prefix the namespace prefix, null or empty for none.
     * @param name   the local name.
     */
    public XmlElement(String prefix, String name) {
        // An empty prefix is stored as null, so qualified names are never written as ":name".
        this.prefix = null == prefix || prefix.isEmpty() ? null : prefix;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLocalName() {
        return name;
    }

    /**
     * The SOAP encoding names an object's element after its class, so this is the local name.
     */
    public String getClassName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getQualifiedName() {
        return null == prefix ? name : prefix + ':' + name;
    }

    // ---------------------------------------------------------------- attributes

    /**
     * Sets or replaces an attribute; a null value removes it.
     */
    public void setAttribute(String name, String value) {
        // Attributes keep insertion order for output. Replacing a value keeps the attribute's
        // original position.
        if (null == value)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /**
     * @return the value, or null if the attribute is not set.
     */
    public PrefixedName getAttribute(String name) {
        String value = attributes.get(name);
        // A new PrefixedName is built on every call.
        return null == value ? null : new PrefixedName(value);
    }

    /**
     * @return a sorted copy of all attributes, namespace declarations included.
     */
    public NavigableMap<String, String> getAttributes() {
        // The returned map is a copy, so changing it does not change the element.
        return new TreeMap<>(attributes);
    }

    /**
     * Declares a namespace on this element; an empty or null prefix declares the default
     * namespace.
     */
    public void declareNamespace(String prefix, String uri) {
        // A new declaration for a prefix replaces any existing declaration of that prefix on this
        // element.
        attributes.put(null == prefix || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri);
    }

    public void addNamespace(String prefix, String uri) {
        declareNamespace(prefix, uri);
    }

    /**
     * Looks the prefix up on this element and its ancestors.
     *
     * @return the namespace URI, or null if the prefix is not declared.
     */
    public String getNamespaceUri(String prefix) {
        String key = null == prefix || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
        // The walk goes up while the parent is an element, and the nearest declaration wins. The
        // default namespace is looked up under "xmlns".
        for (XmlNode node = this; node instanceof XmlElement; node = node.parent) {
            String uri = ((XmlElement) node).attributes.get(key);
            if (null != uri)
                return uri;
        }
        return null;
    }

    // ---------------------------------------------------------------- children

    /**
     * Appends a node, which is detached from its former parent first.
     */
    public void addChild(XmlNode child) {
        // A node is detached from another parent first, so that it sits in only one child list.
        if (child.parent instanceof XmlElement && child.parent != this)
            ((XmlElement) child.parent).children.remove(child);
        child.parent = this;
        children.add(child);
    }

    public void addChild(Collection<? extends XmlNode> nodes) {
        addChildren(nodes);
    }

    public void addChildren(Collection<? extends XmlNode> nodes) {
        // The loop works on a copy because adding a node removes it from its former parent's list,
        // which may be the collection passed in.
        for (XmlNode node : new ArrayList<>(nodes))
            addChild(node);
    }

    public void appendChild(XmlNode child) {
        addChild(child);
    }

    public void addText(XmlText text) {
        addChild(text);
    }

    public void appendText(XmlText text) {
        addChild(text);
    }

    /**
     * Adds a child element with this element's prefix holding the given text.
     *
     * @return the new child.
     */
    public XmlElement addTextElement(String name, String text) {
        XmlElement child = new XmlElement(prefix, name);
        child.addChild(new XmlText(text, true));
        addChild(child);
        return child;
    }

    /**
     * Inserts an element before the index-th child element; an index past the last child element
     * appends it.
     */
    public void insertChild(int index, XmlElement child) {
        // The child is detached first, even from this element, so the index is counted without it.
        if (child.parent instanceof XmlElement)
            ((XmlElement) child.parent).children.remove(child);
        int elements = 0;
        int pos = children.size();
        // Only element children are counted; text nodes are skipped. For example, with children
        // [text, a, text, b], index 1 inserts at list position 3, before b.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof XmlElement) {
                if (elements == index) {
                    pos = i;
                    break;
                }
                elements++;
            }
        }
        child.parent = this;
        children.add(pos, child);
    }

    private boolean matches(XmlElement element, String childName) {
        if (null == childName)
            return true;
        // A name without a prefix matches the local name whatever the prefix. A prefixed name is
        // compared with the qualified name as written, not by namespace URI.
        return childName.indexOf(':') < 0 ? childName.equals(element.name) : childName.equals(element.getQualifiedName());
    }

    /**
     * @param childName the name, or null for any element.
     * @return the matching child elements in document order, an empty array if there is none.
     */
    public XmlElement[] getChildren(String childName) {
        List<XmlElement> list = new ArrayList<>();
        for (XmlNode node : children)
            if (node instanceof XmlElement && matches((XmlElement) node, childName))
                list.add((XmlElement) node);
        // This returns an empty array, never null.
        return list.toArray(new XmlElement[0]);
    }

    public XmlElement[] getChildElements(String childName) {
        return getChildren(childName);
    }

    /**
     * @return a copy of the list of all child nodes (elements and text) in document order.
     */
    public List<XmlNode> getChildNodes() {
        return new ArrayList<>(children);
    }

    /**
     * @return all child elements in document order.
     */
    public List<XmlElement> getChildren() {
        List<XmlElement> list = new ArrayList<>();
        for (XmlNode node : children)
            if (node instanceof XmlElement)
                list.add((XmlElement) node);
        return list;
    }

    public boolean hasChild(String childName) {
        for (XmlNode node : children)
            if (node instanceof XmlElement && matches((XmlElement) node, childName))
                return true;
        return false;
    }

    /**
     * @param childName the name, or null for any element.
     * @return the only matching child element, null if there is none.
     * @throws ParseException if several child elements match.
     */
    public XmlElement getChild(String childName) throws ParseException {
        XmlElement found = null;
        for (XmlNode node : children) {
            if (node instanceof XmlElement && matches((XmlElement) node, childName)) {
                // Meant for children that must be unique: a second match is an error, not ignored.
                if (null != found)
                    throw new ParseException("The element " + getQualifiedName() + " has more than one child element"
                        + (null == childName ? "." : " " + childName + "."), 0);
                found = (XmlElement) node;
            }
        }
        return found;
    }

    public XmlElement getChildElement(String childName) throws ParseException {
        return getChild(childName);
    }

    /**
     * @return the text of the first matching child element, null if there is none.
     */
    public PrefixedName getChildValue(String childName) {
        XmlElement[] matching = getChildren(childName);
        // Only the first matching child is read. The result is null if that child has no text
        // node.
        String text = 0 == matching.length ? null : matching[0].getText();
        return null == text ? null : new PrefixedName(text);
    }

    // ---------------------------------------------------------------- text

    /**
     * @return the first text child, or null.
     */
    public XmlText getTextNode() {
        for (XmlNode node : children)
            if (node instanceof XmlText)
                return (XmlText) node;
        return null;
    }

    /**
     * @return the text children joined, or null if there is no text child.
     */
    public String getText() {
        // Returns null when there is no text child and "" when the text children are empty.
        // Callers can tell the two apart.
        StringBuilder sb = null;
        for (XmlNode node : children) {
            if (node instanceof XmlText) {
                if (null == sb)
                    sb = new StringBuilder();
                sb.append(((XmlText) node).getValue());
            }
        }
        return null == sb ? null : sb.toString();
    }

    public String getTextValue() {
        return getText();
    }

    /**
     * @return the text of this element and all its descendants joined, empty if there is none.
     */
    public String getTextContent() {
        StringBuilder sb = new StringBuilder();
        appendTextContent(sb);
        return sb.toString();
    }

    private void appendTextContent(StringBuilder sb) {
        for (XmlNode node : children) {
            if (node instanceof XmlText)
                sb.append(((XmlText) node).getValue());
            else
                ((XmlElement) node).appendTextContent(sb);
        }
    }

    // ---------------------------------------------------------------- output

    @Override
    public void write(Writer out) throws IOException {
        write(out, null);
    }

    private void write(Writer out, Map<String, String> extraNamespaces) throws IOException {
        String qname = getQualifiedName();
        out.write('<');
        out.write(qname);
        // Inherited declarations are written first and skipped when the element declares the same
        // key itself, so no attribute is written twice.
        if (null != extraNamespaces) {
            for (Map.Entry<String, String> ns : extraNamespaces.entrySet())
                if (!attributes.containsKey(ns.getKey()))
                    writeAttribute(out, ns.getKey(), ns.getValue());
        }
        for (Map.Entry<String, String> attr : attributes.entrySet())
            writeAttribute(out, attr.getKey(), attr.getValue());
        // An element without children is written as a self-closing tag.
        if (children.isEmpty()) {
            out.write("/>");
            return;
        }
        out.write('>');
        for (XmlNode node : children)
            node.write(out);
        out.write("</");
        out.write(qname);
        out.write('>');
    }

    private static void writeAttribute(Writer out, String name, String value) throws IOException {
        out.write(' ');
        out.write(name);
        out.write("=\"");
        out.write(XmlText.escape(value, true));
        out.write('"');
    }

    /**
     * @return this element as XML, without an XML declaration.
     */
    public String toXmlString() throws ParseException {
        return serialize();
    }

    public String toXml() throws ParseException {
        return serialize();
    }

    /**
     * @return this element as XML, without an XML declaration.
     */
    public String serialize() {
        StringWriter out = new StringWriter();
        try {
            write(out);
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /**
     * Writes this element for use outside of its tree.
     *
     * @param encoding   the encoding named in the XML declaration, UTF-8 if null.
     * @param namespaces the namespaces (xmlns attribute name to URI) the target already declares;
     *                   with SERIALIZE_INHERITED_NAMESPACES the inherited ones not in it are
     *                   declared on this element and added to it.
     * @param options    SERIALIZE_* flags.
     */
    public String serialize(String encoding, Map<String, String> namespaces, int options) throws IOException {
        StringWriter out = new StringWriter();
        if (0 != (options & SERIALIZE_XML_DECLARATION))
            out.write("<?xml version=\"1.0\" encoding=\"" + (null == encoding ? "UTF-8" : encoding) + "\"?>");
        Map<String, String> extra = null;
        if (0 != (options & SERIALIZE_INHERITED_NAMESPACES)) {
            extra = new LinkedHashMap<>();
            // The walk goes upward and keeps the first key it finds, so the nearest ancestor's
            // declaration wins. Declarations on this element itself are written as its own
            // attributes.
            for (XmlNode node = parent; node instanceof XmlElement; node = node.parent) {
                for (Map.Entry<String, String> attr : ((XmlElement) node).attributes.entrySet()) {
                    String key = attr.getKey();
                    if ((key.equals("xmlns") || key.startsWith("xmlns:")) && !extra.containsKey(key)
                        && (null == namespaces || !namespaces.containsKey(key)))
                        extra.put(key, attr.getValue());
                }
            }
            // The given map is updated, so later calls for the same target do not declare these
            // namespaces again.
            if (null != namespaces)
                namespaces.putAll(extra);
        }
        write(out, extra);
        return out.toString();
    }

    /**
     * @return this element as a UTF-8 encoded XML document.
     */
    public byte[] getDocument() {
        // The declaration names UTF-8 and the bytes are encoded as UTF-8. The two must stay in
        // agreement.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + serialize()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Releases the subtree; the element is empty afterwards.
     */
    public void close() {
        // Descendants are cleared first, then this element's children and attributes.
        for (XmlNode node : children)
            if (node instanceof XmlElement)
                ((XmlElement) node).close();
        children.clear();
        attributes.clear();
    }

    @Override
    public XmlNode copy() {
        return clone();
    }

    /**
     * @return a deep copy without a parent.
     */
    @Override
    public XmlElement clone() {
        XmlElement copy = new XmlElement(prefix, name);
        // Only this element's own declarations are copied. Namespaces declared on ancestors are
        // lost, since the copy has no parent.
        copy.attributes.putAll(attributes);
        for (XmlNode node : children)
            copy.addChild(node.copy());
        return copy;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
