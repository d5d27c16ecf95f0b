package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailSignCon;

/**
 * Entity dao for EmailSignCon with no operations beyond EntityDao.
 */
public interface EmailSignConDao2 extends EntityDao<EmailSignCon>
{
    /** Deletes the email signature consumptions of the organization; returns the number of rows deleted. */
    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

}
