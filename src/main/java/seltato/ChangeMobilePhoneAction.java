/*
 * Runs after a successful 2FA session: writes a new, verified mobile phone number into the user's
 * id profile, then mails a confirmation to the SecSign ID. The profile update has to succeed
 * before the mail is sent, and a failure in either step ends in a CodedAuthException with code 10.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

public class ChangeMobilePhoneAction implements AuthSessionAction {

    private String phoneNumber;

    public ChangeMobilePhoneAction(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getActionName() {
        return "Change Mobile Phone Number";
    }

    @Override
    public void execute(SecSignID secSignId, AppContext appContext, AccountService accountService, Connection connection) throws CodedAuthException {
        Logger.logVerbose("Updating mobile phone number for SecSign ID " + secSignId.getName() + " as the change phone number 2FA auth session was successfully authenticated.");

        // First change the mobile phone number.
        try {
            IdProfileDao idProfileDao = new IdProfileDao(appContext, null);
            // Values for the update: the new number, flagged as verified.
            IdProfile newPhoneNumber = new IdProfile();
            newPhoneNumber.setMobilPhoneNr(phoneNumber);
            newPhoneNumber.setMobilPhoneNrVerifd(true);
            UserId userId = accountService.findUserId(secSignId, connection);
            // Selects the profile rows to update by SecSign ID and the owning user id.
            IdProfile profilePattern = new IdProfile();
            profilePattern.setSecSignId(secSignId);
            profilePattern.setUserIdId(userId.getId());
            long updated = idProfileDao.updateProfile(newPhoneNumber, profilePattern, connection);
            // Exactly one row must change; zero or several updated rows count as failure, and this
            // exception is itself caught below and wrapped again with its message.
            if (updated != 1) {
                throw new CodedAuthException("Could not update the mobile phone number because the idprofile update count was " + updated, 10);
            }
        } catch (Exception ex) {
            throw new CodedAuthException("Could not update the mobile phone number: " + ex.getMessage(), 10, ex);
        }

        Logger.logVerbose("Sending Email Notification about changed mobile phone number to user.");

        // Send notification
        try {
            // Mail pattern 59 for the ID's organisation, with the ID name filled in as both
            // SECSIGNID and USER_NAME.
            EmailPatterns.createPattern(59, secSignId.getOrgId())
                    .addSecSignIdRecipient(secSignId)
                    .withPlaceholder("SECSIGNID", secSignId.getName())
                    .withPlaceholder("USER_NAME", secSignId.getName())
                    .withPlaceholder("MOBILE_PHONE_NUMBER", phoneNumber)
                    .send(connection);
        } catch (CodedAuthException | StatusException ex) {
            throw new CodedAuthException("Could not send mobile phone change confirmation mail: " +  ex.getMessage(), 10, ex);
        }

    }

}
