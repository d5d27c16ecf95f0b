/*
 * Handles SMS one-time passwords over REST; GET and POST first check the licence and answer 503
 * when SMS is off. GET either sends a code to the named SecSign ID when there are no path
 * parameters, or verifies one given as Verify/<otp> and returns only a valid flag. POST verifies
 * the otp parameter and, on success, opens a session for the ID's user and merges the session data
 * and redirect URL into the result. Both paths load the ID with loadSecSignId, and checkOtp and
 * sendSmsOtp pass the client IP, request language and an org ID to the ID server client.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SmsOtpHandler extends RestRequestHandler implements Marker4 {
    public SmsOtpHandler() {
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return this.allowedMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException {
        if (!appContext.getLicence().isSmsEnabled()) {
            this.logger.logError("SMS is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new ErrorCodeException("SMS OTP not enabled on the server.", 503);
        } else {
            String param;
            // Two path parameters mean a verification request: the first must be Verify in any
            // letter case and the second is the code, while the user name comes from the secsignid
            // request parameter.
            if (this.getParamCount() == 2) {
                if (!"Verify".equalsIgnoreCase(this.getParam(0))) {
                    throw this.unknownParameterError();
                }

                param = this.getParam(1);
                if (param == null || param.isEmpty()) {
                    throw new ErrorCodeException("Empty SMS OTP received to validate.", 400);
                }

                String secSignIdName = this.getParameter(new String[]{"secsignid"});
                if (secSignIdName == null || secSignIdName.isEmpty()) {
                    throw new ErrorCodeException("Empty SecSign ID user name for SMS OTP to validate.", 400);
                }

                SecSignID secSignId = this.loadSecSignId(secSignIdName, appContext, connection);
                boolean valid = this.checkOtp(secSignId, param, appContext, connection);
                this.resultMap.put("valid", valid);
            } else {
                // Without path parameters the request sends a new code; any other count is
                // rejected.
                if (this.getParamCount() != 0) {
                    throw this.wrongParameterCountError();
                }

                param = this.getParameter(new String[]{"secsignid"});
                if (param == null || param.isEmpty()) {
                    throw new ErrorCodeException("Empty SecSign ID user name for SMS OTP to send.", 400);
                }

                this.sendSmsOtp(param, appContext, connection);
            }

        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (!appContext.getLicence().isSmsEnabled()) {
            this.logger.logError("SMS is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new ErrorCodeException("SMS OTP not enabled on the server.", 503);
        } else {
            // otpvalid is set to false first so every POST reply carries it, even when an error
            // message is added below; these input errors go into the result map instead of being
            // thrown.
            this.resultMap.put("otpvalid", false);
            if (this.getParamCount() != 1) {
                this.resultMap.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004030));
            } else {
                String secSignIdName = this.getParameter(new String[]{"secsignid"});
                // The user name comes from the secsignid parameter or, only if that is absent,
                // from the single path parameter.
                if (secSignIdName == null) {
                    secSignIdName = this.getParam(0);
                }

                if (secSignIdName != null && !secSignIdName.isEmpty()) {
                    String otp = this.getParameter(new String[]{"otp"});
                    if (otp != null && !otp.isEmpty()) {
                        SecSignID secSignId = this.loadSecSignId(secSignIdName, appContext, connection);
                        boolean valid = this.checkOtp(secSignId, otp, appContext, connection);
                        this.resultMap.put("otpvalid", valid);
                        if (valid) {
                            // Only a valid code opens a session, and only then does the result
                            // gain the session fields built with this ID's redirect URL.
                            this.accessChecker = this.openSession(this.accessChecker, secSignId.getUserName(), 1, true);
                            Map sessionResult = this.buildSessionResult(appContext, this.buildRedirectUrl(secSignId, true, appContext, connection), connection);
                            this.resultMap.putAll(sessionResult);
                        } else {
                            // A wrong code adds an error message and ends the request through
                            // finishRequest without opening a session.
                            this.resultMap.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004032));
                            this.finishRequest(appContext, connection);
                        }

                    } else {
                        this.resultMap.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004031));
                    }
                } else {
                    this.resultMap.put("error", MessageCatalog.getMessage(this.getLanguage(), 50000002));
                }
            }
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw this.methodNotAllowedError();
    }

    /**
     * Returns the ID server's verdict; a CodedAuthException is logged and turned into false, so
     * callers see it as an invalid code rather than an error. The client IP is null when no client
     * address is known.
     */
    private final boolean checkOtp(SecSignID secSignId, String otp, AppContext appContext, Connection connection) throws ErrorCodeException {
        InetAddress clientAddress = this.getClientAddress();
        String clientIp = clientAddress != null ? clientAddress.getHostAddress() : null;
        String language = this.getRequestContext().getLanguage();
        Long orgId = this.getEffectiveOrgId();

        try {
            return this.getIdServerClient().verifySmsOtp(secSignId, otp, clientIp, language, orgId, connection);
        } catch (CodedAuthException e) {
            this.logger.logException(e);
            return false;
        }
    }

    /**
     * Sends a code to the named ID and sets success only after the send call returns; any
     * exception from sending becomes a 400 with the cause attached. Unlike checkOtp, this passes
     * the session org rather than the effective org.
     */
    private final void sendSmsOtp(String secSignIdName, AppContext appContext, Connection connection) throws ErrorCodeException {
        SecSignID secSignId = this.loadSecSignId(secSignIdName, appContext, connection);
        InetAddress clientAddress = this.getClientAddress();
        String clientIp = clientAddress != null ? clientAddress.getHostAddress() : null;
        String language = this.getRequestContext().getLanguage();

        try {
            this.getIdServerClient().sendOtp(secSignId, false, null, clientIp, language, this.getSessionOrgId(), 56, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Can't send SMS with OTP.", 400, e);
        }

        this.resultMap.put("success", true);
    }
}
