/*
 * Runs a two-step mobile onboarding for a user known by an external GUID. POST Start checks that
 * neither the sanitized email nor the GUID is taken, ends older QR onboarding sessions for that
 * email, and opens a new one that holds the callback URL and GUID; it returns an app code and a QR
 * image. GET Status then reports pending while only that session exists, and success once an ID
 * record is linked to the GUID, optionally confirming a given device. Both calls need redirect
 * mode, exactly one path parameter and their own permission.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

public class OnboardingHandler
extends RestRequestHandler
implements Marker4
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // service methods
    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void executeGet( AppContext appContext,
                               Connection connection )
    throws ErrorCodeException
    {
        // Redirect mode being off and a wrong path-parameter count give the same 400 as an unknown
        // command, so callers cannot tell them apart.
        if( !isRedirectEnabled() || getParamCount() != 1 ) {
            throw new ErrorCodeException( "Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST );
        }

        String command = getParam( 0 );
        if( !command.equalsIgnoreCase( "Status" )) {
            throw new ErrorCodeException( "Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST );
        }

        // The permission is checked only after the command is known, and the status and start
        // actions each have their own permission name.
        if( !AccessChecker.checkPermission( "welroren.secsignid.rest.hpp.v1.Onboarding.status", (ProviderSupplier)appContext, connection)) {
            throw new ErrorCodeException( "User '" + AccessChecker.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/"
                    + getSimpleClassName(), HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        String extGuid = getStringValue( "userId" );
        // deviceId is optional; when it is missing, success is reported without matching any
        // device.
        String deviceId = getStringValue( "deviceId" );

        if( extGuid == null || extGuid.isEmpty() ) {
            throw new ErrorCodeException( "Parameter userId not set", HttpURLConnection.HTTP_BAD_REQUEST );
        }

        Logger.logVerbose( "Getting SecSign ID for extGUID " + extGuid );
        SecSignID secSignID = null;
        SecSignIdBL secSignIdBL = new SecSignIdBL( appContext, getAuthContext() );
        try {
            // The lookup is limited to the effective organization. Exactly one match is accepted,
            // none means onboarding may still be pending, and two or more give a 500.
            SecSignID[] secSignIDs = secSignIdBL.findByExtGuid( extGuid, getEffectiveOrgId(), connection );
            if( secSignIDs != null && secSignIDs.length > 0 ) {
                if( secSignIDs.length > 1 ) {
                    Logger.logError( "Found multiple existing SecSign IDs '" + Arrays.toString( secSignIDs ) 
                        + "' for GUID '" + extGuid + "'." );
                    throw new ErrorCodeException( "Found multiple existing SecSign IDs '" + Arrays.toString( secSignIDs )
                        + "' for GUID '" + extGuid + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR );
                }
                Logger.logVerbose( "Found existing SecSign ID '" + secSignIDs[0].getUserName() + "' for extGUID '" + extGuid + "'." );
                secSignID = secSignIDs[0];
            }
            else {
                Logger.logVerbose( "Didn't found existing SecSign ID for extGUID '" + extGuid + "'." );
            }
        }
        catch( ErrorCodeException e ) {
            // Rethrown as it is, so the 500 for duplicates keeps its own message instead of being
            // wrapped by the generic handler below.
            throw e;
        }
        catch( Exception e ) {
            Logger.logError( "Could not look up the existing SecSign ID for extGUID '" + extGuid + "'." );
            throw new ErrorCodeException( "Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR, e );
        }

        Logger.logVerbose( "Checking onboarding status for extGUID " + extGuid + " and deviceId " + deviceId );
        if( secSignID == null ) {
            Logger.logVerbose( "SecSign ID not created yet. Will check if there is any pending onboarding session" );
            // Session type 12 and the QR onboarding class match what executePost creates, and the
            // GUID is compared with the QR payload, which executePost sets to the userId; the
            // first match answers pending and echoes deviceId or an empty string.
            List<AbstractServerSession> sessions = appContext.getSessionRepository().findSessions( 12, getEffectiveOrgId() );
            // A null or empty session list and a list with no matching session both end in 404.
            if( CollectionUtils.isNullOrEmpty( (Collection)sessions )) {
                throw new ErrorCodeException( "No SecSign ID and no onboarding session found.", HttpURLConnection.HTTP_NOT_FOUND );
            }

            for( AbstractServerSession session : sessions ) {
                if( session instanceof QrOnboardingSession && extGuid.equals(((QrOnboardingSession)session).getQrPayload() )) {
                    Logger.logVerbose( "Found a temp password app onboarding session for SecSign ID username " + session.getUserName() + " and extGUID " + extGuid );
                    resultMap.put( "status", "pending" );
                    resultMap.put( "userId", extGuid );
                    resultMap.put( "deviceId", deviceId != null ? deviceId : "" );
                    return;
                }
            }
            throw new ErrorCodeException( "No SecSign ID and no onboarding session found.", HttpURLConnection.HTTP_NOT_FOUND );
        }
        
        Logger.logVerbose( "Found a SecSign ID. Will check if deviceId matches." );
        try {
            // A null device array is a 500 even when no deviceId was asked for, because this check
            // runs first.
            MobileDevice[] mobileDevices = getIdServerClient().findMobileDevices( secSignID, (Long) null, connection);
            if( mobileDevices == null ) {
                Logger.logError( "No MobileDevices for SecSign ID " + secSignID.getUserName());
                throw new ErrorCodeException( "No MobileDevices for SecSign ID " + secSignID.getUserName(), HttpURLConnection.HTTP_INTERNAL_ERROR );
            }
            if( deviceId == null || deviceId.isEmpty() ){
                Logger.logVerbose( "Found a SecSign ID " + secSignID.getUserName() + " but no deviceId is given" );
                resultMap.put( "status", "success" );
                resultMap.put( "userId", extGuid );
                resultMap.put( "deviceId", "" );
                return;
            }
            
            for( MobileDevice device : mobileDevices ) {
                // Each device key is decoded, re-encoded as Base64 and hashed into a device id,
                // which must equal the given deviceId exactly, including case; the first equal
                // device answers success.
                String ownDeviceId = Base64Codec.hashToDeviceId( Base64Codec.encodeBase64( Base64Codec.decode( device.getDeviceKey() )));
                if( deviceId.equals( ownDeviceId )) {
                    Logger.logVerbose( "Found a SecSign ID " + secSignID.getUserName() + " with deviceId " + deviceId );
                    resultMap.put( "status", "success" );
                    resultMap.put( "userId", extGuid);
                    resultMap.put( "deviceId", deviceId );
                    return;
                }
                Logger.logVerbose( "Mobile Device with index " + device.getIndex() + " has deviceId " + ownDeviceId );
            }
            // Devices exist but none has the given id, so this is a 404 rather than a server
            // error.
            Logger.logError( "No MobileDevices with deviceId " + deviceId + " found for SecSign ID " + secSignID.getUserName() );
            throw new ErrorCodeException( "No MobileDevices with deviceId " + deviceId + " found for SecSign ID " + secSignID.getUserName(), HttpURLConnection.HTTP_NOT_FOUND );
        }
        catch( ErrorCodeException e ) {
            // Keeps the 500 and 404 raised above from being rewrapped as the generic device lookup
            // failure.
            throw e;
        }
        catch( Exception e ) {
            Logger.logError( "Can't get MobileDevices for SecSign ID " + secSignID.getUserName() );
            throw new ErrorCodeException( "Can't get mobile devices", HttpURLConnection.HTTP_INTERNAL_ERROR, e );
        }
    }

    @Override
    protected void executePost( AppContext appContext,
                                Connection connection )
    throws ErrorCodeException
    {
        if( !isRedirectEnabled() || getParamCount() != 1 ) {
            throw new ErrorCodeException( "Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST );
        }
        
        String action = getParam( 0 );
        if( !action.equalsIgnoreCase( "Start" )) {
            throw new ErrorCodeException( "Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST );
        }

        if( !AccessChecker.checkPermission( "welroren.secsignid.rest.hpp.v1.Onboarding.start", (ProviderSupplier) appContext, connection )) {
            throw new ErrorCodeException( "User '" + AccessChecker.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/"
                    + getSimpleClassName(), HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        // The email value becomes the user name of the new session, while userId is the external
        // GUID that GET Status later searches for.
        String secSignId = getStringValue( "email" );
        String extGuid = getStringValue( "userId" );
        String callbackUrl = getStringValue( "callbackUrl" );

        // All three values are required; the error message echoes every one of them, null or not,
        // to show which is missing.
        if( secSignId == null || secSignId.isEmpty() || extGuid == null || extGuid.isEmpty() || callbackUrl == null || callbackUrl.isEmpty() ) {
            throw new ErrorCodeException( "Parameter email, userId or callbackUrl not set. email=" + secSignId + " userId=" + extGuid + " callbackUrl=" + callbackUrl, HttpURLConnection.HTTP_BAD_REQUEST );
        }

        // check if SecSignID is already registered
        secSignId = sanitizeSecSignId( secSignId );
        // The email is sanitized before the lookups, so an email with forbidden characters is
        // checked and used for the session in its cleaned form; only this existence check
        // lowercases it.
        SecSignID secSignID = findSecSignId( secSignId.toLowerCase(), false, appContext, connection );
        if( secSignID != null ) 
        {
            throw new ErrorCodeException( "Email " + secSignId + " is already registered", HttpURLConnection.HTTP_CONFLICT );
        }

        // check if guid is already registered to another secSignID
        SecSignIdBL secSignIdBL = new SecSignIdBL( appContext, getAuthContext() );
        try {
            // Any existing record for the GUID in the effective organization is a 409, which
            // refuses to bind the GUID a second time.
            SecSignID[] secSignIDs = secSignIdBL.findByExtGuid( extGuid, getEffectiveOrgId(), connection );
            if( secSignIDs != null && secSignIDs.length > 0 ) {
                Logger.logError( "Found existing SecSign ID '" + secSignIDs[0].getUserName() + "' for extGUID '" + extGuid + "'." );
                throw new ErrorCodeException( "UserId " + extGuid + " is already registered for the SecSign ID " + secSignIDs[0].getUserName(), HttpURLConnection.HTTP_CONFLICT );
            }
        }
        catch( ErrorCodeException e ) {
            // The rethrow keeps the 409 from being turned into the generic 500 below.
            throw e;
        }
        catch( Exception e ) {
            Logger.logError( "Could not look up the existing SecSign ID for extGUID '" + extGuid + "'." );
            throw new ErrorCodeException( "Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR, e );
        }

        // end all already existing qrcode sessions
        List<QrOnboardingSession> qrSessions = appContext.getSessionRepository().findSessions( secSignId, 12, getEffectiveOrgId(), QrOnboardingSession.class );
        // Older QR sessions of the same type for this user name are ended first, so the new
        // session replaces them for GET Status; a null result just skips this step.
        if( qrSessions != null ) {
            for( QrOnboardingSession session : qrSessions ) {
                Logger.logWarning( "Found a temp password app onboarding session for username " + secSignId + " extGUID " + session.getQrPayload() + " and callbackUrl " + session.getServerHost() + " created at "+ new Date(session.getCreationTime()) + " with sessionId " + session.getSessionId() + " and status " + session.getStatusName() + ". Will end it to create a new session.");
                session.end();
            }
        }
        
        // create a new qrcode session
        Logger.logVerbose( "Creating a new session with an temporary app password for userName " + secSignId + " extGUID " + extGuid + " and callbackUrl " + callbackUrl);
        try {
            // The cast requires createSession to return a QR onboarding session for type 12. The
            // callback URL is kept in the server host field and the GUID in the QR payload, which
            // GET Status matches against.
            QrOnboardingSession qrSession = (QrOnboardingSession) createSession( null, secSignId, 12, false);
            qrSession.setServerHost( callbackUrl );
            qrSession.setQrPayload( extGuid );
            // The response gives the session password as safeAppCode and the QR image as a PNG
            // data URI that can be used directly as an image source.
            resultMap.put( "safeAppCode", qrSession.getPassword() );
            resultMap.put( "qrCode", "data:image/png;base64," + qrSession.createQrCodeBase64() );
            resultMap.put( "userId", extGuid );
        }
        catch (ErrorCodeException e) {
            throw new ErrorCodeException( "Can't create server session", HttpURLConnection.HTTP_INTERNAL_ERROR, e );
        }
    }

    @Override
    protected void executePut( AppContext appContext,
                               Connection connection )
    throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }
    
    /** 
     * replace the German sharp s and remove not allowed chars from the SecSignID
     * @param secSignId ID to be checked
     * @return sanitized ID
     */
    public static String sanitizeSecSignId( String secSignId )
    {
        if( secSignId == null ) {
            return null;
        }
        // Only ASCII letters, digits, hyphen, underscore, dot and at sign are kept; spaces,
        // accented letters and every other character are dropped, e.g. 'Ä b.ß@x' gives 'b.ss@x'.
        final String allowed = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.@";
        boolean changed = false;
        StringBuilder sb = new StringBuilder( secSignId.length());
        for(int i=0; i<secSignId.length(); i++ ) {
            // The sharp s test runs before the allowed-set test, because that character is not in
            // the set and would otherwise be dropped.
            if( secSignId.charAt( i ) == 0xDF ) {
                sb.append( "ss" );
                changed = true;
            }
            else if (allowed.indexOf( secSignId.charAt(i)) != -1) {
                sb.append( secSignId.charAt( i ) );
            }
            else {
                changed = true;
    		}
    	}
    	// The log line is written only when something was replaced or removed.
    	if( changed ) {
    		Logger.logVerbose( "Removed not allowed chars in SecSignID '" + secSignId +"'. New ID is '" + sb + "'." );
    	}
    
        return sb.toString();
    }
}
