package seltato;

/**
 * A plain JSON value: a String, a Number (Long for integral numbers, Double for others), a Boolean,
 * or null for the JSON null.
 */
public class JsonValueNode extends NodeBase {

    private final Object value;

    public JsonValueNode(NodeBase parent, Object value) {
        super(parent);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the string, null for the JSON null.
     * @throws JsonTypeException if the value is no string.
     */
    public String getStringValue() throws JsonTypeException {
        // The JSON null passes here; casting null is allowed.
        if (value == null || value instanceof String)
            return (String) value;
        throw new JsonTypeException("The value '" + value + "' is not a string.");
    }

    /**
     * @return the number, null for the JSON null.
     * @throws JsonTypeException if the value is no number.
     */
    public Number getNumber() throws JsonTypeException {
        if (value == null || value instanceof Number)
            return (Number) value;
        throw new JsonTypeException("The value '" + value + "' is not a number.");
    }

    /**
     * A number is converted to long, a string must hold an integer.
     */
    public Long getLongValue() throws JsonTypeException {
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                // The string is trimmed, so " 12 " gives 12. "1.5" is no integer and ends in the
                // exception below.
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new JsonTypeException("The value '" + value + "' is not an integer.");
    }

    /**
     * A number is converted to float, a string must hold a number.
     */
    public Float getFloatValue() throws JsonTypeException {
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).floatValue();
        if (value instanceof String) {
            try {
                return Float.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new JsonTypeException("The value '" + value + "' is not a number.");
    }

    /**
     * @return the value as JSON: strings quoted and escaped.
     */
    @Override
    public String toString() {
        if (value instanceof String)
            return quote((String) value);
        // Numbers and booleans print in their JSON form, and the JSON null prints as null.
        return String.valueOf(value);
    }

    static String quote(String s) {
        // The extra capacity is for the two quotes.
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
