package seltato;

/**
 * Request-scoped binding with no members of its own.
 */
@ServiceBinding(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ServiceMarkerImpl implements ServiceMarker2
{

}
