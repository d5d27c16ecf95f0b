/*
 * Answers the flag check by asking the registered LdapUseCaseService whether the id suits the
 * given use case id, on the injected request connection.
 */
package seltato;

import java.sql.Connection;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserIdFlagCheckerImpl implements UserIdFlagChecker {

    @Injectable
    private Connection connection;

    @Override
    public boolean checkUserIdFlag(Long userIdId, int userIdFlagId) throws StatusException {
        return BusinessLogicRegistry.getInstance(LdapUseCaseService.class)
                .isSuitableForUseCase(userIdId, userIdFlagId, connection);
    }

}
