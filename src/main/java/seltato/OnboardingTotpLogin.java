package seltato;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * Onboarding login step that enrolls a temporary TOTP shared secret, hands out its key URI
 * and QR code and validates the first TOTP computed from it.
 */
public class OnboardingTotpLogin extends RestRequestHandler implements Marker4
{
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethodsGetPostPut;
    }

    /** The registered business logic of the SecSign ID uses. */
    private static SecSignIdUseBl getSecSignIdUseBl() {
        return BusinessLogicRegistry.getInstance(SecSignIdUseBl.class);
    }

    /**
     * Enrollment step. Each call creates a new temporary secret and returns its key URI and QR
     * code under "totp".
     */
    @Override
    protected void executeGet(final AppContext appContext,final Connection sqlConnection) throws ErrorCodeException {
        AuthSession seccheckSession;
        AbstractServerSession currentSession = getCurrentServerSession();

        // Redirects to "/" when another session is active, when there is no server session, or
        // when the login is already complete. The clear() keeps earlier result entries out of the
        // redirect response.
        if ((currentSession != null) && currentSession.isActive() || (serverSession==null) || ((AuthSession) serverSession).isComplete()) {
            resultMap.clear();
            resultMap.put("sendredirect", "/");
            return;
        }

        seccheckSession = (AuthSession) serverSession;

        // Outside the onboarding TOTP step, the step's own result is returned and no secret is
        // generated.
        if (!AuthSession.isRequestAllowed(serverSession,
                AuthSession.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW)) {
            resultMap.putAll(((AuthSession) serverSession).forwardToStep(
                    AuthSession.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW));
            return;
        }

        final String userName = seccheckSession.getLoginUserName();

        // With a blank login user name nothing is stored and the response has no "totp" entry.
        if (StringUtils.isNotBlank(userName)) {
            // POST validates against the secret stored by the latest GET, so only the QR code from
            // that GET yields matching codes.
            final String base64TotpSecret = Base64Codec.encode(generateTotpSecret(userName));
            ((AuthSession) serverSession).setTempTotpSecret(base64TotpSecret);

            resultMap.put("totp", buildTotpEnrollment(base64TotpSecret, seccheckSession.getSecSignIdBo(), appContext, sqlConnection));
        }
    }

    /**
     * Returns "totpkeyuri" and "totpqrcodebase64". Both are empty for a null or empty secret; only
     * the QR entry is empty when the image cannot be built or encoded. Throws when the public host
     * of the organisation is not configured.
     */
    public static Map<String, Object> buildTotpEnrollment(final String base64TotpSecret,
                                                          final SecSignID secSignId,
                                                          final AppContext appContext,
                                                          final Connection sqlConnection) throws ErrorCodeException {

        final String qrCodeUri;
        String qrCodeData = "";

        if (null != base64TotpSecret && !base64TotpSecret.isEmpty()) {

            final ServerOptions serverOptions = AppContext.getInstance().getServerOptions();
            final TCPHostPort tcpEntry;
            try {
                // Need public address of the ID-Server
                tcpEntry = serverOptions.getPublicHostPort(secSignId.getOrgId());
            } catch (final MalformedURLException e) {
                throw new ErrorCodeException("Could not create a TOTP QR code since the SecSign ID Server"
                        + " public host is not set: " + e.getMessage(), e);
            }

            // Start time for the QR generation duration in the verbose log.
            final long iqrCodeTs = System.currentTimeMillis();

            // The URI below uses 6 digits and 30-second steps, the same values validateTotp
            // computes with. Changing one side alone makes every code fail.
            final String userName         = secSignId.getUserName();
            // The host name is both the label prefix and the issuer.
            final String ServerHostName   = tcpEntry.getHostName();
            // The secret is stored as Base64, but the URI needs Base32. A 20-byte secret is 28
            // Base64 characters and 32 Base32 characters.
            final Base32Codec base32Codec = new Base32Codec();

            // 'otpauth://totp/{Issuer}:{username}?secret={n}&issuer={Issuer}&algorithm={a}&digits={d}&period={p}'
            qrCodeUri = new StringBuilder()
                    .append("otpauth://totp/").append(ServerHostName + ":" + userName)
                    .append("?secret=").append(base32Codec.encode(Base64Codec.decode(base64TotpSecret)))
                    .append("&issuer=").append(ServerHostName)
                    .append("&algorithm=").append("SHA1")
                    .append("&digits=").append(6)
                    .append("&period=").append(30)
                    .toString();


                final BufferedImage totpQrCode = ImageDownloader.generateQrCode(qrCodeUri);
                // A missing image is only logged; the key URI is still returned.
                if (null == totpQrCode) {
                    Logger.logError("Could not generate the TOTP QR code");
                } else {
                    try {
                        qrCodeData = Base64Encoder.encodeImage(totpQrCode);
                        Logger.logVerbose("Generated and encoded TOTP QR code with dimension ("
                                + totpQrCode.getWidth() + "x" + totpQrCode.getHeight() + ") in "
                                + (System.currentTimeMillis() - iqrCodeTs) + "ms.");
                    } catch (final Exception e) {
                        qrCodeData = "";
                        Logger.logException(e, "Could not convert the TOTP URI QR code to base64.");
                    }

                    // Logged even when the Base64 encoding failed.
                    Logger.logVerbose("Got the TOTP QR code for SecSign ID '" + userName + "'");
                }
            } else {
                qrCodeUri = "";
        }

        final Map<String, Object> map = new HashMap<>();
        map.put("totpkeyuri", qrCodeUri);
        map.put("totpqrcodebase64", qrCodeData);

        return map;
    }

    /**
     * Generates a random 20-byte TOTP shared secret.
     *
     * @param userName The SecSign ID user name, used for logging
     * @return The raw TOTP shared secret
     */
    private static byte[] generateTotpSecret(final String userName) {
        Logger.logTrace("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + userName);

        // 20 bytes is 160 bits, the SHA-1 output length.
        final byte[] sec = new byte[20];
        AppContext.getRandom().nextBytes(sec);

        return sec;
    }

    @Override
    protected void executePost(final AppContext appContext,final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {

        // Same step guard as GET.
        if (!AuthSession.isRequestAllowed(serverSession,
                AuthSession.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW)) {
            resultMap.putAll(((AuthSession) serverSession).forwardToStep(
                    AuthSession.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW));
            return;
        }

        final AuthSession seccheckSession  = (AuthSession) serverSession;

        // Without a prior GET there is no temporary secret to check against, so the request is
        // refused.
        if (StringUtils.isBlank(seccheckSession.getTempTotpSecret())) {
            Logger.logVerbose("Login - Onboarding TOTP: There was no temp totp secret assigned to the user '"
                    + seccheckSession.getLoginUserName() + "'. The login can't continue.");
            throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-T1");
        }

        final String otpParam         = getParameter("otp");
        final String base64TotpSecret = seccheckSession.getTempTotpSecret();

        // A blank code is rejected before the lock check, so it writes no use record.
        if(StringUtils.isBlank(otpParam)) {
            throw new ErrorCodeException(MessageCatalog.getMessage(getLocale(), 50004031), 500);
        }

        final SecSignID seccheckId = seccheckSession.getSecSignIdBo();

        boolean isValidTotp = false;
        try {
            // The server base URL is capped at 255 characters before it is passed on as the client
            // program.
            String clientProgram = getServerBaseUrl();
            if (clientProgram.length() > 255) {
                clientProgram = clientProgram.substring(0, 255);	//Truncate the string
            }

            final InetAddress clientAddr = getClientAddress();
            // A missing client address is passed on as null.
            final String clientIpStr = (clientAddr != null) ? clientAddr.getHostAddress() : null;

            isValidTotp = validateTotp(base64TotpSecret, seccheckId, otpParam,
                    clientIpStr, clientProgram, getRequest().getUserAgent(),
                    seccheckSession.getOrgId(),
                    appContext, sqlConnection);
        } catch (Exception e) {
            // Every failure, including a locked ID or a license problem, surfaces as a 500
            // carrying the original message.
            Logger.logError("Cannot validate TOTP");
            throw new ErrorCodeException(e.getMessage(), 500, e);
        }

        // The confirmed secret is stored before the step is finished, so a failed store leaves the
        // login in the onboarding step. On a wrong code the temporary secret stays, and the user
        // can retry with the same QR code.
        if (isValidTotp) {
            // Store the now confirmed secret as the shared TOTP secret of the SecSign ID
            updateTotpSecret(base64TotpSecret, seccheckSession.getSecSignIdBo(), appContext, sqlConnection);

            final String secSignIdProfileJson = buildRedirectUrl(seccheckSession.getSecSignIdBo(), true, appContext, sqlConnection);

            resultMap.putAll(seccheckSession.runSteps(
                    AuthSession.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW, secSignIdProfileJson,
                    this, appContext, sqlConnection));
        } else {
            resultMap.put("errormsg", "The provided TOTP is not valid!");
        }
    }

    /**
     * Updates the TOTP Shared Secret of the given SecSign ID with the new value
     *
     * @param newSecret   The new secret; a blank value clears the stored secret
     * @param secSignId   The user account to set or overwrite the current secret with the new value
     * @param appContext  Application context containing the configuration of the cluster
     * @param sqlConnection  Open SQL connection to the DB
     * @throws ErrorCodeException if the update fails or does not change exactly one row.
     * @throws SQLException if the update fails.
     * @throws StatusException if the update fails.
     */
    public void updateTotpSecret(final String newSecret, final SecSignID secSignId, final AppContext appContext,
                                 final Connection sqlConnection) throws ErrorCodeException, SQLException, StatusException {

        Logger.logInfo("Updating the TOTP shared secret of the SecSign ID '" + secSignId.getUserName() + "'.");

        final SecSignIdBL secSignIDBL = new SecSignIdBL(appContext, getDatabaseAccess());

        // Filter selecting the row of this SecSign ID
        final SecSignID filterSecSignId = new SecSignID();
        // Only the row ID is set, so the update matches this SecSign ID's row alone.
        filterSecSignId.setSecSignIdId(secSignId.getSecSignIdId());

        final SecSignID secSignIdOut = new SecSignID();
        if (StringUtils.isBlank(newSecret)) {
            // A blank secret sets the column to NULL instead of writing an empty string.
            secSignIdOut.setNullFields(new String[]{"totpSecret"});
        } else {
            secSignIdOut.setTotpSecret(newSecret);
        }

        final long nsUpdated;
        try {
            nsUpdated = secSignIDBL.updateObjectWhere(secSignIdOut, filterSecSignId, sqlConnection);
        } catch (final BoException e) {
            throw new ErrorCodeException("Failed to update the shared TOTP secret of SecSignID '"
                    + secSignId.getUserName() + "': " + e.getMessage(), 500, e);
        }

        // Zero or several changed rows raise an error.
        if (1L != nsUpdated) {
            throw new ErrorCodeException("The update of the shared TOTP secret of SecSignID '"
                    + secSignId.getUserName() + "' changed " + nsUpdated + " rows in the database instead of 1.",
                    500);
        }
    }

    /**
     * Validates a Time-based One Time Password.
     * Log the result.
     *
     * @param base64TotpSecret     The secret of Id-Server to generate the TOTP code from
     * @param secSignId     The account that owns the secret and TOTP data
     * @param providedTotp  The TOTP from the client app after the widget/your site asks for it
     * @param address       (IP) address of SecSign ID client/app for logging
     * @param clientProgram The passed by client program providing this service
     * @param userAgent     User agent (client) providing this service
     * @param orgId         Organisation ID (not used)
     * @param sqlConnection    Open SQL connection
     * @return true if one of the TOTPs generated by the shared secret within the allowed time window matches the TOTP provided by the client
     * @throws CodedAuthException if the TOTP login is prohibited or cannot be written into the database.
     */
    public static boolean validateTotp(final String base64TotpSecret, final SecSignID secSignId, final String providedTotp,
                                       final String address, final String clientProgram, final String userAgent,
                                       final Long orgId,
                                       AppContext appContext, final Connection sqlConnection)
            throws CodedAuthException, ErrorCodeException {

        // Refuse locked SecSign IDs
        final int secSignIdLockedReason = getSecSignIdUseBl().getLockStatus(secSignId, sqlConnection);
        // Lock reasons 2 and 3 stop here before any code is checked, so no use record is written
        // for them. Other reasons continue.
        if (secSignIdLockedReason == 2) {
            throw new CodedAuthException("SecSign ID is locked!", 11);
        } else if (secSignIdLockedReason == 3) {
            throw new CodedAuthException("SecSign ID is irrecoverably locked!", 18);
        }

        final String serviceProvider = "SecSign ID REST";
        final String serviceName     = "SecSign ID Server";

        boolean isValid = false;
        // Without a secret no code can match, but a failed use record is still written below.
        final byte[] sharedSecretBytes = (base64TotpSecret == null) ? null : Base64Codec.decode(base64TotpSecret);

        // Shared Secret available?
        if (null == sharedSecretBytes) {
            Logger.logError("The TOTP presented by the client for SecSign ID '" + secSignId.getUserName()
                    + "' cannot be valid because this SecSign ID does not have a TOTP shared secret at all.");
        } else {
            final int digits = 6;
            // Step counter: Unix seconds divided by 30. For example, 1,700,000,000 s gives step
            // 56,666,666.
            final long n = System.currentTimeMillis() / 1000 / 30;

            final int windowSteps = appContext.getServerOptions().getTotpWindowSteps();

            // Accepts codes from 2w+1 steps around now. With w = 1 it checks n-1, n and n+1, about
            // ±30 s of clock drift. A negative w checks nothing and every code fails.
            for (long nBack = n-windowSteps; nBack <= n+windowSteps; nBack++) {
                final String candidateTotp = TotpGenerator.generateTotp(sharedSecretBytes, nBack, digits);

                // Exact string match, so surrounding spaces in the submitted code make it fail.
                if (candidateTotp.equals(providedTotp)) {
                    Logger.logVerbose("The TOTP presented by the client for SecSign ID '"
                            + secSignId.getUserName() + "' for the temporary TOTP secret is accepted.");
                    isValid = true;
                    break;
                }
            }

            if (!isValid) {
                Logger.logError("The TOTP presented by the client for SecSign ID '"
                        + secSignId.getUserName() + "' is not valid. The client's clock drift may be too large.");
            }
        }

        final Date useDate = new Date();

        // distinguish the failed login and the success login use
        SecSignIDUse secSignIdUse;
        final SecSignIdUseBl secSingIdUseBL = new SecSignIdUseBl(appContext, null);

        // building the use entry
        secSignIdUse = new SecSignIDUse();

        // set the use date
        secSignIdUse.setUseDate(useDate);

        // set the secsignid reference
        secSignIdUse.setSecSignIdId(secSignId.getSecSignIdId());

        // The license is counted only for a valid code. A license failure throws before lastuse is
        // updated and before any use record is inserted.
        if (isValid) {
            // this throws an exception on license consumption
            try {
                // if work to get the secsignid and logon then update the license counter
                LicenceCounters.getInstance().countTotpLogIn();
            } catch (final LicenceCounterException e) {
                throw new CodedAuthException("Could not approve the TOTP log-in due to a license problem: " + e.getMessage(),
                        37, e);
            }

            // Success and failure are recorded with different status values.
            secSignIdUse.setStatus(35L);

            // Update 'lastuse'
            getSecSignIdUseBl().updateLastUse(secSignId.getUserIdId(), useDate, sqlConnection);
        } else {
            secSignIdUse.setStatus(36L);
        }

        secSignIdUse.setAddress(address);
        secSignIdUse.setClientId(null);     // Client ID
        secSignIdUse.setServiceProvider(serviceProvider);
        secSignIdUse.setServiceName(serviceName);

        // The same address fills both the address and the client IP field.
        secSignIdUse.setClientIp(address);
        secSignIdUse.setUserAgent(userAgent);

        // An insert failure throws even for a valid code, and the license count and lastuse are
        // already updated by then.
        try {
            secSingIdUseBL.insertUse(secSignIdUse, sqlConnection);

        } catch (final Exception e) {
            final String errorMsg = "Could not log the " + (isValid ? "successful" : "failed") + " TOTP login in the database: "
                    + e.getMessage();
            throw new CodedAuthException(errorMsg, 10, e);
        }


        return isValid;
    }

    @Override
    protected void executePut(AppContext appContext, Connection sqlConnection) throws ErrorCodeException {
        // PUT is not supported on this step.
        throw methodNotAllowedError();
    }
}
