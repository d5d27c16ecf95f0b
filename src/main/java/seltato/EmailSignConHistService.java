/*
 * Contract for archiving email signature conditions as history and deleting an organisation's
 * history rows.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailSignCon;

public interface EmailSignConHistService {

    void saveAll(List<EmailSignCon> signConList) throws DataAccessException;

    long deleteByOrgId(@NotNull Long orgId) throws StatusException;
}
