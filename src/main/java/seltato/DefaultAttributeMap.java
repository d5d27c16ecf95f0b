/*
 * An insertion-ordered map of attribute names to values, adding no behaviour.
 */
package seltato;

import java.util.LinkedHashMap;

public class DefaultAttributeMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 3505684952711225031L;
}
