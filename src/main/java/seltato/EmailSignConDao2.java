package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailSignCon;

/**
 * Entity dao for EmailSignCon with no operations beyond EntityDao.
 */
public interface EmailSignConDao2 extends EntityDao<EmailSignCon>
{
    /** Deletes the email signature consumptions of the organization; returns the number of rows deleted. */
    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

    /** The signature conditions of the organization, in their order. */
    default List<EmailSignCon> loadByOrgId(@NotNull Long orgId) throws DaoException {
        final EmailSignCon match = new EmailSignCon();
        match.setOrgId(orgId);
        match.setOrderBy("conditionIndex ASC");
        return findMatching(match);
    }

}
