package seltato;

/**
 * An XML value that may carry a namespace prefix, such as an attribute value "ds:Signature".
 * toString gives the value as written.
 */
public class PrefixedName {

    private final String prefix;
    private final String localName;

    public PrefixedName(String value) {
        int colon = value.indexOf(':');
        // Only the first colon splits, and only when it is not the first character. So "a:b:c"
        // gives prefix "a", while ":x" keeps ":x" as the local name.
        this.prefix = colon > 0 ? value.substring(0, colon) : null;
        this.localName = colon > 0 ? value.substring(colon + 1) : value;
    }

    /**
     * @param localOnly true drops the prefix, false returns the value as written.
     */
    public String getValue(boolean localOnly) {
        return localOnly || prefix == null ? localName : prefix + ':' + localName;
    }

    @Override
    public String toString() {
        return getValue(false);
    }
}
