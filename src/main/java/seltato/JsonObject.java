package seltato;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: named child nodes in the order they were read. A missing member gives null; a
 * member of another type than the one asked for throws JsonTypeException.
 */
public class JsonObject extends NodeBase {

    /**
     * A LinkedHashMap keeps the members in reading order, which toMap and toString repeat.
     */
    private final Map<String, NodeBase> members = new LinkedHashMap<>();

    public JsonObject(NodeBase parent) {
        super(parent);
    }

    /**
     * Only the parser and classes of this package fill the object. A repeated name replaces the
     * former member.
     */
    protected void put(String name, NodeBase node) {
        // A repeated name replaces the value but keeps the position where the name first appeared.
        members.put(name, node);
    }

    public NodeBase get(String name) {
        return members.get(name);
    }

    public boolean has(String name) {
        // A member holding the JSON null is present here, while getString and getValue give null
        // for it just as for a missing one.
        return members.containsKey(name);
    }

    public boolean hasKey(String name) {
        return has(name);
    }

    public boolean hasMember(String name) {
        return has(name);
    }

    public Set<String> keySet() {
        // This is the live key view of the map, so removing a key from it removes the member.
        return members.keySet();
    }

    /**
     * @return a plain value as string (numbers and booleans in their JSON form), an object or
     *         array as JSON text, null if the member is missing or the JSON null.
     */
    public String getString(String name) {
        NodeBase node = members.get(name);
        if (node == null)
            return null;
        if (node instanceof JsonValueNode) {
            Object value = ((JsonValueNode) node).getValue();
            // The JSON null gives null here, not the text "null".
            return value == null ? null : String.valueOf(value);
        }
        // The text is trimmed, as member values are in toString.
        return node.toString().trim();
    }

    /**
     * @return the raw value of a plain member, the converted map or list of an object or array,
     *         null if the member is missing.
     */
    public Object getValue(String name) {
        return toPlain(members.get(name));
    }

    public JsonObject getObject(String name) throws JsonTypeException {
        NodeBase node = members.get(name);
        // A missing member passes this test and gives null instead of an exception.
        if (node == null || node instanceof JsonObject)
            return (JsonObject) node;
        throw new JsonTypeException("The member '" + name + "' is not of type 'JSONObjectValue'.");
    }

    public JsonObject getJsonObject(String name) throws JsonTypeException {
        return getObject(name);
    }

    public JsonArray getArray(String name) throws JsonTypeException {
        NodeBase node = members.get(name);
        if (node == null || node instanceof JsonArray)
            return (JsonArray) node;
        throw new JsonTypeException("The member '" + name + "' is not of type 'JSONArrayValue'.");
    }

    public JsonArray getJsonArray(String name) throws JsonTypeException {
        return getArray(name);
    }

    public JsonValueNode getValueNode(String name) throws JsonTypeException {
        NodeBase node = members.get(name);
        if (node == null || node instanceof JsonValueNode)
            return (JsonValueNode) node;
        throw new JsonTypeException("The member '" + name + "' is not of type 'JSONValue'.");
    }

    /**
     * Converts recursively: objects become maps in member order, arrays become lists and plain
     * values their raw value.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Each call builds a new map, so changing the result does not change this object.
        for (Map.Entry<String, NodeBase> member : members.entrySet())
            map.put(member.getKey(), toPlain(member.getValue()));
        return map;
    }

    // Other names under which callers ask for the converted map.

    public Map<String, Object> asMap() {
        return toMap();
    }

    public Map<String, Object> getMap() {
        return toMap();
    }

    /**
     * Unlike getObject(String), this gives the converted map, not a JsonObject.
     */
    public Map<String, Object> getObject() {
        return toMap();
    }

    public Map<String, Object> getContent() {
        return toMap();
    }

    public Map<String, Object> getEntries() {
        return toMap();
    }

    /**
     * Unlike getValue(String), this gives the whole object as a map.
     */
    public Object getValue() {
        return toMap();
    }

    private static Object toPlain(NodeBase node) {
        if (node instanceof JsonObject)
            return ((JsonObject) node).toMap();
        if (node instanceof JsonArray)
            return ((JsonArray) node).toObjectList();
        if (node instanceof JsonValueNode)
            return ((JsonValueNode) node).getValue();
        // A missing member, a JSON null and any other node type all give null.
        return null;
    }

    /**
     * @return the object as compact JSON text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        Iterator<Map.Entry<String, NodeBase>> it = members.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, NodeBase> member = it.next();
            // Keys are escaped by quote, and values rely on their own toString giving JSON. A null
            // node is written as null.
            sb.append(JsonValueNode.quote(member.getKey())).append(':').append(String.valueOf(member.getValue()).trim());
            // A comma only between members, so an empty object is written as {}.
            if (it.hasNext())
                sb.append(',');
        }
        return sb.append('}').toString();
    }
}
