package seltato;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static conversions between entities, maps and other entities, over the getters and setters
 * that BeanAccessors finds.
 */
public final class EntityMapper {

	/**
	 * Only static methods; no instances are made.
	 */
	private EntityMapper() {
	}

	/**
	 * All attributes of the entity keyed by lower-case name, nulls included, byte arrays left out.
	 */
	@NotNull
	public static Map<String, Object> boToMap(@NotNull Entity bo) {
		// Same as the three-argument form with skipNulls false and skipByteArrays true.
		return BusinessLogic.boToMap(bo, false, true);
	}

	@NotNull
	public static Map<String, Object> boToMap(@NotNull Entity bo, boolean skipNulls, boolean skipByteArrays) {
		return BusinessLogic.boToMap(bo, skipNulls, skipByteArrays);
	}

	/**
	 * The given attributes keyed by lower-case name. With filterDeleted the deletion flag is left
	 * out of the map.
	 */
	@NotNull
	public static Map<String, Object> boToMap(@NotNull Entity entity, @NotNull String[] properties, boolean ignoreNullEntries, boolean filterDeleted) {
		Map<String, Object> map = BusinessLogic.boToMap(entity, properties, ignoreNullEntries, false);
		if (filterDeleted) {
			// Only the exact key "deleted" is removed, which relies on the map keys being
			// lower-case.
			map.remove("deleted");
		}
		return map;
	}

	@NotNull
	public static <T extends Entity> T mapToBo(@NotNull Map<String, Object> map, @NotNull T bo) throws AnnotationFieldException {
		return BusinessLogic.mapToBo(map, bo);
	}

	public static void setAttribute(@NotNull Entity bo, @NotNull String attributeName, @Nullable Object value) throws BoException {
		BusinessLogic.setAttribute(bo, attributeName, value);
	}

	/**
	 * Copies every attribute the target can take from the source, nulls included.
	 */
	public static <T extends Entity> T copyAll(@Nullable Entity source, @Nullable T target) {
		return BusinessLogic.copyBoCore(source, target, false, null);
	}

	/**
	 * Copies the attributes of the source, except those read by the getters named in exclude.
	 */
	public static <T extends Entity> T copyBoAttributes(@Nullable Entity source, @Nullable T target, @Nullable String[] exclude) {
		return BusinessLogic.copyBoAttributes(source, target, exclude);
	}

	/**
	 * The setters the entity's own class declares (not those inherited from Entity), keyed by
	 * lower-case attribute name, so that request values reach only the entity's own fields.
	 */
	@NotNull
	public static Map<String, Method> getPrimitiveGettersIfOnTop(@NotNull Entity bo) {
		Map<String, Method> result = new HashMap<>();
		for (Map.Entry<String, Method> setter : BusinessLogic.getSetters(bo).entrySet()) {
			// The class must match exactly, so setters from any superclass are left out, not only
			// those of Entity. A setter the entity's class overrides is kept.
			if (setter.getValue().getDeclaringClass() == bo.getClass()) {
				result.put(setter.getKey(), setter.getValue());
			}
		}
		return result;
	}

	/**
	 * Gives each attribute that is still null and holds a flag or a number its empty value (false
	 * or zero), so that the row can be stored with every column set.
	 */
	public static void initMissingAttributes(@NotNull Entity bo) {
		// Values are read once, before any setter runs, so a setter that also fills another
		// attribute does not stop that attribute being set here.
		Map<String, Object> values = BusinessLogic.getMapOfAttributes(bo);
		Map<String, Method> setters = BusinessLogic.getSetters(bo);
		// Only the attributes that defAttributes names are handled. Keys are lower-cased to match
		// both maps.
		for (String attributeName : bo.defAttributes()) {
			String key = attributeName.toLowerCase();
			Method setter = setters.get(key);
			// Skips attributes that already hold a value, have no setter, or whose setter takes
			// other than one argument.
			if (values.get(key) != null || setter == null || setter.getParameterCount() != 1) {
				continue;
			}
			Class<?> type = setter.getParameterTypes()[0];
			Object empty = null;
			// Only the wrapper types Boolean, Integer and Long get an empty value. Others, such as
			// Double or String, stay null.
			if (type == Boolean.class) {
				empty = Boolean.FALSE;
			} else if (type == Integer.class) {
				empty = Integer.valueOf(0);
			} else if (type == Long.class) {
				empty = Long.valueOf(0L);
			}
			if (empty == null) {
				continue;
			}
			try {
				setter.invoke(bo, empty);
			} catch (ReflectiveOperationException e) {
				// A failing setter is logged, and the remaining attributes are still handled.
				Logger.logException(e, "Could not initialise attribute " + attributeName + " of BO '" + bo.getClass().getName() + "'");
			}
		}
	}
}
