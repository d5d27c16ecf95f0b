package seltato;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * Action performed once a 2FA auth session was successfully authenticated,
 * e.g. changing the password or the mobile phone number.
 */
public interface AuthSessionAction {
    String getActionName();
    /**
     * Implementations must wrap every failure in CodedAuthException, the only checked exception
     * allowed.
     */
    void execute(SecSignID secSignId, AppContext appContext, AccountService accountService, Connection connection) throws CodedAuthException;
}
