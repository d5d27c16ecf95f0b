package seltato;

import java.util.Map;

/**
 * Common base of beans that can be converted to a property map.
 */
abstract class MappableBean {

    public Map<String, Object> toMap() {
        // Properties listed in BeanAccessors.IGNORED_PROPERTIES are left out of the map.
        return SoapRequestUtils.toPropertyMapExcluding(this, false, BeanAccessors.IGNORED_PROPERTIES);
    }

}
