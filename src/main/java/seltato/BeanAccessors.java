/*
 * Finds and caches, per class name, an object's public instance getters and setters, keyed by the
 * lower-cased property name with its prefix removed. Setter collection reads the getter map for
 * the same object, so getters are cached for a class before its setters are collected. Both caches
 * fill lazily on first lookup and store read-only maps.
 */
package seltato;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class BeanAccessors {

	/**
	 * Class name to a map of property key to setter method.
	 */
	private static final Map<String, Map<String, Method>> setterCache = new HashMap<>();

	private static final Map<String, Map<String, Method>> getterCache = new HashMap<>();

	private static Map<String, Method> collectGetters(Object obj) {
		Map<String, Method> accessors = new LinkedHashMap<>();
		// getMethods returns only public methods, inherited ones included, so Object's getClass
		// yields the key "class" and hashCode, which starts with "has", yields "hcode".
		Method[] methods = obj.getClass().getMethods();
		for (Method m : methods) {
			if (Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			// "get" and "has" both strip three characters and "is" strips two. getFoo, hasFoo and
			// isFoo therefore share the key "foo"; getFoo wins over hasFoo and isFoo.
			if (m.getName().startsWith("get") && m.getParameterCount() == 0) {
				accessors.put(m.getName().substring(3).toLowerCase(), m);
				m.setAccessible(true);
			} else if (m.getName().startsWith("has") && m.getParameterCount() == 0) {
				accessors.putIfAbsent(m.getName().substring(3).toLowerCase(), m);
				m.setAccessible(true);
			} else if (m.getName().startsWith("is") && m.getParameterCount() == 0) {
				accessors.putIfAbsent(m.getName().substring(2).toLowerCase(), m);
				m.setAccessible(true);
			}
		}
		return accessors;
	}

	private static Map<String, Method> collectSetters(Object obj) {
		Map<String, Method> mutators = new LinkedHashMap<>();
		Method[] methods = obj.getClass().getMethods();
		for (Method m : methods) {
			if (Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			// A method whose name starts with "set" and that takes one argument qualifies.
			// Overloads share one key; the one taking the type of the property's getter wins.
			if (m.getName().startsWith("set") && m.getParameterCount() == 1) {
				// Calling getters here fills the getter cache for this class if it is still empty.
				Method getter = getters(obj).get(m.getName().substring(3).toLowerCase());
				// With no getter, every overload is put and the last one seen wins; if no overload
				// takes the getter's type, the first one seen is kept. getMethods returns methods
				// in no fixed order.
				if (getter == null || getter.getReturnType() == m.getParameterTypes()[0]) {
					mutators.put(m.getName().substring(3).toLowerCase(), m);
				} else {
					mutators.putIfAbsent(m.getName().substring(3).toLowerCase(), m);
				}
				m.setAccessible(true);
			}
		}
		return mutators;
	}

	/**
	 * These are exactly the keys collectGetters derives from Object's getClass and hashCode.
	 */
	public static final String[] IGNORED_PROPERTIES = { "class", "hcode" };

	/**
	 * The name must be lower case, since every key is stored lower-cased; an unknown name gives
	 * null.
	 */
	public static Method findSetter(Object obj, String name) {
		return lookupCached(setterCache, obj, BeanAccessors::collectSetters).get(name);
	}

	public static Method findGetter(Object obj, String name) {
		return lookupCached(getterCache, obj, BeanAccessors::collectGetters).get(name);
	}

	@NotNull
	public static Map<String, Method> getters(Object obj) {
		return lookupCached(getterCache, obj, BeanAccessors::collectGetters);
	}

	@NotNull
	public static Map<String, Method> setters(Object obj) {
		return lookupCached(setterCache, obj, BeanAccessors::collectSetters);
	}

	/**
	 * The Entity and TransferObject overloads share the same caches as the Object forms.
	 */
	@NotNull
	public static Map<String, Method> getters(Entity obj) {
		return getters((Object) obj);
	}

	@NotNull
	public static Map<String, Method> setters(Entity obj) {
		return lookupCached(setterCache, obj, BeanAccessors::collectSetters);
	}

	@NotNull
	public static Map<String, Method> getters(TransferObject obj) {
		return lookupCached(getterCache, obj, BeanAccessors::collectGetters);
	}

	@NotNull
	private static Map<String, Method> lookupCached(Map<String, Map<String, Method>> cache, Object obj,
			Function<Object, Map<String, Method>> collector) {
		// A null object yields an empty map, so findGetter and findSetter then return null instead
		// of throwing.
		if (obj == null) {
			return Collections.emptyMap();
		}
		String className = obj.getClass().getName();
		// Entries are keyed by class name alone, and a class is collected only when it is not yet
		// in the cache.
		Map<String, Method> accessors = cache.get(className);
		if (accessors == null) {
			accessors = collector.apply(obj);
			cache.put(className, Collections.unmodifiableMap(accessors));
		}
		return accessors;
	}

}
