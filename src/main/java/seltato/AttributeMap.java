/*
 * An insertion-ordered map from attribute names to values; fromMap and the copying constructor add
 * the given map's entries in its iteration order.
 */
package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AttributeMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = -6464367197288802427L;

    @NotNull
    public static AttributeMap fromMap(Map<String, Object> attributes) {
        return new AttributeMap(attributes);
    }

    public AttributeMap() {
    }

    public AttributeMap(Map<String, Object> attributes) {
        super();
        this.putAll(attributes);
    }
}
