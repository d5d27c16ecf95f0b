package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks for the steps of a resolution attempt.
 * Registers created services and checks module and scope dependencies of injected fields.
 *
 */
public class ResolutionListener {

	private DependencyResolver resolver;

	public ResolutionListener(DependencyResolver resolver) {
		this.resolver = resolver;
	}

	public <T> void onServiceCreated(Class<T> type, Class<T> implementation, T instance) {
		// Registers under the requested type, which can be an interface. Later lookups by that
		// interface then hit the exact match.
		// Stateless services are singletons and go to the first (widest) registry; all others
		// live in the most immediate one, the request scope.
		Service service = implementation.getAnnotation(Service.class);
		ServiceRegistry registry = service != null && service.scope() == ScopeMode.STATELESS ? this.resolver.firstRegistry() : this.resolver.lastRegistry();
		registry.register(type, instance);
	}

	/**
	 * Drops a service whose fields could not be injected, so that no later lookup gets it.
	 */
	public <T> void onServiceFailed(Class<T> type, T instance) {
		this.resolver.firstRegistry().remove(type, instance);
		ServiceRegistry requestRegistry = this.resolver.lastRegistry();
		if (requestRegistry != null) {
			requestRegistry.remove(type, instance);
		}
	}

	/**
	 * Checks that the injected dependency is allowed by the module and scope of the service.
	 *
	 * @throws ResolutionException
	 */
	public void onFieldInjected(Class<?> service, Class<?> dependencyType, Object instance) throws ResolutionException {
		Service serviceData = service.getAnnotation(Service.class);
		if (serviceData == null) {
			// instantiate already checks this annotation, so this throw matters only for other
			// callers.
			throw new ResolutionException("Service is missing @Service annotation");
		}
		Service annotation = dependencyType.getAnnotation(Service.class);
		ScopeMode scope = serviceData.scope();
		PortalModule module = serviceData.module();
		// Dependencies without @Service are checked only when they are a Connection,
		// AbstractServerSession or SecAppServerThread, and only for scope, as REQUEST. All others
		// pass unchecked.
		if (annotation != null) {
			ScopeMode fieldScope = annotation.scope();
			PortalModule fieldModule = annotation.module();
			this.checkModuleDependency(module, fieldModule);
			checkScopeDependency(scope, fieldScope);
		} else if (instance instanceof Connection || instance instanceof AbstractServerSession || instance instanceof SecAppServerThread) {
			// Flat check of the scoped instances
			this.checkScopeDependency(scope, ScopeMode.REQUEST);
		}
	}

	private final void checkScopeDependency(ScopeMode primary, ScopeMode dependency) throws ResolutionException {
		// Copies the list so that adding the primary never changes the resolver's list. REQUEST
		// may use REQUEST or STATELESS, while STATELESS may use only STATELESS.
		List<ScopeMode> availableDependencies = new ArrayList<>(this.resolver.getScopeDependencies().getOrDefault(primary, new ArrayList<>()));
		availableDependencies.add(primary);
		if (!availableDependencies.contains(dependency)) {
			throw new ResolutionException("Illegal scope dependency: \"" + primary + "\" depends on \"" + dependency + "\"");
		}
	}

	private final void checkModuleDependency(PortalModule primary, PortalModule dependency) throws ResolutionException {
		// PORTAL may use PORTAL or IDSERVER, while IDSERVER may use only IDSERVER.
		List<PortalModule> dependencies = new ArrayList<>(this.resolver.getModuleDependencies().getOrDefault(primary, new ArrayList<>()));
		dependencies.add(primary);
		if (!dependencies.contains(dependency)) {
			throw new ResolutionException("Illegal module dependency: \"" + primary + "\" depends on \"" + dependency + "\"");
		}
	}

	public void onMissingService(Class<?> type) throws ErrorCodeException {
		List<? extends Class<?>> services = this.resolver.findServiceClasses(type);
		StringBuilder details = new StringBuilder();
		details.append("Missing service class for interface " + type.getSimpleName() + " found following Service classes in classpath:");
		for (Class<?> serviceImplementation : services) {
			details.append(serviceImplementation.getName());
			details.append(System.lineSeparator());
		}
		Logger.logError(details.toString());
		// This always throws after logging every scanned service class.
		throw new ErrorCodeException("No service class was found in classpath for class \"" + type.getSimpleName() + "\"");
	}

	public void onNullInstance() throws ErrorCodeException {
		// This always throws, and instantiate relies on that unless a subclass overrides it.
		throw new ErrorCodeException("Request to resolve dependency returned null instance");
	}

}
