package seltato;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.SecSignID;

/**
 * Gets one-time passwords (TOTP) and validates TOTP codes.
 */
public class TotpHandler extends RestRequestHandler
{
    /**
     * Gets the allowed rest methods.
     *
     * @return the allowed rest methods.
     */
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return GET_POST_METHODS;
    }

    /**
     * For TOTP validation use GET request with URL: ...v2/TOTP/Verify/{otp}
     */
    @Override
    protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // The licence check runs before any parameter handling, so a server without TOTP in its
        // licence answers every GET with 503, even a malformed one.
        if (!appContext.getLicenceInfo().isTotpEnabled())
        {
            String msg = "TOTP is not enabled in your licence file. Please call WelroRen for a licence upgrade.";
            Logger.logError(msg);
            throw new ErrorCodeException("TOTP not enabled on the server.", HttpStatusCodes.CODE_503_SERVICE_UNAVAILABLE);
        }

        // Path parameter {otp}
        if (getParamCount() == 2)
        {
            if(!"Verify".equalsIgnoreCase(getParam(0)))
                throw unknownParameterError();

            // get OTP from parameter.
            String otp = getParam(1);
            if (otp == null || otp.isEmpty())
                throw new ErrorCodeException("Empty TOTP received to validate in the GET request.", HttpStatusCodes.CODE_400_BAD_REQUEST);

            // get SecSignID from parameter.
            final String secSignIdName = getParameter("secsignid");
            if (secSignIdName == null || secSignIdName.isEmpty())
                throw new ErrorCodeException("Empty SecSign ID user name for TOTP to validate in the GET request.", HttpStatusCodes.CODE_400_BAD_REQUEST);

            // Load the SecSign ID
            SecSignID secSignID = loadSecSignId(secSignIdName, appContext, conn);

            // Verify the OTP and build the result info.
            final boolean otpValid = verifyTotp(secSignID, otp, appContext, conn);
            // Only a flag is returned. A rejected code gives valid=false, not an error status,
            // because verifyTotp turns a CodedAuthException into false.
            resultMap.put("valid", otpValid);
        }
        // Other parameters are not allowed.
        else if (isRedirectEnabled())
            throw wrongParameterCountError();

        // Generate Secret SecSign ID path
        else
        {
            // This branch handles every parameter count other than two when redirect is disabled,
            // including extra parameters.
            final String secSignIdName = getParameter("secsignid");
            if (secSignIdName == null || secSignIdName.isEmpty())
                throw new ErrorCodeException("Empty SecSign ID user name for TOTP to get in the GET request.", HttpStatusCodes.CODE_400_BAD_REQUEST);

            SecSignID secSignID = loadSecSignId(secSignIdName, appContext, conn);

            // The user may get the own TOTP without the permission
            final boolean isMyself = accessChecker.getSecSignId() != null && accessChecker.getSecSignId().equalsIgnoreCase(secSignID.getUserName());
            if (! isMyself && !accessChecker.checkPermission("welroren.secsignid.rest.v2.TOTP.GetOrGenerateTotpSecret", appContext, conn))
                throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to get a TOTP.", HttpStatusCodes.CODE_403_FORBIDDEN);

            // Check access token
            AccessTokenResource.checkAccessToken(secSignID, "TOTPSecret", getParameter("accesstoken"), accessChecker, conn);

            // A secret is generated only when none is stored. An existing secret is returned
            // unchanged, so apps already enrolled keep producing matching codes.
            if ( secSignID.getTotpSecret() == null)
            {
                Logger.logTrace("Generating a TOTP shared secret (SHA-1) for the SecSign ID " + secSignID.getUserName());
                // 20 random bytes, the SHA-1 output size, match the algorithm=SHA1 value written
                // into the otpauth URI.
                final byte[] randomTotpSecret = new byte[20]; // 20 bytes for SHA-1

                AppContext.getRandom().nextBytes(randomTotpSecret);

                SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
                // The update is limited to the row with this id, and only the secret is set in the
                // changed values.
                final SecSignID condition = new SecSignID();
                condition.setId(secSignID.getId());
                final SecSignID changedValues = new SecSignID();
                changedValues.setTotpSecret(Base64Codec.encode(randomTotpSecret));
                try
                {
                    secSignIdBL.updateObjectWhere(changedValues, condition, conn);
                }
                catch (BoException ex)
                {
                    throw new ErrorCodeException("Can't generate TOTP", HttpStatusCodes.CODE_500_INTERNAL_SERVER_ERROR, ex);
                }

                // update for QR code generation
                secSignID.setTotpSecret(Base64Codec.encode(randomTotpSecret));
            }

            final Map<String, Object> totpInfoMap = buildTotpQrCode(secSignID, appContext, conn);
            resultMap.put("totp", totpInfoMap);
        }
    }

    /**
     * Validates a TOTP and opens a user session if it is valid.
     */
    @Override
    protected void executePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        if (!appContext.getLicenceInfo().isTotpEnabled())
        {
            String msg = "TOTP is not enabled in your licence file. Please call WelroRen for a licence upgrade.";
            Logger.logError(msg);
            throw new ErrorCodeException("TOTP not enabled on the server.", HttpStatusCodes.CODE_503_SERVICE_UNAVAILABLE);
        }

        // first set that OTP is invalid
        resultMap.put("otpvalid", Boolean.FALSE);

        // In POST, request problems are reported as an error text with otpvalid=false instead of
        // an exception.
        if(getParamCount() != 1)
        {
            resultMap.put("error", MessageCatalog.getText(getLanguage(), 50004030));
            return;
        }

        // get SecSignID from parameters.
        String secSignIdName = getParameter("secsignid");
        // The secsignid query parameter takes precedence over the path parameter. An empty query
        // value is not replaced by the path value, so it fails the check below.
        if (secSignIdName == null)
            secSignIdName = getParam(0);
        if (secSignIdName == null || secSignIdName.isEmpty())
        {
            resultMap.put("error", MessageCatalog.getText(getLanguage(), 50000002));
            return;
        }

        // get OTP from parameter.
        String otp = getParameter("otp");
        if (otp == null || otp.isEmpty())
        {
            resultMap.put("error", MessageCatalog.getText(getLanguage(), 50004031));
            return;
        }

        // Load the SecSign ID
        SecSignID secSignID = loadSecSignId(secSignIdName, appContext, conn);
        final boolean otpValid = verifyTotp(secSignID, otp, appContext, conn);
        resultMap.put("otpvalid", otpValid);

        // A session is opened only for a valid code; openSession replaces accessChecker before the
        // session info is built from it.
        if (otpValid)
        {
            // Add the new data into the accessChecker context.
            accessChecker = openSession(accessChecker, secSignID.getUserName(), 1, true);

            // Build session information from a user login or registration login.
            final String sessionInfo = buildRedirectUrl(secSignID, true, appContext, conn);
            // Build session result
            Map<String, Object> sessionResult = buildSessionResult(appContext, sessionInfo, conn);
            // add session result into response
            resultMap.putAll(sessionResult);
        }
        else
        {
            resultMap.put("error", MessageCatalog.getText(getLanguage(), 50004032));
            finishRequest(appContext, conn);
        }
    }

    /**
     * PUT is not allowed.
     */
    @Override
    protected void executePut(final AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    /**
     * Validates the time-based one-time password.
     *
     * @param secSignID the SecSign ID the OTP belongs to.
     * @param otpValue the OTP to verify
     * @param appContext The app context.
     * @param conn the database connection.
     * @return true if the OTP is valid.
     */
    private final boolean verifyTotp(SecSignID secSignID, String otpValue, AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        final AccountService accountService = getAccountService();
        final String userAgent = getUserAgent();
        // The user agent is cut to at most 255 characters; a 300-character agent is passed on as
        // its first 255.
        final String effectiveUserAgent = userAgent.length() > 255 ? userAgent.substring(0, 255) : userAgent;
        final InetAddress clientAddress = getClientAddress();
        final String clientIp = clientAddress != null ? clientAddress.getHostAddress() : null;

        final UserSession userSession = getUserSession();
        String auditLoggedInUserName = userSession.getUserName();

        try
        {
            final Long effectiveOrgId = getEffectiveOrgId();

            return accountService.verifyOtp(secSignID, otpValue, clientIp, effectiveUserAgent, auditLoggedInUserName, effectiveOrgId, conn);
        }
        catch (final CodedAuthException ex)
        {
            Logger.logException(ex);
            // Only coded auth failures become false; other exceptions propagate to the caller.
            return false;
        }
    }

    /**
     * Builds the otpauth URI and its QR code as base64 for the TOTP secret of the SecSign ID. Both are empty if the SecSign ID has no TOTP secret.
     */
    public static Map<String, Object> buildTotpQrCode(SecSignID secSignID, AppContext appContext, Connection conn) throws ErrorCodeException
    {
        // Both values start empty, so the result always holds both keys, even without a secret or
        // a QR image.
        String totpUri = "";
        String totpBase64Image = "";
        final String secret = secSignID.getTotpSecret();
        if (null != secret && ! secret.isEmpty())
        {
            ServerOptions serverOptions = AppContext.getInstance().getServerOptions();
            TCPHostPort dbType;
            try {
                dbType = serverOptions.getMobileHostPort(secSignID.getOrgId());
            } catch (MalformedURLException e) {
                String msg = "Could not create a TOTP QR code since the SecSign ID Server public host is not set: " + e.getMessage();
                throw new ErrorCodeException(msg, e);
            }
            long start = System.currentTimeMillis();
            final String uid = secSignID.getUserName();
            final String uriProfile = dbType.getHostName();

            final Base32Codec base32Codec = new Base32Codec();
            final String uriLabel = uriProfile + ':' + uid;
            // The secret is stored as Base64, but authenticator apps expect Base32 of the raw
            // bytes; 20 bytes become 32 Base32 characters.
            final byte[] bytes64 = Base64Codec.decode(secret);
            final byte[] totpSecret = bytes64;
            final String encOfTotpSecret = base32Codec.encode(totpSecret);

            // Build the otpauth URI for authenticator apps
            totpUri = "otpauth://totp/" + uriLabel +
                        "?secret=" + encOfTotpSecret +
                        "&issuer=" + uriProfile +
                        "&algorithm=" + "SHA1" +
                        "&digits=" + 6 +
                        "&period=" + 30;

            // The URI fixes SHA1, 6 digits and a 30 second period, and apps derive their codes
            // from these values.
            BufferedImage qrImage = ImageDownloader.createQrImage(totpUri);

            // A missing image is only logged; the URI is still returned with an empty image.
            if (qrImage == null)
            {
                Logger.logError("Could not generate the TOTP QR code");
                totpBase64Image = "";
            }
            else
            {
                try
                {
                    totpBase64Image = Base64Encoder.encodeImage(qrImage);
                    Logger.logVerbose("Generated and encoded TOTP QR code with dimension (" + qrImage.getWidth() + "x" + qrImage.getHeight() + ") in " + (System.currentTimeMillis()-start)+ "ms.");
                }
                catch (Exception ex)
                {
                    totpBase64Image = "";
                    Logger.logException(ex, "Could not convert the TOTP URI QR code to base64.");
                }

                Logger.logVerbose("Got the TOTP QR code for SecSign ID '" + uid + "'");
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("totpkeyuri", totpUri);
        result.put("totpqrcodebase64", totpBase64Image);

        return result;
    }
}
