package seltato;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The getters of the properties of bean classes: the public methods without parameters that begin with
 * "get" or (returning a truth value) "is", by the property name in lower case ("getUserName" as
 * "username"). The maps are kept per class.
 */
public final class BeanGetters {

	/**
	 * The cache is shared across threads. computeIfAbsent scans each class once; later calls reuse
	 * the map.
	 */
	private static final Map<Class<?>, Map<String, Method>> GETTERS = new ConcurrentHashMap<>();

	private BeanGetters() {
	}

	/**
	 * @param bean the bean
	 * @return the getters of its class, by property name in lower case, sorted by that name
	 */
	public static Map<String, Method> getters(Object bean) {
		return GETTERS.computeIfAbsent(bean.getClass(), BeanGetters::findGetters);
	}

	private static Map<String, Method> findGetters(Class<?> beanClass) {
		Map<String, Method> getters = new TreeMap<>();
		for (Method method : beanClass.getMethods()) {
			// Only instance methods without parameters that return a value are taken as getters.
			if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
					|| method.getReturnType() == void.class) {
				continue;
			}
			String name = method.getName();
			String property = null;
			// A bare "get" or "is" is no property. getClass, inherited from Object, is listed as
			// the property "class".
			if (name.startsWith("get") && name.length() > 3) {
				property = name.substring(3);
			} else if (name.startsWith("is") && name.length() > 2
					&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
				property = name.substring(2);
			}
			if (property != null) {
				// Names that differ only in case, or a getX next to an isX, fold into one key. The
				// first method found wins, and getMethods returns methods in no fixed order.
				getters.putIfAbsent(property.toLowerCase(), method);
			}
		}
		// The map is read-only because every caller for the class shares it.
		return Collections.unmodifiableMap(getters);
	}
}
