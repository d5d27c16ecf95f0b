package seltato;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ServiceRegistry {

	private Map<Class<?>, Object> servicesByType = new HashMap<>();

	/**
	 * Register new service
	 * the instance associated with a class type.
	 * Overwrites instance if already present at the class type
	 *
	 */
	public <T> void register(@NotNull Class<T> clazz, T value) {
		// Compared by identity, so an equal but distinct instance still replaces the old one and
		// triggers reference updates.
		Object previous = servicesByType.get(clazz);
		if (previous == value) {
			// unchanged, return immediately
			return;
		}
		servicesByType.put(clazz, value);
		if (previous != null) {
			// we have overwritten an existing value
			// if there were instances with scope dependencies,
			// those need to be updated
			replaceReferences(previous, value);
		}
	}

	/**
	 * Get resolved instance from the registry
	 *
	 */
	public <T> T get(@NotNull Class<T> clazz) {
		return (T) servicesByType.get(clazz);
	}

	/**
	 * Find assignable instances.
	 *
	 */
	public <T> T findAssignable(@NotNull Class<T> clazz) {
		// HashMap order is unspecified. When several instances match, which one is returned is not
		// fixed.
		for (Object object : servicesByType.values()) {
			if (object != null) {
				if (clazz.isAssignableFrom(object.getClass())) {
					return (T) object;
				}
			}
		}
		return null;
	}

	/**
	 * Drops the instance registered at the class type, if it is the given one.
	 */
	public <T> void remove(@NotNull Class<T> clazz, T value) {
		servicesByType.remove(clazz, value);
	}

	/**
	 * Drops all registered instances.
	 */
	public void clear() {
		servicesByType.clear();
	}

	/**
	 * Ends the scope: drops all registered instances, as {@link #clear()}.
	 */
	public void close() {
		clear();
	}

	/**
	 * Overwrite the instances of registered services
	 * with another instance if so needed.
	 *
	 */
	public <T> void replaceReferences(T previousValue, T newValue) {
		for (Object service : servicesByType.values()) {
			// The catch sits inside the service loop, so one access failure skips the remaining
			// fields of that service but not the other services.
			try {
				if (service != null && service.getClass().getAnnotation(Service.class) != null) {
					// check if this service has fields with scoped dependencies
					List<Field> annotatedFields = AnnotatedFieldFinder.getAnnotatedFields(service.getClass());
					for (Field field : annotatedFields) {
						// if there are fields, check the instance they were holding
						field.setAccessible(true);
						// Fields are matched with equals, not identity.
						Object current = field.get(service);
						if (current != null && current.equals(previousValue)) {
							field.set(service, newValue);
							Logger.logVerbose("Updating field " + field.getName() + " in service " + service + " from " + previousValue + " to " + newValue);
						}
					}
				}
			} catch (IllegalAccessException iaex) {
				Logger.logException(iaex, "Error while updating field in service " + service + " from " + previousValue + " to " + newValue);
			}
		}
	}

}
