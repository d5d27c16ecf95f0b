/*
 * Returns a signer's identity profile as a map, choosing which signer to read and which access
 * check to apply from the shape of the URL. With no URL segments, an external portal session gets
 * a profile built from its own step signer record, and any other session gets its own profile. One
 * segment names the signer directly. More segments name a signer plus a Portfolio and an optional
 * WorkflowStep, and access is then checked through that step. Every path replaces resultMap with a
 * freshly built map, and only GET is served.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflStepSigner;

public class SignerProfileResource
    extends BaseWorkflowProtocolResource
{
    @Override
    protected Set<Integer> getAllowedStepTypes()
    {
        return signerStepTypes;
    }
    
    @Override
    protected void     doGet( final AppContext ctx, final Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        if( getUrlParamCount() == 0) {
            // For an external portal session the profile comes from the step signer record; every
            // other session reads the profile of its own session.getSecSignId().
            if( session instanceof PortalExternalSession2 )
                resultMap = getExternalSignerProfile( ctx, con );
            else
                resultMap = getSignerProfile( session.getSecSignId(), ctx, con );
            return;
        }
        if( getUrlParamCount() == 1 ) {
            // With one segment the signer is named in the URL, and getSignerProfile still applies
            // either the step check or the own-profile rule to it.
            resultMap = getSignerProfile( getUrlParam( 0 ), ctx, con );
            return;
        }
        final String signerSecSignID = getUrlParam( 0 );
        // WorkflowStep may be null and is passed on as it is; only a missing Portfolio is rejected
        // here.
        final Long wflStepID = getNamedUrlParamAsLong( "WorkflowStep" );
        final Long portfolioID = getNamedUrlParamAsLong( "Portfolio" );
        if( portfolioID == null )
            throw invalidUrlParamsError();
        resultMap = getSignerProfileForStep( signerSecSignID, 
                    portfolioID, wflStepID, ctx, con );
    }

    private final Map<String,Object> getSignerProfileForStep( final String secSignID, final Long portfolioID,
                                                              final Long wflStepID, final AppContext ctx, final Connection con )
        throws ErrorCodeException, SQLException, StatusException
    {
        final String getSignerProfile = "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile";

        // Access is decided by the given step in the loaded portfolio. Only after that check
        // passes is the profile of the requested signer loaded, not the caller's profile.
        checkStepAccess( loadPortfolio( portfolioID, ctx, con ), wflStepID, getSignerProfile, 
                   false, true, ctx, con );
        return getProfileMap( secSignID, ctx, con );
    }

    private final Map<String, Object> getExternalSignerProfile( final AppContext ctx, final Connection con )
        throws ErrorCodeException, StatusException, SQLException
    {
        // Repeats the session type check, so the cast below cannot throw a ClassCastException even
        // when this method is reached from another path.
        if( !( session instanceof PortalExternalSession2 ) )
            throw new ErrorCodeException( "Cannot get profile data of an external signer." +
                                          " The session is of type " + session.getSessionType() );

        PortalExternalSession2 portSess = ( PortalExternalSession2 )session;

        // The portfolio and step are taken from the external session, not from request parameters.
        WorkflStepSigner extSigner =
                findStepSigner( loadPortfolio( portSess.getPortfolioId(), ctx, con ),
                                getPortfolioStep( portSess.getWorkflowStepId(), ctx, con ),
                                true, ctx, con );

        // The profile is assembled in memory from the title, names, mobile number and e-mail on
        // the step signer record. It is then converted with the same IdProfileDao.toMap used for
        // loaded profiles.
        IdProfile prof = new IdProfile();

        prof.setTitle( extSigner.getSignerTitle() );
        prof.setFirstName( extSigner.getSignerFirstName() );
        prof.setLastName( extSigner.getSignerLastName() );
        prof.setMobilPhoneNr( extSigner.getMobilePhoneNr() );
        prof.setEmailAddress( extSigner.getEmailAddress() );

        return IdProfileDao.toMap( prof );
    }


    private final Map<String,Object> getSignerProfile( final String secSignID, final AppContext ctx, final Connection con )
        throws ErrorCodeException, StatusException, SQLException
    {
        final String getSignerProfile = "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile";

        
        // With "portfolioid", access is granted through the step. Without it, reading someone
        // else's profile needs the profile right.
        if( hasRequestParam( "portfolioid" ) ) {
            // In this branch both IDs come from request parameters. workflowstepid may be absent,
            // in which case it is passed to checkStepAccess as returned.
            final Long workflPortFolID =
                getRequestParamAsLong( new String[]{ "portfolioid" } );
            final Long workflPortStepID =
                getRequestParamAsLong( new String[]{ "workflowstepid" } );
            
            checkStepAccess( loadPortfolio( workflPortFolID, ctx, con ), workflPortStepID, getSignerProfile,
                       false, true, ctx, con );
        }
        else if( !session.isOwnSecSignId( secSignID ) )
            requireAccessUnlessListed( getSignerProfile, null, ctx, con );
      
        return getProfileMap( secSignID, ctx, con );
    }

    /**
     * Returns an empty map rather than null when no signer ID is given or loadIdProfile finds no
     * profile. Otherwise it returns the map built by IdProfileDao.toMap.
     */
    private final Map<String,Object> getProfileMap( final String secSignID, final AppContext ctx, final Connection con )
        throws ErrorCodeException, StatusException
    {
        Map<String, Object> result = new HashMap<>();
        if( secSignID == null )
            return result;

        final IdProfile prof = loadIdProfile( secSignID, false, ctx, con );
        if( prof == null )
            return result;
        return IdProfileDao.toMap( prof );
    }
    
    
    /**
     * Only GET is served; POST and DELETE both throw the unsupported-method error.
     */
    @Override
    protected void     doPost( AppContext ctx, Connection con )
        throws ErrorCodeException
    {
        throw unsupportedMethodError();
    }


    @Override
    protected void     doDelete( AppContext ctx, Connection con )
        throws ErrorCodeException
    {
        throw unsupportedMethodError();
    }
}
