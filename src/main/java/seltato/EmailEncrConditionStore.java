/*
 * Persistence contract for e-mail encryption conditions: saves a list in bulk and deletes all
 * conditions of one organization.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

public interface EmailEncrConditionStore {

    void saveAll(List<EmailEncrCon> conditions) throws DaoException;

    long deleteByOrgId(@NotNull Long orgId) throws StatusException ;

}
