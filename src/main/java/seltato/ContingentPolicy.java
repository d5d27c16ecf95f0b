package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Whether the participants that a user of a user contingent may choose in a workflow are
 * restricted: user contingents are switched on and the organisation is no tenant.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContingentPolicy {

    @Injectable
    private Connection connection;

    @Injectable
    private UserConfigService2 contingentService;

    /**
     * @param orgId the organisation whose participants are searched, as the searches pass it
     */
    public boolean isRestricted(Long orgId) throws StatusException, SQLException {
        // A tenant is never restricted, and then its contingent flag is not read. Exceptions from
        // either lookup propagate.
        return !OrgDao.isTenant(orgId, connection) && contingentService.isContingentFlagSet(orgId);
    }
}
