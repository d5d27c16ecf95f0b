/*
 * An empty request-scoped service class registered for the IDSERVER portal module.
 */
package seltato;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SoftSignUnitServiceStub
{

}
