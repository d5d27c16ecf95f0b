package seltato;

/**
 * Request-scoped service that declares no members.
 */
@ScopedService( module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST )
public class SoftSignUnitServiceStub
{

}
