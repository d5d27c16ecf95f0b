/*
 * Registers an empty request-scoped service class implementing ServiceMarker2.
 */
package seltato;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ServiceMarkerImpl implements ServiceMarker2
{

}
