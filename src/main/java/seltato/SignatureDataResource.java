/*
 * Gathers everything a signer needs for one portfolio workflow step and puts it into resultMap
 * under fixed keys. The keys hold the remote signature state, the procuration patterns, the
 * metadata types, the step annotations, the annotation settings for the workflow context and for
 * the step's action, and the signer's profile data. The signer check runs before anything is
 * loaded. Each later lookup is timed on its own and logged verbosely. POST and DELETE are
 * rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

public class SignatureDataResource
    extends BaseWorkflowProtocolResource
{
    /**
     * Restricts this resource to the step types held in signerStepTypes.
     */
    @Override
    protected Set<Integer> getAllowedStepTypes()
    {
        return signerStepTypes;
    }

    @Override
    protected void     doGet( final AppContext ctx, final Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        long timing;

        // Exactly four URL segments are accepted. The named parameters Portfolio and WorkflowStep
        // are read from them, and a null value for either ends the request.
        if( getUrlParamCount() != 4 )
            throw unsupportedUrlError();
        final Long portfolioID = getNamedUrlParamAsLong( "Portfolio" );
        final Long stepID = getNamedUrlParamAsLong( "WorkflowStep" );
        if( portfolioID == null || stepID == null )
            throw invalidUrlParamsError();

        // The step is looked up once and reused for both the signer check and the action option
        // lookup, so all later data concerns the same step.
        final WorkflPfStep step =
                SecPkiSessionRegistry.getInstance().getPfStepService().findStep( portfolioID, stepID );

        // A user who is not a signer of this portfolio at this step gets a 403 before any of the
        // timed lookups run.
        if( !SecPkiSessionRegistry.getInstance().getPfStepService().isSigner( loadPortfolio( portfolioID, ctx, con ),
                         getCurrentUser(), step ) ) {
            throw new ErrorCodeException( "The user is not signer in the portfolio" +
                      " '" + portfolioID + "' at workflow portfolio step '" +
                      stepID + "'.", 403 );
        }
        
        // timing is reset before each lookup, so each verbose log line reports the milliseconds
        // spent on that lookup alone.
        timing = System.currentTimeMillis();
        
        // The step holds an action option ID, which the repository resolves to an action type ID.
        // That ID keys both the remote signature state and the per-action annotation setting
        // further down.
        final Long actionID =
            BusinessLogicRegistry.getInstance( WflActionOptionRepository.class ).getActionTypeId( step.getActionOptionId(), con );
        
        final Map<String, Object> remoteSignatureData =
            SecPkiSessionRegistry.getInstance().getRemoteSignatureStateService().getRemoteSignatureState( actionID );
        resultMap.put( "remotesigidentity", remoteSignatureData );

        Logger.logVerbose( "Getting remote signature identity took: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );
        
        timing = System.currentTimeMillis();
        
        // Procuration patterns, like the signer profile data at the end, are looked up for the
        // session user, not for the portfolio or step.
        final Map<String, Object> procuration =
                SecPkiSessionRegistry.getInstance().getSigningDataSource().getProcurePatterns( getSessionUserId() );
        resultMap.put( "procurationabbrv", procuration );
        
        Logger.logVerbose( "Getting procuration abbreviations took: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );
        
        timing = System.currentTimeMillis();
        
        // The optional location request parameter selects which stored values are loaded as
        // metadata types.
        final String location = getRequestParam( new String[] { "location" } );
        final Map<String, Object> metaData =
                SecPkiSessionRegistry.getInstance().getStepDataStore().loadValues( location );
        resultMap.put( "metadatatypes", metaData );
        
        Logger.logVerbose( "Getting metadata types took: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );
        
        timing = System.currentTimeMillis();
        
        final Map<String, Object> annotations =
                SecPkiSessionRegistry.getInstance().getWorkflowPortfolioService().getStepDetails( portfolioID, stepID );
        resultMap.put( "annotations", annotations );
        
        Logger.logVerbose( "Getting signature annotations for portfolio and portfolio step: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );
        
        timing = System.currentTimeMillis();
        
        final WorkflowContext wflContext = loadWorkflowContext( ctx, con );
        // Boolean.parseBoolean gives false for a missing value and for anything other than a
        // case-insensitive "true", so icons are drawn only on an explicit true.
        boolean drawIcons = Boolean.parseBoolean( getRequestParam( new String[] { "includeicons" } ) );
        boolean preview = false;
        // The settings for the whole loaded workflow context go under sigannotsettings. The call
        // below builds the single setting for the step's action type under sigannotsetting. Both
        // calls receive the same icon flag, the same preview value and the same config scope.
        final Map<String, Object> sigAnnotSettings =
               SecPkiSessionRegistry.getInstance().getAnnotationSettingsBuilder().getAnnotationSettingsForContext( wflContext, drawIcons, preview, getConfigScope() );

        resultMap.put( "sigannotsettings", sigAnnotSettings );
        
        Logger.logVerbose( "Getting all signature annotation settings: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );

        timing = System.currentTimeMillis();

        final Map<String, Object> sigAnnotSetting =
               SecPkiSessionRegistry.getInstance().getAnnotationSettingsBuilder().getAnnotationSettings( actionID, drawIcons, preview, getConfigScope() );

        resultMap.put( "sigannotsetting", sigAnnotSetting );

        Logger.logVerbose( "Getting signature annotation setting for user and workflow action: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );

        timing = System.currentTimeMillis();
        
        final Map<String, Object> signerProfileDat =
                SecPkiSessionRegistry.getInstance().getSigningDataSource().getSigningDetails( getSessionUserId() );
        resultMap.put( "signerprofiledata", signerProfileDat );
        
        Logger.logVerbose( "Getting signer profile data took: " + 
                           ( System.currentTimeMillis() - timing ) + "ms." );
    }
    
    /**
     * Only GET is served; POST and DELETE both throw the unsupported-method error.
     */
    @Override
    protected void     doPost( AppContext ctx, Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        throw unsupportedMethodError();
    }

    @Override
    protected void     doDelete( AppContext ctx, Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        throw unsupportedMethodError();
    }
}
