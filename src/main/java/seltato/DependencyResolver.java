package seltato;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Lookup order per type: exact registration in any registry, then an assignable instance in any
 * registry, then a new instance from the scanned service classes.
 */
public class DependencyResolver implements ResolverContract {

	/**
	 * All request-scoped registries which may be used during construction.
	 * Latest is most current, all earlier registries are parent registries.
	 *
	 */
	private List<ServiceRegistry> registries = new ArrayList<>();
	/**
	 * Annotation type marking the classes which are eligible as services
	 *
	 */
	private final Class<Service> serviceAnnotationType = Service.class;
	private List<String> packages;
	/**
	 * Reference for denoting module dependencies.
	 * A service may only depend on services of its own module or of the modules listed here,
	 * otherwise a <code>ResolutionException</code> is thrown.
	 *
	 */
	private Map<PortalModule, List<PortalModule>> modules;
	/**
	 * Reference for denoting scope dependencies.
	 * Following structure is a lookup:
	 * <p>
	 * <tt>(key): scope of the service</tt>
	 * <p>
	 * <tt>(values): scopes this can depend on</tt>
	 *
	 */
	private EnumMap<ScopeMode, List<ScopeMode>> scopes;

	private boolean allowMultiple;

	/**
	 *
	 * @param packages which packages to scan
	 * @param registries the instances of {@link ServiceRegistry} which should be used in resolution
	 * @param allowMultiple whether to allow multiple services to implement the same interface, throws exception if false and multiple exist
	 * @throws ErrorCodeException
	 */
	public DependencyResolver(List<String> packages, List<ServiceRegistry> registries, boolean allowMultiple) throws ErrorCodeException {
		this.allowMultiple = allowMultiple;
		// init parent registries, null entries result in a constructor error
		if (registries != null) {
			for (ServiceRegistry registry : registries) {
				this.addRegistry(registry);
			}
		}
		// init dependency lists
		this.packages = packages;
		// The cache must exist before findServiceClasses runs, because that method only fetches an
		// existing cache.
		CacheManager.getInstance().getOrCreateServerCache(DependencyResolver.class, String.class, ClassList.class).init();
		this.initDependencyMaps();
	}

	public DependencyResolver(String packageTree, List<ServiceRegistry> registries) throws ErrorCodeException {
		this(Arrays.asList(packageTree), registries, false);
	}

	private final void initDependencyMaps() {
		this.scopes = new EnumMap<>(ScopeMode.class);
		// A scope or module missing from these maps may depend only on itself, because the
		// listener always allows the own value.
		this.scopes.put(ScopeMode.REQUEST, new ArrayList<>(Collections.singletonList(ScopeMode.STATELESS)));
		this.modules = new EnumMap<>(PortalModule.class);
		this.modules.put(PortalModule.SIGNATURE_PORTAL, new ArrayList<>(Collections.singletonList(PortalModule.IDSERVER)));
		this.modules.put(PortalModule.PORTAL, new ArrayList<>(Collections.singletonList(PortalModule.IDSERVER)));
	}

	@NotNull
	final Map<PortalModule, List<PortalModule>> getModuleDependencies() {
		return Collections.unmodifiableMap(modules);
	}

	final Map<ScopeMode, List<ScopeMode>> getScopeDependencies() {
		return Collections.unmodifiableMap(scopes);
	}

	private final <T> T findInRegistries(Class<T> type) {
		T found = null;
		// Searches from the first registry to the last, so the first registry holding the type
		// wins.
		for (ServiceRegistry registry : registries) {
			found = registry.get(type);
			if (found != null) {
				return found;
			}
		}
		return found;
	}

	private final <T> T findAssignableInRegistries(@NotNull Class<T> type) {
		T found = null;
		for (ServiceRegistry registry : registries) {
			found = registry.findAssignable(type);
			if (found != null) {
				return found;
			}
		}
		return found;
	}

	/**
	 * Initial resolution call.
	 * Initializes the <code>ResolutionListener</code>. Can be used as is at runtime.
	 *
	 */
	public <T> T resolve(@NotNull Class<T> clazz) throws ErrorCodeException, ResolutionException {
		DependencyNode root = new DependencyNode();
		// Every call uses a fresh listener and a fresh root node, so cycle detection does not
		// cross calls.
		return resolveInternal(clazz, new ResolutionListener(this), root);
	}

	/**
	 * Resolves a class instance for a given class.
	 * Injects all required dependencies.
	 *
	 */
	private final <T> T resolveInternal(@NotNull Class<T> clazz, ResolutionListener listener, DependencyNode owner) throws ErrorCodeException, ResolutionException {
		T resolved = findInRegistries(clazz);
		if (resolved == null) {
			// tries to find type-assignable class for interfaces
			// requirement is registration of an implementing instance with the type of the interface
			// for example: resolved = InterfaceType.class, InterfaceType.class.isAssignableFrom(type)
			resolved = findAssignableInRegistries(clazz);
		}
		if (resolved == null) {
			// next try to instantiate the class
			// the implementation will be found automatically if we are supplying an interface
			// but it will fail if there is more than one implementation in the search location
			resolved = instantiate(clazz, listener, owner);
		}
		return resolved;
	}

	/**
	 * Instantiates a class by a given class type.
	 * Requires at least one eligible instance in the searchable area (package level).
	 *
	 */
	private final <T> T instantiate(@NotNull Class<T> clazz, ResolutionListener listener, DependencyNode owner) throws ErrorCodeException, ResolutionException {
		// the registered instance while its fields are injected; dropped again if that fails
		T unfinished = null;
		try {
			Optional<Class<T>> discovered = this.findImplementation(clazz);
			if (discovered.isEmpty()) {
				listener.onMissingService(clazz);
				return null;
			}
			Class<T> logicalClass = discovered.get();
			Service actualService = logicalClass.getAnnotation(Service.class);
			if (actualService == null) {
				throw new ErrorCodeException("Service is missing @Service annotation");
			}
			// Needs a public no-argument constructor. Otherwise NoSuchMethodException is wrapped
			// as ErrorCodeException below.
			Constructor<? extends T> constructor = logicalClass.getConstructor();
			T instance = constructor.newInstance();
			// store the instance in the dependency node to describe the lineage of created services in a failure situation
			owner.setValue(instance);
			// if no exception is thrown, it's fair to say that the service was created
			listener.onServiceCreated(clazz, logicalClass, instance);
			unfinished = instance;
			List<Field> annotatedFields = AnnotatedFieldFinder.getAnnotatedFields(logicalClass);
			for (Field field : annotatedFields) {
				try {
					Class<?> fieldType = field.getType();
					DependencyNode currentNode = new DependencyNode();
					// The new node points back to its owner, which makes the owner chain reachable
					// for hasDuplicate and describePath.
					currentNode.addChild(owner);
					Object fieldValue = this.resolveInternal(fieldType, listener, currentNode);
					if (fieldValue == null) {
						// this is not acceptable, injected field just cannot be null
						listener.onNullInstance();
						// Only a listener that tolerates null reaches here, and the field then
						// stays unset.
						continue;
					} else {
						// just checks for duplication
						currentNode.setValue(fieldValue);
						if (currentNode.hasDuplicate(fieldValue)) {
							Logger.logWarning("Warning, circular dependency detected! New [dependency] was already present in dependency chain: " + currentNode.describePath(fieldValue));
						}
					}
					// in case of interfaces, we want to map the implementation here
				 	fieldType = fieldValue.getClass();
					listener.onFieldInjected(logicalClass, fieldType, fieldValue);
					field.setAccessible(true);
					// inject the resolved dependency into the field
					field.set(instance, fieldValue);
				} catch (ErrorCodeException fieldException) {
					// Field errors are wrapped here and then again by the outer catch. An example
					// message: "Cannot resolve dependency for class "A". Reason: Cannot resolve
					// dependency for field "b" of type "B"".
					throw new ErrorCodeException("Cannot resolve dependency for field \"" + field.getName() + "\" of type \"" + field.getType().getSimpleName() + "\"", fieldException);
				} catch (ResolutionException fieldException) {
					throw new ResolutionException("Failed check for field \"" + field.getName() + "\" of type \"" + field.getType().getSimpleName() + "\"", fieldException);
				}
			}
			unfinished = null;
			return instance;
		} catch (ErrorCodeException cringeException) {
			throw new ErrorCodeException("Cannot resolve dependency for class \"" + clazz.getSimpleName() + "\". Reason: " + cringeException.getLocalizedMessage(), cringeException);
		} catch (ResolutionException stateException) {
			// An AmbiguousServiceException is rewrapped as a plain ResolutionException, so its
			// subtype survives only as the cause.
			throw new ResolutionException("Cannot resolve dependency for class \"" + clazz.getSimpleName() + "\". Reason: " + stateException.getLocalizedMessage(), stateException);
		} catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException  | IllegalArgumentException exception) {
			// InvocationTargetException means the constructor itself threw.
			throw new ErrorCodeException("Cannot instantiate type \"" + clazz.getSimpleName() + "\". Reason: " + exception.getLocalizedMessage(), exception);
		} finally {
			if (unfinished != null) {
				listener.onServiceFailed(clazz, unfinished);
			}
		}
	}

	/**
	 * For straightforward implementation detection, variant of <code>Optional<Class<T>></code> is returned.
	 * Unless multiple implementations are allowed, only one implementation is supported.
	 *
	 */
	private final <T> Optional<Class<T>> findImplementation(Class<T> clazz) throws ErrorCodeException, ResolutionException {
		// The check applies only to the requested type itself, not to its implementations.
		if (clazz.getAnnotation(NotInjectable.class) != null) {
			// types marked as not injectable are skipped
			return Optional.empty();
		}
		List<Class<T>> classes = findServiceClasses(clazz);
		List<Class<T>> filtered = classes.stream().filter(clazz::isAssignableFrom).collect(Collectors.toList());
		if (filtered.isEmpty()) {
			// return if no service instances were found
			return Optional.empty();
		}
		if (!this.allowMultiple && filtered.size() > 1) {
			// only one service implementation per interface unless multiple are allowed
			throw new AmbiguousServiceException("Found more than one service implementation for given interface " + clazz.getName() + ": " + filtered);
		}
		// With allowMultiple set, any match may be returned. Which one is not fixed.
		return filtered.stream().findAny();
	}

	/**
	 * Service classes of each package are cached
	 *
	 */
	public <T> List<Class<T>> findServiceClasses(Class<T> clazz) {
		Cache cache = CacheManager.getInstance().getExistingServerCache(DependencyResolver.class);
		// A new list is built on each call, so callers can change it without touching the cached
		// lists.
		ClassList<T> allServices = new ClassList<>();
		for (String packageTree : packages) {
			// Scan results are cached per package string. The loader cannot throw checked
			// exceptions, so ErrorCodeException is wrapped in RuntimeException.
			ClassList<T> classes = (ClassList<T>) cache.get(packageTree, () -> {
				try {
					return ClassList.copyOf(ClassFinder.listAnnotatedClasses(packageTree, serviceAnnotationType, true));
				} catch (ErrorCodeException ex) {
					throw new RuntimeException(ex.getMessage(), ex);
				}
			});
			allServices.addAll(classes);
		}
		return allServices;
	}

	/**
	 * Last registry is the most immediate
	 *
	 */
	final ServiceRegistry lastRegistry() {
		// Throws IndexOutOfBoundsException when no registry was added.
		return registries.get(registries.size() - 1);
	}

	/**
	 * First registry is the widest (app scope), where singletons are kept
	 *
	 */
	final ServiceRegistry firstRegistry() {
		return registries.get(0);
	}

	/**
	 * Add previously initialized registry to current node
	 * If callee-node registry (current registry) is missing, throws an exception
	 *
	 */
	public <T> void addRegistry(ServiceRegistry registry) throws ErrorCodeException {
		if (registry == null) {
			throw new ErrorCodeException("Error while initializing the dependency resolver. Null registry was given. Was initRequestScopedDependencyRegistry called?");
		}
		// register this as the latest registry
		registries.add(registry);
	}

	/**
	 * A concrete subtype so that cached values match the ClassList value type declared when the
	 * cache is created.
	 */
	private static class ClassList<T> extends ArrayList<Class<T>> {

		private static final long serialVersionUID = -7816756900758309102L;

		public ClassList() {
		}

		public static <T> ClassList<T> copyOf(List<Class<T>> values) {
			ClassList<T> copy = new ClassList<>();
			copy.addAll(values);
			return copy;
		}
	}

}
