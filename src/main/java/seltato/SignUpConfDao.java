package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

/**
 * SignUpConf DAO type; adds nothing beyond EntityDao.
 */
public interface SignUpConfDao extends EntityDao<SignUpConf> {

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
