/*
 * Sends a one-time password by e-mail and checks a submitted one through AccountService, both on
 * the caller's connection. A failed send becomes ErrorCodeException 400. A successful check is
 * counted in LicenceCounters, and a refusal there becomes ErrorCodeException 403. Otherwise the
 * outcome comes back as an OtpMailResult holding both flags.
 */
package seltato;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

public class OtpMailAuth {

    public static void sendOtpMail(String mailAddress, AccountService authService, Long orgId,
                                   AppContext appContext, Connection con) throws ErrorCodeException {

        try {
            authService.sendMail(mailAddress, 68, null, orgId, con);
        } catch (Exception e) {
            // Any exception from sendMail, checked or unchecked, is wrapped here, so callers see
            // only ErrorCodeException with status 400.
            throw new ErrorCodeException("Can't send e-mail with OTP.", 400, e);
        }
    }

    @NotNull
    public static OtpMailResult verifyOtp(String mailAddress, String otp, AccountService authService,
                                          Long orgId, AppContext appContext, Connection con) throws ErrorCodeException {
        boolean approved;
        boolean otpSent;

        try {
            otpSent = authService.isOtpSent(mailAddress, orgId, con);
            approved = authService.checkOtp(mailAddress, otp, orgId, con);
        } catch (CodedAuthException e) {
            // A CodedAuthException from either call resets both flags, so otpSent is false even
            // when isOtpSent had already returned true.
            Logger.logException(e);
            approved = false;
            otpSent = false;
        }

        // Only an approved check uses a licence count; if counting fails, the caller gets a 403
        // exception instead of a result.
        if (approved) {
            try {
                LicenceCounters.getInstance().countMailOtpLogIn(); // throws LicenceCounterException
            } catch (LicenceCounterException e) {
                throw new ErrorCodeException("Could not approve the Mail log-in due to a license problem: " + e.getMessage(), 403, e);
            }
        }

        return new OtpMailResult(approved, otpSent);

    }

    public static class OtpMailResult {

        private boolean approved;
        private boolean otpSent;

        public OtpMailResult(boolean approved, boolean otpSent) {
            this.approved = approved;
            this.otpSent = otpSent;
        }

        public boolean getApproved() {
            return this.approved;
        }

        public boolean getOtpSent() {
            return this.otpSent;
        }

    }

}
