/*
 * Handles POST requests that check a user's password and answer with a "pwdcorrect" flag in
 * resultMap, while GET and PUT are refused. executePost takes the user from the single path
 * parameter or the "secsignid" request parameter, takes the org ID from the session or the
 * effective org, and passes an optional "ldapserverid" to checkPassword. checkPassword picks
 * either one LDAP connector or the local database and verifies the password there. When asked, it
 * also stores the last-login time and writes a use entry through logAuthenticationAttempt, both
 * stamped with the same timestamp.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * REST resource that validates a user's password.
 *
 */

public class PasswordLoginResource extends RestRequestHandler
{

    /**
     * GET is refused outright; only POST runs the password check.
     */
    @Override
    protected void executeGet( AppContext context, Connection connection ) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    /**
     * Sets pwdcorrect to false first, so every early return for a missing user or password still
     * answers with false plus an "error" entry.
     */
    @Override
    protected void executePost( AppContext context, Connection connection ) throws ErrorCodeException
    {
        // check if params are present
        String secSignIDUid = null;
        // A URL with exactly one path parameter takes precedence; the "secsignid" request
        // parameter is read only when the path does not carry exactly one.
        if (getParamCount() == 1) {
        	secSignIDUid = getParam(0);
        	Logger.logVerbose("Try to validate password/login user '" + secSignIDUid + "' specified in REST url.");
        } else {
        	secSignIDUid = getParameter("secsignid");
        	Logger.logVerbose("Try to validate password/login user '" + secSignIDUid + "' specified in request parameter.");
        }
    	Long orgId;
        // A logged-in session fixes the org; without a session the effective org is used instead.
        if (session != null)
        {
            orgId = getSessionOrgId();
        }
        else
        {
            orgId = getEffectiveOrgId();
        }

        // set default answer
        resultMap.put( "pwdcorrect" , false );
        
        // A blank user name ends the request here; pwdcorrect keeps its default of false.
        if (StringUtils.isBlank(secSignIDUid))
        {
        	Logger.logError("Could not validate user password as no username is given for request " + getBasePath());
        	resultMap.put("error" , "No username/SecSign ID given.");
            return;
 			
        }

        String inputPassword = getParameter("password");
        // A blank password is reported with the same text as a wrong one, and pwdcorrect stays
        // false.
        if( StringUtils.isBlank( inputPassword ) )
        {
        	Logger.logError("Could not validate user password as no password is given for request " + getBasePath());
        	resultMap.put("error" , "The entered password is wrong.");
            return;
        }

        // Now check if the credentials are correct

        String ldapServerIdStr = getParameter( "ldapserverid" );
        // A non-numeric "ldapserverid" makes Long.valueOf throw NumberFormatException, which is
        // unchecked and leaves executePost.
        Long ldapServerIdParm = StringUtils.isBlank( ldapServerIdStr ) ? null : Long.valueOf( ldapServerIdStr );
        
        // Passes accessLdapInSession=false, which selects the REST-login use case. It passes
        // fallback2Session=false, so the session's LDAP binding is ignored, and true, so last
        // login and the use entry are recorded.
        final boolean isPasswordCorrect = checkPassword(secSignIDUid, inputPassword, orgId, false, false, ldapServerIdParm, true, context, connection);

        if (isPasswordCorrect)
        {
            resultMap.put( "pwdcorrect", true );
        }
        else
        {
            resultMap.put( "pwdcorrect", false );
        }

        return;

    }

    /**
     * Returns true only when the chosen source accepts the password and, for LDAP with groups
     * configured, the user is in one of them. Several failures return false before any lookup or
     * logging: a server ID that conflicts with the session, a failed connector lookup, a missing
     * use-case permission, or more than one matching server.
     */
    public boolean checkPassword( String ssid_uid, String passw, Long orgId, boolean accessLdapInSession, boolean fallback2Session, Long ldapServerIdParm, boolean doUpdateLastLoginInclDatabaseAndLog,
            final AppContext context, final Connection connection ) throws ErrorCodeException
    {
        // One timestamp is shared by the last-login update and the use entry, so both record the
        // same instant.
        final Date EventDate = new Date(); // log time of authentication either
                                           // way

        boolean pwdCorrect = false;
        boolean checkInLdap = true; // e.g. if a session exists, we skip LDAP
                                    // completely, if it was already involved

        if( fallback2Session && session != null && !session.isLocked() && session.hasLdapDir() )
        {
            // The session holds an LDAP directory bound to a concrete server ID.
            if( session.getLdapDirId() != null ) // this is true when a
                                                    // server is involved
            {
                // With no requested server, the session's server is used; a requested ID must
                // equal it. For example, a session on server 7 and a request naming 7 proceeds,
                // while a request naming 8 fails.
                if( ldapServerIdParm == null || ldapServerIdParm.equals( session.getLdapDirId() ) )
                {
                    ldapServerIdParm = session.getLdapDirId();
                }
                else
                {
                    Logger.logError( "The user session authenticated as LDAP server with ID '" + session.getLdapDirId() + "' but user password now shall be checked using LDAP server with ID '"
                            + ldapServerIdParm + "'." );
                    return false;
                }
            }
            else
            {
                // The session has an LDAP directory but no server ID, so LDAP is skipped and the
                // local database checks the password.
                checkInLdap = false; // not using a server
            }
        }

        // May be null; both the password check and the last-login update test for that and only
        // log an error.
        AccountService accountService = getAccountService();
        SecSignID secsignIDPattern = null;

        // lookup the LDAP configuration first
        LdapConnector ldapConnector = null; // null means the local database will
                                            // be used below
        if( checkInLdap )
        {
            // based on the input parameters, we can now determine which ldap server
            //  (if any) should be contacted to get the user data from
            // either access it using the given server id
            int useCaseId = accessLdapInSession ? 3 : 10;
            // The use case is 3 with "dashboard-login" when accessLdapInSession is set, and 10
            // with "REST-login" otherwise.
            String useCaseName = accessLdapInSession ? "dashboard-login" : "REST-login";
            LdapDirService ldapDirService = new LdapDirService( context, null );

            if( null != ldapServerIdParm ) // is there an LDAP server ID as request parameter? then it must be configured for the given use case
            {
                Logger.logVerbose( "Using the specified LDAP server with ID " + ldapServerIdParm + " to check the given user's password." );
                try
                {
                    // Looks the server up within the given org; any exception ends the check with
                    // false.
                    ldapConnector = ldapDirService.getConnectorById( ldapServerIdParm, orgId, true, connection );
                }
                catch( Exception e )
                {
                    Logger.logException( e, "Could not look up the specified LDAP server with ID " + ldapServerIdParm + " to check the given user's password" );
                    return false;
                }
                try
                {
                    // The requested server must hold permission for this use case, otherwise the
                    // check fails without touching the user.
                    if( !hasPermission( ldapConnector.getExtLdapDirId(), useCaseId, connection ) )
                    {
                        Logger.logError( "The specified LDAP server with ID " + ldapServerIdParm + " is not configured for the use case " + useCaseName + " to check the given user's password." );
                        return false;
                    }
                }
                catch( Exception e )
                {
                    Logger.logError( "Could not check if the specified LDAP server with ID " + ldapServerIdParm + " is configured for the use case " + useCaseName
                            + " to check the given user's password: " + e.getMessage() );
                    Logger.logException( e );
                    return false;
                }
            }
            else // no specific server requested: read only from a server if exactly one exists. Else: error!
            {
                Logger.logVerbose( "Looking up an LDAP server for the use case " + useCaseName + " to check the given user's password." );
                List<LdapConnector> list;
                try
                {
                    // Without a requested ID, all servers configured for the use case are fetched
                    // and counted below.
                    list = ldapDirService.getConnectorsForUseCase( useCaseId, orgId, connection );
                }
                catch( Exception e )
                {
                    Logger.logException( e, "Could not look up an LDAP server for the use case " + useCaseName + " to check the given user's password" );
                    return false;
                }
                // A null list counts as zero servers, which falls back to the local database.
                int numServers = null == list ? 0 : list.size();
                if( numServers < 1 )
                {
                    Logger.logVerbose( "No LDAP server configured for the use case " + useCaseName + ". Will check the given user's password with the local database." );
                }
                else if( numServers > 1 )
                {
                    // An ambiguous setup, such as two servers configured, fails the check; the
                    // client must then name one with "ldapserverid".
                    Logger.logError( numServers + " LDAP servers configured for the use case " + useCaseName + ". A specific LDAP server ID needs to be specified in the request to check the given user's password then." );
                    return false;
                }
                else
                // exactly one server given. good!
                {
                    ldapConnector = list.get( 0 );
                }
            }
        }

        // without an LDAP server the password is checked against the local database
        if( ldapConnector == null )
        {
            try
            {
                // Local path: the user must exist as a SecSign ID before its password can be
                // verified.
                secsignIDPattern = findSecSignId( ssid_uid, false, context, connection );

                if( secsignIDPattern != null )
                {
                    if( accountService != null )
                    {
                        // Passes the client address and user agent along with fixed flags. The
                        // boolean result becomes the answer.
                        pwdCorrect = accountService.verifyPassword( secsignIDPattern, passw, getClientAddress(), getRequest().getUserAgent(), false, false, false, true, null, connection );
                    }
                    else
                    {
                        // The SecSign ID is still set here, so the attempt is logged below as
                        // failed.
                        Logger.logError( "Cannot verify password of user '" + ssid_uid + "' as MobileAuthenticationService instance is null." );
                    }
                }
                else
                {
                    // An unknown user returns false without updating last login or writing a use
                    // entry.
                    Logger.logError( "No SecSignID with username '" + ssid_uid + "' to verify password for request " + getBasePath() );
                    return false;
                }
            }
            catch( Exception e )
            {
                // An exception leaves pwdCorrect false. If it came from verifyPassword,
                // secsignIDPattern is already set and the failed attempt is still logged.
                Logger.logException( e, "Cannot verify password of user '" + ssid_uid + "'" );
            }
        }
        else // read credentials from an LDAP connector instance
        {

            String ldapUser = ssid_uid;
            try
            {
                // A rejected password shows up as an exception, caught below. The returned string
                // is handed on to the group check.
                String pwd = ldapConnector.authenticateUser( ldapUser, passw );
                Logger.logVerbose( "LDAP password of user '" + ldapUser + "' is correct." );
                pwdCorrect = true;

                // check whether there is a group configured in the ldap
                String[] ldapgroups = ldapConnector.getLdapGroupAttributes();
                // Group membership is checked only when the connector lists group attributes;
                // otherwise a successful bind is enough.
                if( ldapgroups != null && ldapgroups.length > 0 )
                {
                    boolean isInGroup = false;
                    try
                    {
                        // A StatusException leaves isInGroup false, so the login is denied.
                        isInGroup = ldapConnector.isUserInGroup( ldapUser, pwd, ldapgroups );
                    }
                    catch( StatusException e )
                    {
                        Logger.logException( e );
                    }

                    if( !isInGroup )
                    {
                        pwdCorrect = false;
                        Logger.logWarning( "The ldap login was successful for PasswordAuthenticator, but user is not a member if LDAP user groups " + Arrays.toString( ldapgroups )
                                + ". Therefor cannot login user '" + ldapUser + "'" );
                    }
                }
            }
            catch( Exception e )
            {
                // Any exception from the bind or group lookup counts as a wrong password.
                Logger.logException( e, "LDAP password of user '" + ldapUser + "' is not correct" );
                pwdCorrect = false;
            }

            // anyway, look up the SecSign ID of the LDAP user
            try
            {
                // The SecSign ID is looked up whatever the LDAP result, so failed LDAP logins are
                // also recorded. A failed lookup leaves it null and skips that recording.
                secsignIDPattern = findSecSignId( ldapUser, false, context, connection );

            }
            catch( Exception e )
            {
                Logger.logException( e );
            }

        }

        // store the last login date and log the login attempt
        if( null != secsignIDPattern && doUpdateLastLoginInclDatabaseAndLog )
        {
            if( accountService != null )
            {
                try
                {
                    // Runs for wrong passwords too: the only conditions are a found SecSign ID and
                    // the update flag.
                    accountService.updateLastLogin( secsignIDPattern.getUserIdId(), EventDate, connection );
                }
                catch( CodedAuthException e )
                {
                    // A failed update is logged only, and the password result is unchanged.
                    Logger.logError( "Cannot update user last login field in database: " + e.getMessage() );
                }
            }
            else
            {
                Logger.logError( "Cannot update last login info of user '" + ssid_uid + "' as MobileAuthenticationService instance is null." );
            }

            try
            {
                // The use type is 28 for a correct password and 29 otherwise. A failure here is
                // logged and does not change the returned result.
                logAuthenticationAttempt( secsignIDPattern, EventDate, pwdCorrect ? 28 : 29, context, connection );
            }
            catch( Exception e )
            {
                Logger.logException( e, "Could not update the secsign id use table" );
            }
        }
        
        return pwdCorrect;

    }

    @Override
    protected void executePut( AppContext context, Connection connection ) throws ErrorCodeException
    {
        // PUT is refused like GET.
        throw methodNotAllowedError();
    }

    /**
     * Writes one SecSignIDUse row for the attempt, filled from the current request. Failures are
     * turned into a 500 ErrorCodeException.
     */
    private final void logAuthenticationAttempt( final SecSignID secsignIDPattern, final Date eventDate, final int authFlag, final AppContext context, final Connection connection )
            throws ErrorCodeException
    {
        SecSignIdUseBl logic = new SecSignIdUseBl( context, getAuthContext() );
        
        String url = getServerBaseUrl();
		// Cuts the server URL to its first 255 characters; a 300-character URL keeps characters 0
		// to 254.
		if (url.length() > 255)
		{
			url = url.substring(0, 255);
		}

        try
        {
            final InetAddress hostAddress = getClientAddress();
            // The same client address fills both the service IP and the browser IP fields.
            final InetAddress browserAddress = hostAddress;
            final String userAgent = getRequest().getUserAgent();
            
            SecSignIDUse use = new SecSignIDUse();
            use.setSecSignIdId( secsignIDPattern.getId() );
            use.setSecSignIdUseTypeId( Long.valueOf(authFlag) );
            use.setServiceIpAddr( hostAddress != null ? hostAddress.getHostAddress() : null );
            use.setServiceStatedAddr( url );
            use.setServiceName( "SecSign ID REST" );
            use.setServerName( "SecSign ID Server" );
            use.setBrowserIpAddr( browserAddress != null ? browserAddress.getHostAddress() : null );             // IP address of browser on the user PC
            use.setUserAgent( userAgent );
            use.setUseDate( eventDate );
            
            // Inserts through SecSignIdUseBl on the caller's connection.
            logic.insert( use, connection );
        }
        catch( BoException e )
        {
            final String logErrorMessage = "Could not log the new authentication session / login attempt in the database";
            // A BoException is logged with its error type before being rethrown as 500; other
            // exceptions are wrapped without a log line.
            Logger.logError( logErrorMessage + ": " + e.describeErrorType() );
            throw new ErrorCodeException( logErrorMessage, 500, e );
        }
        catch( Exception e )
        {
            throw new ErrorCodeException( "Could not log the new authentication session / login attempt in the database: " + e.getMessage(), 500, e );
        }
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        // Returns the inherited allowedMethods set unchanged.
        return allowedMethods;
    }

}
