/*
 * Contract for the email signature conditions of an organisation: replacing them as a set, reading
 * them in condition order, finding a single one, which may be absent, and deleting them all.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

public interface EmailSignConService {
    List<EmailSignCon> replaceConditions(@NotNull List<EmailSignTO> newConditions, @NotNull Long orgId, @NotNull Long userId)
            throws DaoException, BoException, StatusException;

    List<EmailSignCon> findConditionsSorted(@NotNull Long orgId) throws DaoException;

    @Nullable EmailSignCon findCondition(Long orgId);

    long deleteByOrgId(@NotNull Long orgId) throws StatusException;
}
