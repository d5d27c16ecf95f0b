package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * Static access to the services of {@link SecPkiSessionRegistry}: the service is resolved from the
 * app scoped registry and the request scoped registry of the calling thread, and created there if
 * neither holds one yet. Resolution errors are thrown unchecked.
 */
public final class ServiceLocator {

	/**
	 * No instances; access is static only.
	 */
	private ServiceLocator() {
	}

	/**
	 * Resolves the service of the given type in the current request scope; a business logic class
	 * (a {@link BusinessLogic}) is the global instance that {@link BusinessLogicRegistry} holds.
	 *
	 * @throws ServiceRuntimeException if the service cannot be resolved
	 */
	@NotNull
	public static <T> T getInstance(@NotNull Class<T> type) {
		// Business logic classes skip the request scope and come from BusinessLogicRegistry as a
		// global instance.
		if (BusinessLogic.class.isAssignableFrom(type)) {
			return type.cast(BusinessLogicRegistry.getInstance(type.asSubclass(BusinessLogic.class)));
		}
		SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
		// resolve does not open a request scope itself, and without one the resolver has no
		// registry to keep request scoped services in.
		registry.ensureRequestScope();
		try {
			return registry.resolve(type);
		} catch (ErrorCodeException e) {
			// Wrapped so that callers need not declare ErrorCodeException; the original exception
			// is kept as the cause.
			throw new ServiceRuntimeException("Cannot resolve service " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Same as {@link #getInstance(Class)}.
	 */
	@NotNull
	public static <T> T get(@NotNull Class<T> type) {
		return getInstance(type);
	}

	/**
	 * Resolves the service of the given type in the current request scope, with the given server
	 * session registered as the request's session first; a business logic class is a new instance
	 * bound to that session.
	 */
	@NotNull
	public static <T> T getInstanceIn(@NotNull Class<T> type, @NotNull SecAppServerThread session) {
		if (BusinessLogic.class.isAssignableFrom(type)) {
			return type.cast(BusinessLogicRegistry.getInstanceIn(type.asSubclass(BusinessLogic.class), session));
		}
		// Registered before resolving, so that the resolved service can be given this session.
		SecPkiSessionRegistry.getInstance().registerRequestScoped(SecAppServerThread.class, session);
		return getInstance(type);
	}
}
