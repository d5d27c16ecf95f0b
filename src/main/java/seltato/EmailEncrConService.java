/*
 * Contract for replacing the email encryption conditions of an organisation as a set, reading them
 * in condition order and deleting them all.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

public interface EmailEncrConService {
    List<EmailEncrCon> replaceConditions(@NotNull List<EmailEncrTO> newConditions, @NotNull Long orgId, @NotNull Long userId)
            throws DataAccessException, DatabaseException2, StatusException;

    List<EmailEncrCon> findConditionsSorted(@NotNull Long orgId) throws DataAccessException;

    long deleteByOrgId(@NotNull Long orgId) throws StatusException;
}
