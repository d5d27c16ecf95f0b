package seltato;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for serializable transfer objects. It copies values reflectively between entities,
 * maps and transfer objects using BeanAccessors getters and setters.
 */
public abstract class TransferObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 20220119001L;

	/**
	 * A null list yields an immutable empty list rather than null. Otherwise each element is run
	 * through mapper in order.
	 */
	public static <T extends TransferObject, B extends Entity> List<T>  mapList(List<B> boList, Function<B, T> mapper)
	{
		if (boList == null) {
			return Collections.emptyList();
		}

		return boList.stream().map(mapper).collect(Collectors.toList());
	}

	/**
	 * A null bo returns dest unchanged. A property that fails to copy is logged and skipped, so
	 * dest may end up only partly filled.
	 */
	public static <T extends TransferObject, B extends Entity> T copyToTo(B bo, T dest)
	{
		Objects.requireNonNull(dest, "Cannot convert BO into TO. TO is null.");

		if (bo == null) {
			return dest;
		}

		Map<String, Method> toSetters = BeanAccessors.setters(dest);
		for (Entry<String, Method> getter : BeanAccessors.getters(bo).entrySet()) {
			// The lookup uses the getter key in lower case, so a setter keyed in any other case is
			// never found and that property is skipped.
			Method setter = toSetters.get(getter.getKey().toLowerCase());
			if (setter == null) {
				continue;
			}

			try {
				Object value = getter.getValue().invoke(bo);
				setter.invoke(dest, SoapRequestUtils.convertValue(value, setter.getParameterTypes()[0]));
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Logger.logException(e);
			}
		}

		return dest;
	}

	@NotNull
	public static <B extends Entity, T extends TransferObject> List<T> convertList(@NotNull List<B> boList, @NotNull Supplier<T> supplier)
	{
		return boList.stream().map(bo -> TransferObject.copyToTo(bo, supplier.get())).collect(Collectors.toList());
	}

	/**
	 * Copies values of specified map as bean properties into specified transfer object.
	 *
	 * @param map     Map to extract values from
	 * @param dest    Destination transfer object
	 * @param <T>     Type of dest
	 * @return <code>dest</code> with properties read from <code>map</code>.
	 */
	public static <T extends TransferObject> T fromMap(Map<String, Object> map, T dest)
	{
		return fromMapWithAliases(map, dest, new HashMap<>());
	}

	/**
	 * Copies values of specified map as bean properties into specified transfer object.
	 *
	 * @param map     Map to extract values from
	 * @param dest    Destination transfer object
	 * @param aliases Map with keys different from dest's property names but with same values (from specified map).
	 *                Maps from dest property names to multiple possible map keys.
	 * @param <T>     Type of dest
	 * @return <code>dest</code> with properties read from <code>map</code>.
	 */
	public static <T extends TransferObject> T fromMapWithAliases(Map<String, Object> map, @NotNull T dest, @Nullable Map<String, List<String>> aliases)
	{
		Objects.requireNonNull(dest, "Cannot convert map into TO. TO is null.");

		if (map == null) {
			return dest;
		}

		// Each setter tries the exact key first, then a case-insensitive key, then its aliases.
		// Each later step runs only while value is still null.
		for (Entry<String, Method> setter : BeanAccessors.setters(dest).entrySet()) {
			String property = setter.getKey();
			Method destSetter = setter.getValue();
			if (destSetter == null) {
				continue;
			}

			try {
				Object value = map.get(property);
				if (value == null) {
					// The loop does not stop at the first match. When several keys differ only in
					// case, the last one in the map's iteration order wins.
					for (String keyFromMap : map.keySet()) {
						if (keyFromMap.equalsIgnoreCase(property)) {
							value = map.get(keyFromMap);
						}
					}
				}

				// Try to map to aliases
				if (aliases != null) {
					// Find any key ignoring case
					Optional<String> possibleAlias = aliases .keySet().stream().filter(k -> k.equalsIgnoreCase(property)).findFirst();
					if (possibleAlias.isPresent()) {
						List<String> aliasProps = aliases.get(possibleAlias.get());
						if (value == null && CollectionUtils.isNotEmpty(aliasProps)) {
							// Aliases are tried in list order, and the first non-null value wins.
							for (String aliasProperty: aliasProps) {
								value = map.get(aliasProperty);
								if (value != null) {
									break;
								}
							}
						}
					}
				}

				// A nested transfer object is built recursively on a new instance from its public
				// no-arg constructor, and aliases are not passed down. A type without that
				// constructor is logged and skipped.
				Class<?> destType = destSetter.getParameterTypes()[0];
				if (TransferObject.class.isAssignableFrom(destType)) {
					@SuppressWarnings("unchecked") TransferObject destValue = fromMap((Map<String, Object>)value, (TransferObject)destType.getConstructor().newInstance());
					value = destValue;
				}

				// Goes through the instance convertValue so subclasses can adjust single
				// properties. A missing value still reaches convertValue and the setter.
				destSetter.invoke(dest, dest.convertValue(property, value, destType));
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException | NoSuchMethodException | SecurityException e) {
				Logger.logException(e);
			}
		}

		return dest;
	}

	/**
	 * Called when setting a property in {@link #fromMapWithAliases(Map, TransferObject, Map)} to allow extending classes
	 * to customize before {@link Method#invoke(Object, Object...)} is called with result.
	 *
	 * @param property Name of TO property
	 * @param value    The acquired value
	 * @param destType Property type
	 * @return Value to be set to TO property
	 */
	protected Object convertValue(String property, Object value, Class<?> destType)
	{
		return SoapRequestUtils.convertValue(value, destType);
	}

	/**
	 * Copies properties of given transfer object into Map. If a nested transfer object is included, it is also copied
	 * to the Map, as an object of type <code>Map&lt;String,Object&gt;</code>.
	 * <i>Note that the returned Map does not include any type information!</i>
	 *
	 * @param skipNullValues  If <code>true</code> null-valued properties are not included in the result.
	 * @param includeExtra    Properties to leave out of the result.
	 * @param nestedMapConfig Nested map configuration to read extra nested objects from. Optional
	 * @param <T>             The type of TO to create the Map from.
	 * @return A Map object with the copied property values of <code>to</code>.
	 */
	public static <T extends TransferObject> Map<String, Object> toMap(T to, boolean skipNullValues, String[] includeExtra, @Nullable NestedMapConfig nestedMapConfig)
	{
		Map<String, Object> result = new HashMap<>();
		// A null to gives an empty mutable map. The overloads that take only to reject null
		// earlier.
		if (to == null) {
			return result;
		}

		// Restriction of sub-objects is only applied if we are in the correct object Class
		Class<?> toClass = to.getClass();
		for (Entry<String, Method> getter : BeanAccessors.getters((Object) to).entrySet()) {
			//If the key value is to be exluded skip it
			boolean excludeMember = false;
			if (includeExtra != null) {
				for (String nestedPropertyName : includeExtra) {
					if (getter.getKey().equalsIgnoreCase(nestedPropertyName)) {
						excludeMember = true;
						break;
					}
				}
			}

			// Skip if excluded property
			if (excludeMember) {
				continue;
			}

			Object propertyValue;
			try {
				propertyValue = getter.getValue().invoke(to);
			} catch (Exception e) {
				Logger.logException(e, "Could not encode value of " + to.getClass().getName() + "." + getter.getValue().getName() + " for map");
				continue;
			}

			if (skipNullValues && propertyValue == null) {
				continue;
			}

			if (propertyValue instanceof TransferObject) {
				List<String> currentExtra = includeExtra != null ? new ArrayList<>(Arrays.asList(includeExtra)) : new ArrayList<>();
				// A value equal to to itself gets its key added to the exclusions before
				// recursing, so the nested map leaves that property out and the recursion ends.
				if (propertyValue.equals(to)) {//Is circular
					//add the key to the hidden nodes
					currentExtra.add(getter.getKey());
					propertyValue = ((TransferObject) propertyValue).toMap(skipNullValues, currentExtra.toArray(new String[0]), nestedMapConfig);
				} else {
					propertyValue = ((TransferObject) propertyValue).toMap(skipNullValues, includeExtra, nestedMapConfig);
				}
			}

			// Lists and maps whose first value is a TransferObject become lists or maps of maps.
			// Other collections are kept as the same instance.
			if (propertyValue instanceof List) {
				propertyValue = encodeList((List<?>) propertyValue, skipNullValues, nestedMapConfig);
			} else if (propertyValue instanceof Map<?,?>) {
				propertyValue = encodeMap((Map<?,?>) propertyValue, skipNullValues, nestedMapConfig);
			}

			// For duplicate getter keys the first value is kept; a differing later value only logs
			// a warning.
			if (result.containsKey(getter.getKey())) {
				if (propertyValue != null && propertyValue.equals(result.get(getter.getKey()))) {
					// no problem
				} else {
					Logger.logWarning("Map already contains an entry for method '" + getter.getKey() + "'. Probably there exist a get-method and an is-method in object " + to.getClass().getName() + " with the same name?");
				}
			} else {
				result.put(getter.getKey(), propertyValue);
			}

			// Add nested mappings to main result instead!
			if (nestedMapConfig != null && nestedMapConfig.hasField(getter.getKey()) && nestedMapConfig.getObjectClass().isAssignableFrom(toClass)) {
				Map<String, Object> nestedResult = nestedMapConfig.resolveNested(getter.getKey(), to);
				if (nestedResult != null) {
					if (nestedMapConfig.isRequired(getter.getKey())) {
						result.putAll(nestedResult);
					} else {
						result.put(nestedMapConfig.getMappedName(getter.getKey()), nestedResult);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Check list for TO objects and convert to Map.
	 * <i>Note may return the given list instead!</i>
	 */
	private static List<?> encodeList(@NotNull List<?> list, boolean skipNullValues, @Nullable NestedMapConfig nestedMapConfig)
	{
		// Only the first element is checked, so when it is a TransferObject every element must be
		// one. A null first element returns the list unchanged.
		if (list.isEmpty()) {
			return list;
		}

		if (!(list.get(0) instanceof TransferObject)) {
			return list;
		}

		// Elements go through the three-argument toMap, which applies
		// BeanAccessors.IGNORED_PROPERTIES rather than the caller's exclusions.
		return list.stream()
			.map(e -> TransferObject.toMap((TransferObject) e, skipNullValues, NestedMapConfig.forNested(nestedMapConfig)))
			.collect(Collectors.toList());
	}

	/**
	 * Check Map for TO objects and convert all values.
	 * <i>Note may return the given map instead!</i>
	 */
	private static Map<?, ?> encodeMap(@NotNull Map<?, ?> map, boolean skipNullValues, @Nullable NestedMapConfig nestedMapConfig)
	{
		if (map.isEmpty()) {
			return map;
		}

		// We only check first element, since we assume a homogeneous map type
		if (!(CollectionUtils.first(map.values()) instanceof TransferObject)) {
			return map;
		}

		// Result may be a map of type Map<key, Map<key, value>>
		return map.entrySet().stream()
			.collect(Collectors.toMap(
				Map.Entry::getKey,
				is -> TransferObject.toMap((TransferObject) is.getValue(), skipNullValues, NestedMapConfig.forNested(nestedMapConfig))
			));
	}

	/**
	 * Copies properties of given transfer object into Map. If a nested transfer object is included, it is also copied
	 * to the Map, as an object of type <code>Map&lt;String,Object&gt;</code>.
	 * <i>Note that the returned Map does not include any type information!</i>
	 *
	 * @param skipNullValues  If <code>true</code> null-valued properties are not included in the result.
	 * @param nestedMapConfig Nested map configuration to read extra nested objects from. Optional
	 * @param <T>             The type of TO to create the Map from.
	 * @return A Map object with the copied property values of <code>to</code>.
	 */
	public static <T extends TransferObject> @NotNull Map<String, Object> toMap(T to, boolean skipNullValues, @Nullable NestedMapConfig nestedMapConfig)
	{
		// A null to throws here, unlike the four-argument overload, which returns an empty map.
		Objects.requireNonNull(to, "Cannot convert TO into map. TO is null.");

		return TransferObject.toMap(to, skipNullValues, BeanAccessors.IGNORED_PROPERTIES, nestedMapConfig);
	}

	public static <T extends TransferObject> @NotNull Map<String, Object> toMap(T to, @Nullable NestedMapConfig nestedMapConfig)
	{
		return toMap(to, false, nestedMapConfig);
	}

	public static <T extends TransferObject> @NotNull Map<String, Object> toMap(T to, boolean skipNullValues)
	{
		return toMap(to, skipNullValues, (NestedMapConfig) null);
	}

	public static <T extends TransferObject> @NotNull Map<String, Object> toMap(T to)
	{
		return toMap(to, false, (NestedMapConfig) null);
	}

	/**
	 * Calls property method with given property name on given transfer object and returns the method's value.
	 *
	 * @param to          Transfer object to call property method on
	 * @param property    Property name
	 * @param returnClass Return type of method. Needed for type casting.
	 * @param <T>         Type of method's return value
	 * @return The TO method's return value cast to specified return type.
	 * @throws IllegalAccessException    On method call.
	 * @throws InvocationTargetException On method call.
	 */
	public static <T> T getProperty(TransferObject to, String property, Class<T> returnClass) throws IllegalAccessException, InvocationTargetException
	{
		return SoapRequestUtils.invokeGetterByNameTyped(to, property, returnClass);
	}

	public Map<String, Object> toMap(boolean skipNullValues, String[] includeExtra, @Nullable NestedMapConfig nestedMapConfig)
	{
		return toMap(this, skipNullValues, includeExtra, nestedMapConfig);
	}

	/**
	 * Copies data of given TO into given BO. Refer to {@link BusinessLogic#mapToBo(Map, Entity)} for further information.
	 *
	 * @param to  TO source
	 * @param bo  BO
	 * @param <B> Type of BO
	 * @param <T> Type of TO
	 * @return A reference to given BO instance.
	 */
	public static <T extends TransferObject, B extends Entity> B mapToBo(@NotNull T to, @NotNull B bo)
	{
		// An AnnotationFieldException is swallowed, and bo is returned without any sign of the
		// error.
		try {
			return BusinessLogic.mapToBo(TransferObject.toMap(to), bo);
		} catch (AnnotationFieldException ex) {
			return bo;
		}
	}
}
