package seltato;

import welroren.workflow.bo.WorkflProtConf;

/**
 * The Object Wrapper for the WorkflProtConf-Business Objects and their
 * repository transactions. Can be used to add and retrieve data from the
 * database using standard CRUD (create, read, update, delete) operations.
 * 
 */
@ServiceBinding(value = WorkflowProtocolConfigService2.class)
public class ProtocolConfigDao extends BusinessLogic<WorkflProtConf>
{
    /**
     * Creates a workflow protocol configuration object containing the default
     * values for all of the contained items plus the given organization ID
     * 
     * @param aOrgId The ID of the organization belonging to the protocol config
     * @return A workflow protocol config object containing default values
     */
    public static WorkflProtConf createDefaultConfig(Long aOrgId)
    {
        // Only builds the object; nothing is stored. Because it is static, the language comes from
        // the global AppContext instance's current user, so a current user must be set when this
        // is called. aOrgId is not checked and may be null.
        WorkflProtConf lWorkflProtocolConfig = new WorkflProtConf();
        
        lWorkflProtocolConfig.setOrgId(aOrgId);
        lWorkflProtocolConfig.setAddIpAddress(Boolean.TRUE);
        lWorkflProtocolConfig.setAddBrowserUsrAgnt(Boolean.TRUE);
        lWorkflProtocolConfig.setAddTelefonNumber(Boolean.TRUE);
        lWorkflProtocolConfig.setAddEmailAddress(Boolean.TRUE);
        lWorkflProtocolConfig.setAddFullName(Boolean.TRUE);
        lWorkflProtocolConfig.setAddLtaInfo(Boolean.TRUE);
        lWorkflProtocolConfig.setAddLoginInfo(Boolean.TRUE);
        lWorkflProtocolConfig.setAddAuthInfo(Boolean.TRUE);
        lWorkflProtocolConfig.setAddSigApprvInfo(Boolean.TRUE);
        lWorkflProtocolConfig.setAddWflActionInfo(Boolean.TRUE);
        lWorkflProtocolConfig.setAddPrtfMetaData(Boolean.TRUE);
        // All flags from here on default to off. The flags above default to on.
        lWorkflProtocolConfig.setAddEmailHistory(Boolean.FALSE);
        lWorkflProtocolConfig.setAddDownloadHistory(Boolean.FALSE);
        lWorkflProtocolConfig.setAddAcademicTitle(Boolean.FALSE);
        lWorkflProtocolConfig.setAddDateOfBirth(Boolean.FALSE);
        lWorkflProtocolConfig.setAddPlaceOfBirth(Boolean.FALSE);
        
        // Set currently selected (internal) language as default language
        int lLocalisedLanguage = LanguageDao.codeToId(AppContext.getInstance().getCurrentUser().getLanguage());
        
        // If there is no valid (internal) language ID, use English
        if (lLocalisedLanguage <= 0) 
        {
            // This fallback value is not checked again, so an unknown "en" code would still be
            // stored as the language ID.
            lLocalisedLanguage = LanguageDao.codeToId("en");
        }
        
        lWorkflProtocolConfig.setLanguageId(lLocalisedLanguage);
    
        return lWorkflProtocolConfig;
    }

    @ServiceBinding(value = WorkflowProtocolConfigService2.class)
    public ProtocolConfigDao(AppContext aAppContext, SecAppServerThread aSession)
    {
        super(aAppContext, aSession);
    }
    
    
    @Override
    protected WorkflProtConf newBo()
    {
        return new WorkflProtConf();
    }
}
