/*
 * Runs after a successful password reset 2FA session: replaces the password of the SecSign ID
 * through SecSignIdBL.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

public class ChangePasswordAction implements AuthSessionAction {

    private String password;

    public ChangePasswordAction(String password) {
        this.password = password;
    }

    @Override
    public String getActionName() {
        return "Change User Password";
    }

    @Override
    public void execute(SecSignID secSignId, AppContext appContext, AccountService accountService, Connection connection) throws CodedAuthException {
        Logger.logVerbose("Updating user password for SecSign ID " + secSignId.getName() + " as the password reset 2FA auth session was successfully authenticated.");
        try {
            SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, null);
            // Any exception here, checked or runtime, is wrapped into a CodedAuthException with
            // code 10 that carries its message.
            secSignIdBL.updatePassword(secSignId, password, false, connection);
        } catch (Exception ex) {
            throw new CodedAuthException("Could not update the user password: " + ex.getMessage(), 10, ex);
        }
    }

}
