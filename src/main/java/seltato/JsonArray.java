/*
 * Holds the ordered child nodes of a parsed JSON array and converts them into plain Java lists and
 * maps. Typed accessors cast one element and throw AuthException2 when its type differs. The bulk
 * converters walk every element in order and stop with AuthException2 at the first one of the
 * wrong kind, so they return either a complete list or nothing. toObjectList recurses into nested
 * objects and arrays, so the result mirrors the tree. Several methods are plain aliases that
 * delegate to these converters.
 */
package seltato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonArray extends NodeBase implements Iterable<NodeBase> {

    /**
     * Only add fills this list; it is assigned once in the constructor, so the null checks below
     * do not trigger for arrays built here.
     */
    private List<NodeBase> items;

    public JsonArray(NodeBase parent) {
        super(parent);
        this.items = new ArrayList<>();
    }

    public int size() {
        return this.items.size();
    }

    @Override
    public Iterator<NodeBase> iterator() {
        return this.items.iterator();
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from get before the type check
     * runs.
     */
    public JsonObject getJsonObject(int index) throws AuthException2 {
        NodeBase token = get(index);
        if (!(token instanceof JsonObject))
            throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONObjectValue'.");

        return (JsonObject) token;
    }

    public JsonArray getJsonArray(int index) throws AuthException2 {
        NodeBase token = get(index);
        if (!(token instanceof JsonArray))
            throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONArrayValue'.");

        return (JsonArray) token;
    }

    public JsonValueNode getJsonValue(int index) throws AuthException2 {
        NodeBase token = get(index);
        if (!(token instanceof JsonValueNode))
            throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONValue'.");

        return (JsonValueNode) token;
    }

    public JsonObject getObject(int index) throws AuthException2 {
        return getJsonObject(index);
    }

    public JsonArray getArray(int index) throws AuthException2 {
        return getJsonArray(index);
    }

    /**
     * Returns the raw node without a type check, and throws IndexOutOfBoundsException for an index
     * outside 0 to size-1.
     */
    public NodeBase get(int index) {
        return this.items.get(index);
    }

    /**
     * Protected, so only subclasses and classes in this package can add elements.
     */
    protected void add(NodeBase token) {
        this.items.add(token);
    }

    public List<Object> toObjectList() {

        if (this.items == null) return null;

        List<Object> objectArray;
        objectArray = new ArrayList<>(this.items.size());

        // Objects become maps and arrays become nested lists; every other element is cast to
        // JsonValueNode and contributes its raw value, so [1, [2]] becomes a list holding 1 and a
        // list holding 2.
        for (NodeBase token : this.items) {

            if (token instanceof JsonObject) {

                objectArray.add(((JsonObject) token).toMap());
            }
            else if (token instanceof JsonArray) {

                objectArray.add(((JsonArray) token).toObjectList());
            }
            else objectArray.add(((JsonValueNode) token).getValue());
        }
        return objectArray;
    }

    public List<Map<String, Object>> toObjectMaps() throws AuthException2 {

        if (this.items == null) return null;

        JsonObject jsonObject;
        List<Map<String, Object>> objectArray;

        objectArray = new ArrayList<>(this.items.size());

        for (int index = 0; index < this.items.size(); index++) {

            NodeBase token = this.items.get(index);
            // Every element must be an object; an array such as [{}, 5] fails at index 1, and
            // nothing is returned.
            if (!(token instanceof JsonObject)) {
                throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONObjectValue'.");
            }

            jsonObject = (JsonObject) token;
            objectArray.add(jsonObject.toMap());
        }
        return objectArray;
    }

    public List<String> toStringList() throws AuthException2 {

        if (this.items == null) return null;

        List<String> stringArray;
        JsonValueNode jsonValue;

        stringArray = new ArrayList<>(this.items.size());

        for (int index = 0; index < this.items.size(); index++) {

            NodeBase token = this.items.get(index);
            if (!(token instanceof JsonValueNode)) {
                throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONValue'.");
            }

            jsonValue = (JsonValueNode) token;
            // A null value stays null rather than becoming the text "null"; any other value goes
            // through String.valueOf, so 5 becomes "5".
            if (jsonValue.getValue() == null)
                stringArray.add(null);
            else stringArray.add(String.valueOf(jsonValue.getValue()));
        }
        return stringArray;
    }

    /**
     * Same as {@link #toObjectMaps()}, a non-object element reported as a JsonTypeException.
     */
    public List<Map<String, Object>> getItems() throws JsonTypeException {
        try {
            return toObjectMaps();
        } catch (JsonTypeException e) {
            // A JsonTypeException is passed on unchanged; any other AuthException2 is rewrapped
            // below with the same message.
            throw e;
        } catch (AuthException2 e) {
            throw new JsonTypeException(e.getMessage());
        }
    }

    public List<Object> toList() {
        return toObjectList();
    }

    public List<Map<String, Object>> toMapList() throws AuthException2 {
        return toObjectMaps();
    }

    public List<String> getStrings() throws AuthException2 {
        return toStringList();
    }

    public List<Long> toLongList() throws AuthException2 {

        if (this.items == null) return null;

        List<Long> intArray;
        JsonValueNode jsonValue;

        intArray = new ArrayList<>(this.items.size());

        for (int index = 0; index < this.items.size(); index++) {

            NodeBase token = this.items.get(index);
            if (!(token instanceof JsonValueNode)) {
                throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONValue'.");
            }

            jsonValue = (JsonValueNode) token;

            // The conversion is left to getLongValue; this loop only checks that each element is a
            // value node.
            intArray.add(jsonValue.getLongValue());
        }
        return intArray;
    }

    public List<Float> toFloatList() throws AuthException2 {

        if (this.items == null) return null;

        List<Float> floatArray;
        JsonValueNode jsonValue;

        floatArray = new ArrayList<>(this.items.size());

        for (int index = 0; index < this.items.size(); index++) {

            NodeBase token = this.items.get(index);
            if (!(token instanceof JsonValueNode)) {
                throw new AuthException2("The object at the index '" + index + "'  is not of type 'JSONValue'.");
            }

            jsonValue = (JsonValueNode) token;

            // The conversion is left to getFloatValue; this loop only checks that each element is
            // a value node.
            floatArray.add(jsonValue.getFloatValue());
        }
        return floatArray;
    }

    @Override
    public String toString() {

        StringBuilder builder;
        builder = new StringBuilder("[");

        Iterator<NodeBase> items = this.items.iterator();
        while(items.hasNext()) {
            builder.append(items.next());
            if (items.hasNext())
                builder.append(", ");
        }
        // The trailing newline follows the closing bracket, so [1, 2] prints as "[1, 2]" plus a
        // newline, and a nested array adds one inside its parent's text.
        builder.append("]\n");

        return builder.toString();
    }
}
