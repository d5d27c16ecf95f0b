package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import welroren.mobile.bo.SecSignID;

/**
 * Provides back-end data after querying the given JOSE token.
 */
public class JwtTokenHandler extends RestRequestHandler implements Marker4
{
    /**
     * Holds every payload created by createToken, keyed by jti, so new jti values avoid existing
     * ones.
     */
    private static final Map<String, TokenPayload> issuedTokens = new HashMap<>();
    /**
     * The first entry is the signing algorithm in the header, and the whole list is the set of
     * algorithms accepted when verifying.
     */
    private static final String[] algorithms = new String[] { "RS256" };

    /**
     * Gets the public JWK (JSON Web Key) to verify tokens.
     *
     * @return The JWK map.
     */
    public static Map<String, Object> getPublicJwk()
    {
        final OAuthSessionManager randomBytes = OAuthSessionManager.getInstance();
        final RsaPublicKey publicKey = randomBytes.getSigningKey().getPublicKey();
        // The kid is the same value signToken puts in the header, so a verifier can match the key
        // to the token.
        return new HashMap<>(JoseUtil.toJwk(publicKey, "sig", randomBytes.getKeyId(), false));
    }

    /**
     * Signs and stringifies the token payload.
     *
     * @param payload The token payload.
     *
     * @return The signed payload as string.
     */
    public static String signToken(final TokenPayload payload) throws ErrorCodeException
    {
        final OAuthSessionManager randomBytes = OAuthSessionManager.getInstance();
        final JwsSigner signer = randomBytes.getSigningKey();

        // Set headers =======================================================
        final Map<String, Object> headers = new HashMap<>();
        headers.put("alg", algorithms[0]);
        headers.put("kid", randomBytes.getKeyId());

        // Prepare ===========================================================
        String signedPayload;
        try
        {
            signedPayload = JoseUtil.createJws(headers, payload.getClaims(), true, true, signer, null, false);
        }
        catch (final Exception ex)
        {
            throw new ErrorCodeException("Could not sign the OpenID Connect short term token: " + ex.getMessage(), HttpStatusCodes.CODE_500_INTERNAL_SERVER_ERROR, ex);
        }

        return signedPayload;
    }

    /**
     * Generates a nonce by hashing random data.
     *
     * @param appContext The application context.
     * @return The new nonce.
     */
    /* package */ static String generateNonce(final AppContext appContext)
    {
        // 20 random bytes hashed with SHA-256 give a 64-character hex nonce.
        final byte[] tmpBytes = new byte[20];
        AppContext.getRandom().nextBytes(tmpBytes);

        final Sha256Digest digest = new Sha256Digest();
        digest.update(tmpBytes);

        return HexUtil.encode(digest.digest());
    }

    /**
     * Creates a token payload. To sign, use {@link #signToken(TokenPayload)}
     *
     * @param path the path used for the issuer.
     * @param appContext the application context.
     * @param validity the validity in seconds.
     * @param secSignOrgId can be null for main organization.
     * @return the freshly generated token payload.
     */
    public static TokenPayload createToken(String path, final AppContext appContext, final long validity, Long secSignOrgId)
    {
        return createToken(path, appContext, validity, false, secSignOrgId);
    }

    /**
     * Creates a token payload. To sign, use {@link #signToken(TokenPayload)}
     *
     * @param path the path used for the issuer.
     * @param appContext the application context.
     * @param validity the validity in seconds.
     * @param endOfDay When true the expiry is extended to 23:59:59 CET of the expiry day.
     * @param secSignOrgId can be null for main organization.
     * @return the freshly generated token payload.
     */
    public static TokenPayload createToken(String path, final AppContext appContext, final long validity, final boolean endOfDay, Long secSignOrgId)
    {
        final TokenPayload token = new TokenPayload();

        token.setIssuer(UrlBuilder.buildIssuer(secSignOrgId, path));

        // Get a random String not used by the issued tokens as jti.
        String jti;
        synchronized (issuedTokens)
        {
            jti = AccountService.generateRandomString(issuedTokens.keySet(), 32);
            issuedTokens.put(jti, token);
        }

        token.setJti(jti);

        token.setAudience(OrgConfigDao.getBaseUrl(secSignOrgId));

        // check for current time
        final long currentSeconds = System.currentTimeMillis() / 1000;

        // issued at: current time
        token.setIssuedAt(currentSeconds);

        // For example, an iat of 1000 with a validity of 600 gives an exp of 1600. A negative
        // validity puts exp before iat.
        long expires = currentSeconds + validity;

        if(endOfDay)
        {
            // Extend the expiry to the end of the day
            long oldExpires = expires;
            // Because expires is in whole seconds, moving it to 23:59:59 of its day never makes it
            // earlier.
            expires = endOfDayEpoch(expires);

            Logger.logInfo("Extending JWT exp to end of the day at 23:59:59. IAT: " + currentSeconds + ", Old EXP: " + oldExpires+ ", New EXP: " + expires);
        }

        // expiration: current time + provided expiry in secs
        token.setExpiry(expires);

        token.setClaim("nonce", generateNonce(appContext));

        return token;
    }

    /**
     * Calculates the epoch second of 23:59:59 CET on the day of the given JWT expTime.
     *
     * @param expTime The expTime as it got assigned to the JWT.
     *
     * @return The new time.
     */
    private static long endOfDayEpoch(final long expTime)
    {
        // Convert from seconds to millis
        long epoch = expTime * 1000;

        // The day and the time 23:59:59 are taken in the CET zone, not the server default. An exp
        // at 23:30 UTC in winter is 00:30 CET the next day, so the result is 23:59:59 CET of that
        // next day.
        final Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("CET"));

        // Set calendar to expTime
        cal.setTime(new Date(epoch));

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Milliseconds are cleared so that the division by 1000 lands exactly on second 59.
        cal.set(Calendar.MILLISECOND, 0);
        Date endDate = cal.getTime();

        // Get epoch again
        return endDate.getTime() / 1000;
    }

    /**
     * Verifies an stringified token.
     *
     * @param unsignedToken The stringified token.
     * @return True if verified, else returns false.
     */
    public static boolean verifyToken(final String unsignedToken) throws ParseException
    {
        final JsonParser2 parser = new JsonParser2(unsignedToken);
        return verifyToken(parser);
    }

    /**
     * Verifies an token.
     *
     * @param parser The token parser.
     * @return True if verified, else returns false.
     */
    public static boolean verifyToken(final JsonParser2 parser) throws ParseException
    {
        // Verification uses only the current public key, so a token signed with any other key
        // fails.
        final Map<String, Object> rsaPublicKeyMap = getPublicJwk();

        final String serialized;
        try
        {
            serialized = JsonParser.serialize(rsaPublicKeyMap, true);
            // Passing the algorithm list restricts accepted tokens to RS256.
            return parser.verify(Arrays.asList(algorithms), serialized);
        }
        catch (JsonParseException ex)
        {
            throw new ParseException("Cannot parse knwon public key: " + ex.getMessage(), -1);
        }
    }

    /**
     * Calculates the time remaining until the token expires.
     *
     * @param expiredOnDate The expired on date.
     * @return The time until to reach the expired on date.
     */
    public static long secondsUntilExpiry(final Date expiredOnDate)
    {
        // A null date gives 0 and a past date gives a negative value. The division truncates, so
        // 1500 ms gives 1.
        if (expiredOnDate == null)
            return 0;
        else
            return (expiredOnDate.getTime() - (new Date()).getTime()) / 1000;
    }

    /**
     * Gets the allowed rest methods.
     *
     * @return the allowed rest methods.
     */
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return POST_METHODS;
    }

    /**
     * We only enabled the POST method.
     *
     * @param appContext The application context.
     */
    @Override
    protected void executeGet(final AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    /**
     * Performs a POST request.
     *
     * @param appContext The application context.
     */
    @Override
    protected void executePost(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // Handle parameters
        if (getParamCount() == 1)
        {
            // The first parameter is matched case-insensitively: PWD or Password creates a token,
            // and Verify checks one.
            if ("PWD".equalsIgnoreCase(getParam(0)) || "Password".equalsIgnoreCase(getParam(0)))
                resultMap = createPasswordToken(appContext, conn);
            else if ("Verify".equalsIgnoreCase(getParam(0)))
            {
                try
                {
                    resultMap = verifyTokenRequest(appContext, conn);
                }
                catch (Exception ex)
                {
                    Logger.logException(ex, "Cannot verify the token");
                    // Any failure, including a 400 ErrorCodeException, is answered as valid=false
                    // rather than an error status.
                    resultMap.put("valid", Boolean.FALSE);
                }
            }
            else
                throw unknownParameterError();
        }
        else
            throw wrongParameterCountError();
    }

    /**
     * We only enabled the POST method.
     *
     * @param appContext The application context.
     */
    @Override
    protected void executePut(final AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    /**
     * Creates a password token in form of a JSON web token.
     *
     * @return a result map containing the pwd token, the valid until date and the reset password flag.
     */
    private final Map<String, Object> createPasswordToken(final AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        // ------------- Check if we are allowed to execute the request
        if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.Token.createPasswordToken", appContext, conn))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create password token.", HttpStatusCodes.CODE_403_FORBIDDEN);

        final String secSignIdName = getParameter("secsignid");
        final String password = getParameter("password");
        SecSignID secSignID = findSecSignId(secSignIdName, false, appContext, conn);
        if (secSignID == null)
            throw new ErrorCodeException("No SecSignID with username '" + secSignIdName + "' to verify password for request " + getBasePath(), HttpStatusCodes.CODE_404_NOT_FOUND);

        boolean success;
        try
        {
            success = getAccountService().verifyPassword(secSignID, password, getClientAddress(), getUserSession().getUserName(), false, true,
              true, false, HttpStatusCodes.CODE_400_BAD_REQUEST, conn);
        }
        catch (ErrorCodeException ex)
        {
            // An ErrorCodeException is rethrown unchanged so its status survives; any other
            // failure becomes a 500.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new ErrorCodeException("Password could not be validated for SecSign ID '" + secSignID.getUserName() + "'.", HttpStatusCodes.CODE_500_INTERNAL_SERVER_ERROR, ex);
        }

        if (!success)
            throw new ErrorCodeException("Password is not correct for SecSign ID '" + secSignID.getUserName() + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);

        Date validityDate;
        final String validUntil = getParameter("validUntil");
        final Date startDate = new Date();
        if (validUntil != null)
        {
            try
            {
                validityDate = parseDate(validUntil);
            }
            catch (ParseException ex)
            {
                throw new ErrorCodeException("Could not parse the validity date to create password token/consent: " + ex.getMessage(), HttpStatusCodes.CODE_400_BAD_REQUEST, ex);
            }
        }
        else
        {
            final ServerOptions serverOptions = appContext.getServerOptions();
            long validityPeriodSeconds = serverOptions.getMobilePasswordTokenValiditySeconds();
            validityDate = new Date(startDate.getTime() + validityPeriodSeconds * 1000);
        }
        // The validity is counted from now. A validUntil 90 seconds ahead gives 90, and a past
        // validUntil gives a negative value.
        final long validitySeconds = (validityDate.getTime() - startDate.getTime()) / 1000;

        final TokenPayload token = createToken(getBasePath(), appContext, validitySeconds, getEffectiveOrgId());
        // The claim holds the name as sent in the request; verifyTokenRequest later looks the user
        // up by this claim.
        token.setClaim("secsignid", secSignIdName);
        token.setClaim("password-token", "true");

        final String signedToken = signToken(token);
        try
        {
            // This self-check runs right after signing. The 500 thrown inside the try is caught
            // below and wrapped again with its message.
            final boolean valid = verifyToken(signedToken);
            Logger.logVerbose("Generated password token is valid: " + valid);
            if (!valid)
                throw new ErrorCodeException("The generated password token is not valid.", HttpStatusCodes.CODE_500_INTERNAL_SERVER_ERROR);
        }
        catch (Exception ex)
        {
            Logger.logError("Cannot verify the generated password token");
            throw new ErrorCodeException("The generated password token is not valid: " + ex.getMessage(), HttpStatusCodes.CODE_500_INTERNAL_SERVER_ERROR, ex);
        }

        final Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("pwdToken", signedToken);
        resultMap.put("validUntil", validityDate);
        // A null reset flag is reported as false.
        if (Boolean.TRUE.equals(secSignID.getResetPassword()))
            resultMap.put("resetpwd", Boolean.TRUE);
        else
            resultMap.put("resetpwd", Boolean.FALSE);
        return resultMap;
    }

    /**
     * Verifiy an given token and returns detailed information about the current state
     *
     * @return the verification result map.
     */
    protected Map<String, Object> verifyTokenRequest(final AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        Logger.logInfo("Verify token.");

        final String tokenStr = getParameter("token");

        final JsonParser2 parser;

        try
        {
            parser = new JsonParser2(tokenStr);
        }
        catch (final ParseException ex)
        {
            throw new ErrorCodeException("The token is not parsable: " + ex.getMessage(), HttpStatusCodes.CODE_400_BAD_REQUEST, ex);
        }

        boolean valid;
        try
        {
            // An invalid signature does not throw here. For password tokens, lookup errors are
            // raised before the validity is checked.
            valid = verifyToken(parser);
            if (!valid)
                Logger.logError("The token is not valid.");
        }
        catch (final ParseException ex)
        {
            Logger.logError("Cannot verify the token");
            throw new ErrorCodeException("The token is not valid: " + ex.getMessage(), HttpStatusCodes.CODE_400_BAD_REQUEST, ex);
        }

        final Map<String, Object> resultMap = new HashMap<>();
        // Only a claim of "true" (any letter case) triggers the user and auth session checks.
        if (Boolean.parseBoolean(parser.getClaim("password-token")))
        {
            final String secSignIdName = parser.getClaim("secsignid");

            AuthSessionResult qr;
            int secSignIdStatus;
            try
            {
                SecSignID secSignID = getAccountService().findSecSignIdForToken(secSignIdName, getEffectiveOrgId(), true, conn);

                // get authentication session
                qr = getAccountService().findAuthSessionResult(secSignID.getUserName(), getEffectiveOrgId(), conn);

                boolean isPwdVerificationRequired = true;
                // Any non-pending auth session skips the check on the invalidation date.
                if (qr != null && qr.getAuthSession() != null && !qr.getAuthSession().isPending())
                {
                    isPwdVerificationRequired = false;
                    Logger.logVerbose("Password Verfification for AuthSession is not required.");
                }

                if (!valid)
                    throw new ErrorCodeException("The token is not valid", HttpStatusCodes.CODE_400_BAD_REQUEST);

                // Password tokens issued before the invalidation date are rejected. A non-numeric
                // iat throws NumberFormatException, which executePost reports as valid=false.
                if (isPwdVerificationRequired && secSignID.getPwdTknInvalidDate() != null)
                {
                    Date invalidThreshold = secSignID.getPwdTknInvalidDate();
                    long iatSeconds = Long.parseLong(parser.getClaim("iat"));
                    Date pwdTknIat = Date.from(Instant.ofEpochSecond(iatSeconds));
                    if (pwdTknIat.before(invalidThreshold))
                    {
                        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
                        String msg = "The token is not valid because pwd tokens older than " + format.format(invalidThreshold)
                          + " are invalid and this token was issued at " + format.format(pwdTknIat);
                        throw new ErrorCodeException(msg, HttpStatusCodes.CODE_400_BAD_REQUEST);
                    }
                }
                resultMap.put("valid", Boolean.TRUE);

                secSignIdStatus = getAccountService().getUserStatus(secSignID, conn);
                resultMap.put("userstatus", secSignIdStatus);
                if (Boolean.TRUE.equals(secSignID.getResetPassword()))
                    resultMap.put("resetpwd", Boolean.TRUE);
                else
                    resultMap.put("resetpwd", Boolean.FALSE);
            }
            catch (CodedAuthException ex)
            {
                throw new ErrorCodeException("Cannot get authentication session for SecSign ID '" + secSignIdName + "': " + ex.getMessage(), HttpStatusCodes.CODE_400_BAD_REQUEST, ex);
            }
            // A missing session result only logs a warning; the token still counts as valid.
            if (qr == null)
            {
                Logger.logWarning("AuthSessionQueryResult is null. Maybe the session is frozen or locked. UserStatus = " + secSignIdStatus);
            }
            else
            {
                final AuthSession2 authSession = qr.getAuthSession();
                if (AuthSession2.isEligible(authSession))
                {
                    authSession.setPending(true);
                    resultMap.put("authsessionid", authSession.getSessionId());
                    // A session type of 0 is left out of the result.
                    if (authSession.getSessionType() != 0)
                        resultMap.put("authsessiontype", (long)authSession.getSessionType());
                    if (authSession.getInfoTags() != null && !authSession.getInfoTags().isEmpty())
                    {
                        resultMap.put("authsessioninfotags", authSession.getInfoTags());
                    }
                }
                else
                {
                    Logger.logWarning("We tried to verify a password token but there was no pending/fetched auth session for the user. UserStatus=" + secSignIdStatus + " SecSignID=" + secSignIdName + " AuthSession=" + authSession);
                }
            }
        }
        else
        {
            if (!valid)
                throw new ErrorCodeException("The token is not valid", HttpStatusCodes.CODE_400_BAD_REQUEST);
            else
                resultMap.put("valid", Boolean.TRUE);
        }

        return resultMap;
    }
}
