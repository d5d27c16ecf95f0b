package seltato;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

/**
 * SignUpConf DAO type; adds nothing beyond EntityDao.
 */
public interface SignUpConfDao extends EntityDao<SignUpConf> {

    /** The sign-up configuration with the given id in the organization, with its items. */
    default SignUpConf findSignUpConf(Long id, Long orgId) throws StatusException, SQLException {
        return SecPkiSessionRegistry.getInstance().getSignUpConfigService().getConfigById(id, orgId);
    }

    /** The sign-up configuration of the organization, or null without one. */
    default SignUpConf findByOrgId(@NotNull Long orgId) throws StatusException {
        SignUpConf filter = new SignUpConf();
        filter.setOrgId(orgId);
        try {
            return findMatching(filter).stream().findFirst().orElse(null);
        } catch (DaoException e) {
            throw new StatusException("Cannot read the sign-up configuration of organization " + orgId, e);
        }
    }

    /** Deletes the sign-up configurations of the organization; returns the number of rows deleted. */
    default long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        SignUpConf filter = new SignUpConf();
        filter.setOrgId(orgId);
        try {
            return delete(filter);
        } catch (DaoException e) {
            throw new StatusException("Cannot delete the sign-up configurations of organization " + orgId, e);
        }
    }
}
