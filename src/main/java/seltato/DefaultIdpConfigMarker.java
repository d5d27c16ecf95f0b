package seltato;

/**
 * A default implementation of {@link IdpConfigMarker}.
 *
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class DefaultIdpConfigMarker implements IdpConfigMarker
{
}
