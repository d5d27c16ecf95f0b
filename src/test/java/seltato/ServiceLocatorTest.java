/*
 * Checks the scopes in which ServiceLocator keeps services. A request-scoped service lives in the
 * current thread's request scope of SecPkiSessionRegistry and is replaced when initRequestScope
 * starts a new scope, while a stateless service outlives scope resets. A type with no service
 * class makes the lookup throw.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServiceLocatorTest {

    /** A type that no service class implements. */
    interface Unserved {
    }

    @Test
    void requestScopedServiceIsKeptForItsRequestOnly() throws Exception {
        // initRequestScope must run before the lookups, because request-scoped instances are
        // stored in that scope.
        SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
        registry.initRequestScope();

        IdpConfigMarker first = ServiceLocator.getInstance(IdpConfigMarker.class);
        assertInstanceOf(DefaultIdpConfigMarker.class, first);
        // A second lookup in the same scope returns the cached instance.
        assertSame(first, ServiceLocator.getInstance(IdpConfigMarker.class));
        // The instance is also reachable directly through the registry's scope map.
        assertSame(first, registry.getRequestScope().get(IdpConfigMarker.class));

        // a request on another thread has its own scope
        IdpConfigMarker[] other = new IdpConfigMarker[1];
        // The other thread looks the service up without calling initRequestScope itself, and still
        // receives its own instance.
        Thread thread = new Thread(() -> other[0] = ServiceLocator.getInstance(IdpConfigMarker.class));
        thread.start();
        // join makes the other thread's write to other[0] visible here before the assertions.
        thread.join();
        assertNotNull(other[0]);
        assertNotSame(first, other[0]);

        // the next request of this thread starts with an empty scope
        registry.initRequestScope();
        // After a new scope on the same thread, the earlier instance is no longer returned.
        assertNotSame(first, ServiceLocator.getInstance(IdpConfigMarker.class));
    }

    @Test
    void statelessServiceIsSharedByRequestsAndAnUnservedTypeIsRefused() {
        SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
        registry.initRequestScope();
        // Obtained in one scope and expected to be the same object after the scope is reset.
        PortfolioMapper mapper = ServiceLocator.getInstance(PortfolioMapper.class);

        registry.initRequestScope();
        assertSame(mapper, ServiceLocator.getInstance(PortfolioMapper.class));

        // A type that no service class implements fails with ServiceRuntimeException.
        assertThrows(ServiceRuntimeException.class, () -> ServiceLocator.getInstance(Unserved.class));
    }
}
