package seltato;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;


/**
 * Process-wide holder of two service registries: one shared by all threads (app scope) and one per
 * thread (request scope). resolve hands both to a DependencyResolver, with the app registry first
 * in the list.
 */
public class SecPkiSessionRegistry implements ResolverContract 
{
	/**
	 * volatile so that a thread reading a non-null reference outside the lock also sees the fully
	 * constructed registries. getInstance relies on this for double-checked locking.
	 */
	private static volatile SecPkiSessionRegistry instance = null;
	/**
	 * Guards creation only; once the singleton exists, reads of instance take no lock.
	 */
	private static Object instanceLock = new Object();
	
	/**
	 * The package tree scanned for {@link Service} classes.
	 */
	static final String SERVICE_PACKAGE = "seltato";

	private ServiceRegistry appScopedRegistry;
	/**
	 * Each thread gets its own ServiceRegistry. A thread that never called initRequestScope or
	 * ensureRequestScope holds null here.
	 */
	private ThreadLocal<ServiceRegistry> requestScopedRegistry;

	/**
	 * Hidden Constructor to enforce singleton life cycle handling in {@link #getInstance()}.
	 */
	private SecPkiSessionRegistry()
	{
		appScopedRegistry = new ServiceRegistry();
		requestScopedRegistry = new ThreadLocal <ServiceRegistry> ();
	}
	
	
    /**
     * Double-checked locking. The first read skips the lock once the singleton exists. The second
     * read, under the lock, stops two threads that both saw null from creating two registries. The
     * local copy keeps the fast path to a single read of the volatile field.
     */
    public static SecPkiSessionRegistry getInstance()
    {
        SecPkiSessionRegistry localInstance = instance;
        if (localInstance == null)
        {
            synchronized(instanceLock)
            {
                localInstance = instance;
                if(localInstance == null)
                {
                    instance = localInstance = new SecPkiSessionRegistry();
                }
            }
        }
        return localInstance; 
    }

	/**
	 * Always binds a fresh, empty registry to the calling thread, dropping anything registered on
	 * it before. The binding stays with the thread until this method runs again on it.
	 */
	public void initRequestScope()
	{
	    Logger.logVerbose("Initializing request scoped dependency registry for thread " +
	            Thread.currentThread().getId());
	    requestScopedRegistry.set(new ServiceRegistry());
	}
	
	/**
	 * Idempotent form of initRequestScope: request-scoped registrations already made on this
	 * thread are kept.
	 */
	public void ensureRequestScope()
	{
		if (requestScopedRegistry.get() == null)
		{
			initRequestScope();
		}
	}
	
	
	/**
	 * Creates the thread's registry on first use, so registering does not need a prior
	 * initRequestScope. Objects registered here are visible only to resolve calls on the same
	 * thread.
	 */
	public <T> void registerRequestScoped(Class <T> klass, T obj)
	{
        ensureRequestScope();
        Logger.logVerbose("Registering request scoped dependency for class " + klass +
                          " instance " + obj + " for thread " + Thread.currentThread().getId());
            requestScopedRegistry.get().register(klass, obj);		
	}

	/**
	 * The object goes into the registry shared by all threads, so later resolve calls on any
	 * thread can see it. This also creates the calling thread's request registry if it has none.
	 */
	public <T> void registerAppScoped(Class <T> klass, T obj)
	{
		ensureRequestScope();
	    Logger.logVerbose("Registering app scoped dependency for class " + klass +
	            " instance " + obj + " for thread " + Thread.currentThread().getId());
	    appScopedRegistry.register(klass, obj);		
	}

	
	/**
	 * Resolves a dependency from the app scoped registry and the request scoped registry of the current thread.
	 * @param klass Class of the dependency to resolve
	 * @return The resolved dependency.
	 */
	public <T> T resolve(@NotNull Class <T> klass) throws ErrorCodeException
	{
	    // A new resolver is built on every call over the current contents of both registries.
	    // resolve does not create the request scope, so on a thread without one the second list
	    // entry is null.
	    DependencyResolver resolver = new DependencyResolver(SERVICE_PACKAGE, 
	            Arrays.asList(new ServiceRegistry[] { appScopedRegistry, requestScopedRegistry.get() }));

	    T instance;
	    try {
            instance = resolver.resolve(klass);
            
            if (instance == null)
			{
			    throw new RuntimeException("Could not resolve request scoped dependency instance for class " +
			        klass.getSimpleName() + " for thread " + Thread.currentThread().getId());
			}

            
	    } catch (ResolutionException e) {
	        // Configuration errors reach callers as an unchecked RuntimeException carrying the
	        // ResolutionException as its cause, not as ErrorCodeException.
	        throw new RuntimeException("Error in service configuration found while trying to resolve service " +
	                                   klass.getSimpleName() + " for thread " + Thread.currentThread().getId(), e);
	    }
	    
		return instance;
	}
	
	/**
	 * The request scoped registry of the calling thread.
	 *
	 * @throws ErrorCodeException if the thread has no request scope
	 */
	@NotNull
	public ServiceRegistry getRequestScope() throws ErrorCodeException
	{
	    ServiceRegistry registry = requestScopedRegistry.get();
	    if (registry == null)
	    {
	        throw new ErrorCodeException("No request scope was initialized for thread " + Thread.currentThread().getId());
	    }
	    return registry;
	}

	/**
	 * Same as {@link #resolve(Class)}.
	 */
	public <T> T getInstance(@NotNull Class <T> klass) throws ErrorCodeException
	{
	    return resolve(klass);
	}

	/**
	 * Same as {@link #resolve(Class)}, for data access services.
	 */
	public <T> T getDao(@NotNull Class <T> klass) throws ErrorCodeException
	{
	    return resolve(klass);
	}

	/** Runs the background tasks of requests, on daemon threads so that they do not hold up a shutdown. */
	private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "RequestTask");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The executor that runs tasks of requests in the background.
	 */
	public ExecutorService getTaskExecutor() throws ErrorCodeException
	{
		return TASK_EXECUTOR;
	}

	/**
	 * Handy shortcut:
	 * @throws ErrorCodeException 
	 */
    public PostProcessingQueue getPostProcessingQueue() throws ErrorCodeException 
    {
        // This and the shortcuts below delegate to resolve with the class named in their return
        // type. They share its lookup over both registries and its error behavior.
        return resolve(PostProcessingQueue.class);
    }
	
	/**
	 * Handy shortcuts:
	 */
	@NotNull
	public SignUpConfigService getSignUpConfigService() throws ErrorCodeException
	{
		return resolve(SignUpConfigService.class);
	}
	
	@NotNull
	public IdProfileConfService getIdProfileConfService() throws ErrorCodeException
	{
		return resolve(IdProfileConfService.class);
	}

	/** Same as {@link #getIdProfileConfService()}. */
	@NotNull
	public IdProfileConfService getIdProfileService() throws ErrorCodeException
	{
		return getIdProfileConfService();
	}

	@NotNull
	public TrustedCaManager getTrustCenterService() throws ErrorCodeException
	{
		return resolve(TrustedCaManager.class);
	}

	/**
	 * The trusted CAs that smartcard and other certificates are validated against.
	 */
	@NotNull
	public TrustedCaManager getSmartCardCertValidator() throws ErrorCodeException
	{
		return getTrustCenterService();
	}

	@NotNull
	public UserConfigService2 getUserConfigService() throws ErrorCodeException
	{
		return resolve(UserConfigService2.class);
	}

	@NotNull
	public SamlIdpConfigManager getSamlIdpConfigManager() throws ErrorCodeException
	{
		return resolve(SamlIdpConfigManager.class);
	}
	
	@NotNull
	public OidcIdpConfigManager getOidcIdpConfigManager() throws ErrorCodeException
	{
		return resolve(OidcIdpConfigManager.class);
	}

	@NotNull
	public WorkflowConfigService2 getWorkflowConfigService() throws ErrorCodeException
	{
		return resolve(WorkflowConfigService2.class);
	}

	/**
	 * The workflow config service, under the name the configuration resource uses.
	 */
	@NotNull
	public WorkflowConfigService2 getConfigService() throws ErrorCodeException
	{
		return getWorkflowConfigService();
	}

	/**
	 * The settings of the organisations (see {@link WorkflowConfigService2#getById(Long)}).
	 */
	@NotNull
	public WorkflowConfigService2 getOrgService() throws ErrorCodeException
	{
		return getWorkflowConfigService();
	}

	/**
	 * The workflow config service, which caches the config of each org.
	 */
	@NotNull
	public WorkflowConfigService2 getWorkflowConfCache() throws ErrorCodeException
	{
		return getWorkflowConfigService();
	}

	@NotNull
	public WorkflowProtocolConfigService2 getWorkflowProtocolConfigService() throws ErrorCodeException
	{
		return resolve(WorkflowProtocolConfigService2.class);
	}

	@NotNull
	public WorkflowPresetService2 getWorkflowPresetService() throws ErrorCodeException
	{
		return resolve(WorkflowPresetService2.class);
	}
	
	@NotNull
	public WorkflowPresetService2 getPresetService() throws ErrorCodeException
	{
		return getWorkflowPresetService();
	}

	public SessionWorkflowPresetService getSessionWorkflowPresetService() throws ErrorCodeException
	{
		return resolve(SessionWorkflowPresetService.class);
	}
	
	@NotNull
	public RemoteSignatureConfigManager getRemoteSignatureConfigManager() throws ErrorCodeException
	{
		return resolve(RemoteSignatureConfigManager.class);
	}
	
	@NotNull
	public StripeConfigService getStripeConfigService() throws ErrorCodeException
	{
	    return resolve(StripeConfigService.class);
	}

	@NotNull
    public SmsProvConfigService getSmsProvConfigService() throws ErrorCodeException 
    {
	    return resolve(SmsProvConfigService.class);
    }
	
	public UserIdService getUserIdService() throws ErrorCodeException 
	{
		return resolve(UserIdService.class);
	}

	/** Same as {@link #getUserIdService()}. */
	public UserIdService getUserService() throws ErrorCodeException
	{
		return getUserIdService();
	}

	/** Same as {@link #getUserIdService()}: it keeps the external users that data is stored under. */
	public UserIdService getTenantService() throws ErrorCodeException
	{
		return getUserIdService();
	}
		
	public WorkflowPortfolioService getWorkflowPortfolioService() throws ErrorCodeException 
	{
        return resolve(WorkflowPortfolioService.class);
    }

    public PortfolioMapper getPortfolioMapper() throws ErrorCodeException
    {
        return resolve(PortfolioMapper.class);
    }

    public PortfolioApprovalService getApprovalService() throws ErrorCodeException
    {
        return resolve(PortfolioApprovalService.class);
    }

    /** Same as {@link #getWorkflowPortfolioService()}. */
    public WorkflowPortfolioService getPortfolioService() throws ErrorCodeException
    {
        return getWorkflowPortfolioService();
    }

    @NotNull
    public WorkflowDocTemplateService getWorkflowDocTemplateService() throws ErrorCodeException 
    {
        return resolve(WorkflowDocTemplateService.class);
    }

    public PortfolioSignerService getPortfolioSignerService() throws ErrorCodeException
    {
        return resolve(PortfolioSignerService.class);
    }
    
    /** The generic user groups, a business logic as {@link BusinessLogicRegistry} holds it. */
    public GenericUserGroupService getGenericUserGroupService()
    {
        return BusinessLogicRegistry.getInstance(GenericUserGroupService.class);
    }

    public ConfigExchangeProcessor getConfigExchangeProcessor() throws ErrorCodeException
    {
        return resolve(ConfigExchangeProcessor.class);
    }

    public WorkflowHashCalculator getWorkflowHashCalculator() throws ErrorCodeException
    {
        return resolve(WorkflowHashCalculator.class);
    }
    
    public DocumentDownloader getDocumentDownloader() throws ErrorCodeException
    {
        return resolve(DocumentDownloader.class);
    }
    
    public WorkflowMailService getWorkflowMailService() throws ErrorCodeException
    {
        return resolve(WorkflowMailService.class);
    }
    
    public SoftSignUnitInfo getSoftSignUnitInfo() throws ErrorCodeException
    {
        return resolve(SoftSignUnitInfo.class);
    }

    public WorkflowHistoryService getWorkflowHistoryService() throws ErrorCodeException
    {
        return resolve(WorkflowHistoryService.class);
    }

    public StepDataStore getStepDataStore() throws ErrorCodeException
    {
        return resolve(StepDataStore.class);
    }
    
    public DataAccessChecker getDataAccessChecker() throws ErrorCodeException 
    {
        return resolve(DataAccessChecker.class);
    }
    
    public DataProcessRightChecker getDataProcessRightChecker() throws ErrorCodeException
    {
        return resolve(DataProcessRightChecker.class);
    }

    public UserGroupLookup2 getUserGroupLookup() throws ErrorCodeException 
    {
        return resolve(UserGroupLookup2.class);
    }

    public SamlServiceProvDao getSamlServiceProvDao() throws ErrorCodeException
    {
        // a DAO with its own connections (its handler is a repository), no service of the registry
        return new SamlServiceProvDao(AppContext.getInstance(), null);
    }

    /** Same as {@link #getSamlServiceProvDao()}. */
    public SamlServiceProvDao getServiceProvDao() throws ErrorCodeException
    {
        return getSamlServiceProvDao();
    }

    public OidcClientDao getOidcClientDao() throws ErrorCodeException
    {
        return new OidcClientDao(AppContext.getInstance(), null);
    }

    public SecSignIdService2 getSecSignIdService() throws ErrorCodeException 
    {
        return resolve(SecSignIdService2.class);
    }

    public SecSignIdService2 getSecSignIdDao() throws ErrorCodeException
    {
        return getSecSignIdService();
    }
    
    public WorkflPortfolioStepService getWorkflPortfolioStepService() throws ErrorCodeException
    {
        return resolve(WorkflPortfolioStepService.class);
    }

    /** Same as {@link #getWorkflPortfolioStepService()}. */
    public WorkflPortfolioStepService getPfStepService() throws ErrorCodeException
    {
        return getWorkflPortfolioStepService();
    }

    /** The cached per-org workflow configuration and its settings, as {@link #getWorkflowConfigService()}. */
    public WorkflowConfigService2 getConfigCache() throws ErrorCodeException
    {
        return getWorkflowConfigService();
    }

    public UserGroupRepository getUserGroupRepository() throws ErrorCodeException 
    {
        return resolve(UserGroupRepository.class);
    }

    public UserGroupAssigner getUserGroupAssigner() throws ErrorCodeException
    {
        return resolve(UserGroupAssigner.class);
    }
    
    public UserRoleUpdater getUserRoleUpdater() throws ErrorCodeException 
    {
        return resolve(UserRoleUpdater.class);
    }

    /** The updater of the group memberships of users, as {@link #getUserRoleUpdater()}. */
    public UserRoleUpdater getGroupMembershipService() throws ErrorCodeException
    {
        return getUserRoleUpdater();
    }

    /** Same as {@link #getGroupMembershipService()}. */
    public UserRoleUpdater getGroupService() throws ErrorCodeException
    {
        return getUserRoleUpdater();
    }

    public UserGroupService getUserGroupService() throws ErrorCodeException
    {
        return resolve(UserGroupService.class);
    }

    public UserDetailsService getUserDetailsService() throws ErrorCodeException
    {
        return resolve(UserDetailsService.class);
    }

    public GroupUserIdFinder getGroupUserIdFinder() throws ErrorCodeException 
    {
        return resolve(GroupUserIdFinder.class);
    }

    public AnnotationSettingsBuilder getAnnotationSettingsBuilder() throws ErrorCodeException
    {
        return resolve(AnnotationSettingsBuilder.class);
    }

    public IdProfileLookup getIdProfileLookup() throws ErrorCodeException
    {
        return resolve(IdProfileLookup.class);
    }

    /** Same as {@link #getIdProfileLookup()}: the profiles keep the holder data of certificates. */
    public IdProfileLookup getCertificateStore() throws ErrorCodeException
    {
        return getIdProfileLookup();
    }
    
    public KiDocumentSender getKiDocumentSender() throws ErrorCodeException
    {
        return resolve(KiDocumentSender.class);
    }

    /** The sender of documents to the document processing (KI) server, as {@link #getKiDocumentSender()}. */
    public KiDocumentSender getDocumentService() throws ErrorCodeException
    {
        return getKiDocumentSender();
    }

    public EmailCssProvider getEmailCssProvider() throws ErrorCodeException
    {
        return resolve(EmailCssProvider.class);
    }

    public PermalinkService getPermalinkService() throws ErrorCodeException
    {
        return resolve(PermalinkService.class);
    }
    
    public ConfigAccessor getConfigAccessor() throws ErrorCodeException
    {
        return resolve(ConfigAccessor.class);
    }

    public SmtpConfigService getSmtpConfigService() throws ErrorCodeException
    {
        return resolve(SmtpConfigService.class);
    }

    public StripeConfigService getStripeConfigDao() throws ErrorCodeException
    {
        return resolve(StripeConfigService.class);
    }

    public CntngntUserTypeService getUserTypeService() throws ErrorCodeException
    {
        return resolve(CntngntUserTypeService.class);
    }

    public CntngntUserTypeService getCntngntUserTypeDao() throws ErrorCodeException
    {
        return resolve(CntngntUserTypeService.class);
    }

    public CntngntUserTypeService getContingentUserTypeDao() throws ErrorCodeException
    {
        return resolve(CntngntUserTypeService.class);
    }

    public CntngntTemplateService getTemplateService() throws ErrorCodeException
    {
        return resolve(CntngntTemplateService.class);
    }

    public CntngntTemplateService getCntngntTemplateDao() throws ErrorCodeException
    {
        return resolve(CntngntTemplateService.class);
    }

    public CntngntUserTypeDao getUserTypeDao()
    {
        return BusinessLogicRegistry.getInstance(CntngntUserTypeDao.class);
    }

    public CntngntTemplateDao getTemplateDao()
    {
        return BusinessLogicRegistry.getInstance(CntngntTemplateDao.class);
    }

    public InboxService getInboxService() throws ErrorCodeException
    {
        return resolve(InboxService.class);
    }

    public SmtpConfigService getMailConfigService() throws ErrorCodeException
    {
        return resolve(SmtpConfigService.class);
    }
    
    @NotNull
    public RemoteSignatureStateService getRemoteSignatureStateService() throws ErrorCodeException
    {
        return resolve(RemoteSignatureStateService.class);
    }
    
    @NotNull
    public RemoteSigProvService2 getRemoteSigProvService() throws ErrorCodeException
    {
        return resolve(RemoteSigProvService2.class);
    }
    
    @NotNull
    public SoftSignUnitService getSoftSignUnitService() throws ErrorCodeException
    {
        return resolve(SoftSignUnitService.class);
    }

    /** Same as {@link #getSoftSignUnitService()}: the sign units hold the certificates. */
    @NotNull
    public SoftSignUnitService getCertificateRegistry() throws ErrorCodeException
    {
        return getSoftSignUnitService();
    }

    /** Exports single documents as portfolio archives. */
    @NotNull
    public DocumentExchangeHandler getPortfolioExporter() throws ErrorCodeException
    {
        return resolve(DocumentExchangeHandler.class);
    }

    /** Updates what refers to a document whose content was exchanged. */
    @NotNull
    public DocumentExchangeHandler getDocumentExchangeHandler() throws ErrorCodeException
    {
        return resolve(DocumentExchangeHandler.class);
    }

    /** Same as {@link #getDocumentExchangeHandler()}: it is told of changed documents. */
    @NotNull
    public DocumentExchangeHandler getDocumentChangeListener() throws ErrorCodeException
    {
        return getDocumentExchangeHandler();
    }

    @NotNull
    public TrustedCaManager getTrustedCaManager() throws ErrorCodeException
    {
    	return resolve(TrustedCaManager.class);
    }

    @NotNull
    public SigAnnotationService getSigAnnotationService() throws ErrorCodeException
    {
    	return resolve(SigAnnotationService.class);
    }

    @NotNull
    public SigningDataSource getSigningDataSource() throws ErrorCodeException
    {
    	return resolve(SigningDataSource.class);
    }
    
    public UserSignUnitChecker getUserSignUnitChecker() throws ErrorCodeException
    {
    	return resolve(UserSignUnitChecker.class);
    }
    
    public UserIdFlagChecker getUserIdFlagChecker() throws ErrorCodeException
    {
    	return resolve(UserIdFlagChecker.class);
    }
    
    public FormFieldService getFormFieldService() throws ErrorCodeException
    {
    	return resolve(FormFieldService.class);
    }

    public FormValueService getFormValueService() throws ErrorCodeException
    {
    	return resolve(FormValueService.class);
    }

    public ContingentPolicy getContingentPolicy() throws ErrorCodeException
    {
    	return resolve(ContingentPolicy.class);
    }

    public NameFilter getNameFilter() throws ErrorCodeException
    {
    	return resolve(NameFilter.class);
    }

    public PortfolioLockManager getPortfolioLockManager() throws ErrorCodeException
    {
    	return resolve(PortfolioLockManager.class);
    }

    public PlaceholderValidator getPlaceholderValidator() throws ErrorCodeException
    {
    	return resolve(PlaceholderValidator.class);
    }

    public StepUpdateService getStepUpdateService() throws ErrorCodeException
    {
    	return resolve(StepUpdateService.class);
    }
    
    @NotNull
    public UserSearchService getUserSearchService() throws ErrorCodeException
    {
    	return resolve(UserSearchService.class);
    }

    /**
     * Resolves the same class as getWorkflowDocTemplateService, so both return whatever the
     * registries hold for WorkflowDocTemplateService.
     */
    public WorkflowDocTemplateService getWorkflowDocTemplateServiceAlt() throws ErrorCodeException
    {
    	return resolve(WorkflowDocTemplateService.class);
    }
    
    public WorkflowFormService getWorkflowFormService() throws ErrorCodeException
    {
    	return resolve(WorkflowFormService.class);
    }
    
    public WflPfStepSignerDao getWflPfStepSignerDao() throws ErrorCodeException
    {
    	return resolve(WflPfStepSignerDao.class);
    }

    public SigAnnotationDao getSigAnnotationDao() throws ErrorCodeException
    {
    	return (SigAnnotationDao) InheritableConfigManager.getRepository(welroren.bo.SigAnnotation.class);
    }

    public UserDataCache getCache() throws ErrorCodeException
    {
    	return resolve(UserDataCache.class);
    }
    
    public BulkSignService getBulkSignService() throws ErrorCodeException
    {
    	return resolve(BulkSignService.class);
    }

    public PortfolioDelegationService getDelegationService() throws ErrorCodeException
    {
    	return resolve(PortfolioDelegationService.class);
    }
    
    public StepRightsService getStepRightsService() throws ErrorCodeException
    {
    	return resolve(StepRightsService.class);
    }
    
    @NotNull
    public WorkflowTemplateRepository getWorkflowTemplateRepository() throws ErrorCodeException
    {
    	return resolve(WorkflowTemplateRepository.class);
    }   
    
	@NotNull
	public SettingsProvider getSettingsProvider() throws ErrorCodeException
	{
		return resolve(SettingsProvider.class);
	}
	
	@NotNull
	public EmailEncrConService getEmailEncrConService() throws ErrorCodeException 
	{
        return resolve(EmailEncrConService.class);
	}
	
	@NotNull
    public EmailEncrConditionStore getEmailEncrConditionStore() throws ErrorCodeException {
        return resolve(EmailEncrConditionStore.class);
    }

	@NotNull
    public EmailSignConService getEmailSignConService() throws ErrorCodeException 
    {
        return resolve(EmailSignConService.class);
    }
    
	@NotNull
    public EmailSignConHistService getEmailSignConHistService() throws ErrorCodeException {
	    return resolve(EmailSignConHistService.class);
    }
    
    @NotNull
    public EmailSignConDao2 getEmailSignConDao() throws ErrorCodeException
    {
        return resolve(EmailSignConDao2.class);
    }

	@NotNull
	public AutoSignaturePositionService getAutoSignaturePositionService() throws ErrorCodeException
	{
		return resolve(AutoSignaturePositionService.class);
	}
	
	@NotNull
	public ContactDirectoryService getContactDirectoryService() throws ErrorCodeException
	{
		return resolve(ContactDirectoryService.class);
	}

	/** Same as {@link #getContactDirectoryService()}: the contact directories of a user. */
	@NotNull
	public ContactDirectoryService getContactDirectoryDao() throws ErrorCodeException
	{
		return getContactDirectoryService();
	}

	/** Same as {@link #getContactDirConfigService()}: the contact directory settings of an organisation. */
	@NotNull
	public ContactDirConfigService2 getContactFlagDao() throws ErrorCodeException
	{
		return getContactDirConfigService();
	}

	@NotNull
	public UserSettingService getUserSettingService() throws ErrorCodeException
	{
		return resolve(UserSettingService.class);
	}

	@NotNull
	public CsvImportService getCsvImportService() throws ErrorCodeException
	{
		return resolve(CsvImportService.class);
	}

	/** Finds the entries of contact directories. */
	public ContactEntrySearchService getContactDirEntryFinder() throws ErrorCodeException
	{
		return resolve(ContactEntrySearchService.class);
	}

	/** Manages the entries of contact directories. */
	public ContactDirectoryService getContactDirEntryManager() throws ErrorCodeException
	{
		return resolve(ContactDirectoryService.class);
	}

	/** Decides the create and edit rights on contact directories. */
	public ContactDirectoryShareService getContactDirectoryPermissions() throws ErrorCodeException
	{
		return resolve(ContactDirectoryShareService.class);
	}

	/** Same as {@link #getSignUpConfigService()}. */
	public SignUpConfigService getTenantConfigService() throws ErrorCodeException
	{
		return getSignUpConfigService();
	}

	@NotNull
	public ContactDirConfigService2 getContactDirConfigService() throws ErrorCodeException
	{
		return resolve(ContactDirConfigService2.class);
	}	

	@NotNull
	public ContactDirectoryShareService getContactDirectoryShareService() throws ErrorCodeException
	{
		return resolve(ContactDirectoryShareService.class);
	}

	@NotNull
	public ContactDirGroupService getContactDirGroupService() throws ErrorCodeException
	{
		return resolve(ContactDirGroupService.class);
	}
	
	@NotNull
	public OrgInheritService getOrgInheritService() throws ErrorCodeException
	{
		return resolve(OrgInheritService.class);
	}

	@NotNull
	public ContactDirEntryCollectorService getContactDirEntryCollectorService() throws ErrorCodeException 
	{
        return resolve(ContactDirEntryCollectorService.class);
	}

	/** Same as {@link #getContactDirEntryCollectorService()}: the contacts of contact directory groups. */
	@NotNull
	public ContactDirEntryCollectorService getContactDirEntryService() throws ErrorCodeException
	{
		return getContactDirEntryCollectorService();
	}

	@NotNull
	public ContactRequestService getContactRequestService() throws ErrorCodeException
	{
		return resolve(ContactRequestService.class);
	}

    public @NotNull PortalService getPortalService() throws ErrorCodeException
    {
        return resolve(PortalService.class);
    }

    @NotNull
    public InboxService getSmtpInboxConfigService() throws ErrorCodeException
    {
    	return resolve(InboxService.class);
    }
    
    @NotNull
    public WorkflowSignerDelegator getWorkflowSignerDelegator() throws ErrorCodeException
    {
    	return resolve(WorkflowSignerDelegator.class);
    }
    
    @NotNull
    public PortfolioStatusChecker getPortfolioStatusChecker() throws ErrorCodeException
    {
    	return resolve(PortfolioStatusChecker.class);
    }

    @NotNull
    public SameSignerValidator getSameSignerValidator() throws ErrorCodeException
    {
    	return resolve(SameSignerValidator.class);
    }
    
    @NotNull
    public WorkflowStepSignerService getWorkflowStepSignerService() throws ErrorCodeException
    {
    	return resolve(WorkflowStepSignerService.class);
    }

    /** Same as {@link #getWorkflowStepSignerService()}: sends the mails of the step signers. */
    @NotNull
    public WorkflowStepSignerService getNotificationService() throws ErrorCodeException
    {
    	return getWorkflowStepSignerService();
    }

    @NotNull
    public PortfolioDelegationService getPortfolioDelegationService() throws ErrorCodeException
    {
    	return resolve(PortfolioDelegationService.class);
    }
    
    @NotNull
    public WorkflowSignerService getWorkflowSignerService() throws ErrorCodeException
    {
    	return resolve(WorkflowSignerService.class);
    }

    @NotNull
    public WorkflowPfManagerService getWorkflowPfManagerService() throws ErrorCodeException
    {
        return resolve(WorkflowPfManagerService.class);
    }

    @NotNull
    public CntngntUserTypeService getCntngntUserTypeService() throws ErrorCodeException
    {
        return resolve(CntngntUserTypeService.class);
    }
    
    @NotNull
    public CntngntUserGroupService getCntngntUserGroupService() throws ErrorCodeException {
        return resolve(CntngntUserGroupService.class);
    }

    @NotNull    
    public StripeSubDao getStripeSubDao() throws ErrorCodeException {
        return resolve(StripeSubDao.class);
    }

    @NotNull
    public PaymentUserInfoDao getPaymentUserInfoDao() throws ErrorCodeException {
        return resolve(PaymentUserInfoDao.class);
    }

    @NotNull
    public CntngntTemplateService getCntngntTemplateService() throws ErrorCodeException
    {
        return resolve(CntngntTemplateService.class);
    }

    @NotNull
    public StripeSubUsrTypeDao getStripeSubUsrTypeDao() throws ErrorCodeException
    {
        return resolve(StripeSubUsrTypeDao.class);
    }
    
    @NotNull
    public TenantUserRestriDao getTenantUserRestrictionDao() throws ErrorCodeException
    {
    	return resolve(TenantUserRestriDao.class);
    }

    @NotNull
    public TenantUserRestriDao getTenantUserRestriDao() throws ErrorCodeException
    {
    	return getTenantUserRestrictionDao();
    }

    @NotNull
    public ContingentUserTypeManager getContingentUserTypeManager() throws ErrorCodeException
    {
    	return resolve(ContingentUserTypeManager.class);
    }

    @NotNull
    public SignUpConfDao getSignUpConfDao() throws ErrorCodeException
    {
    	return resolve(SignUpConfDao.class);
    }

    /** The payment configuration of the organizations, which decides whether contingents can be bought. */
    @NotNull
    public StripeConfigService getContingentPaymentDao() throws ErrorCodeException
    {
    	return getStripeConfigService();
    }

    /** The portfolios of the workflows, counted for the dashboard. */
    @NotNull
    public WorkflowPortfolioService getWorkflowDao() throws ErrorCodeException
    {
    	return getWorkflowPortfolioService();
    }

    /** The soft sign units of the organizations. */
    @NotNull
    public SoftSignUnitService getSoftSignUnitDao() throws ErrorCodeException
    {
    	return getSoftSignUnitService();
    }

    /** Same as {@link #getSoftSignUnitService()}. */
    @NotNull
    public SoftSignUnitService getSignUnitDao() throws ErrorCodeException
    {
    	return getSoftSignUnitService();
    }

    /** The user configuration of the organizations, read and written through its cache. */
    @NotNull
    public UserConfigService2 getUserConfigDao() throws ErrorCodeException
    {
    	return resolve(UserConfigService2.class);
    }

    /** The workflow configuration of the organizations. */
    @NotNull
    public WorkflowConfigService2 getWorkflowConfDao() throws ErrorCodeException
    {
    	return resolve(WorkflowConfigService2.class);
    }

    /** The table of the workflow settings, the second table of the workflow configuration. */
    @NotNull
    public WorkflowSettingsDefaults getWorkflowConf2Dao() throws ErrorCodeException
    {
    	return WorkflowConfigService2.getWorkflowSettingsDao();
    }

    @NotNull
    public WorkflowPresetDao getWorkflowPresetDao() throws ErrorCodeException
    {
    	return WorkflowPresetService2.getWorkflowPresetDao();
    }

    @NotNull
    public ContactDirShareDao getContactDirShareDao() throws ErrorCodeException
    {
    	return BusinessLogicRegistry.getInstance(ContactDirShareDao.class);
    }

    @NotNull
    public ContactDirConfigDao getContactDirConfigDao() throws ErrorCodeException
    {
    	return (ContactDirConfigDao) InheritableConfigManager.getRepository(welroren.mobile.bo.ContactDirConfig.class);
    }

    @NotNull
    public EmailEncrConDao getEmailEncrConDao() throws ErrorCodeException
    {
    	return BusinessLogicRegistry.getInstance(EmailEncrConDao.class);
    }

    @NotNull
    public EmailEncrConHistDao getEmailEncrConHistDao() throws ErrorCodeException
    {
    	return BusinessLogicRegistry.getInstance(EmailEncrConHistDao.class);
    }

    @NotNull
    public EmailSignConHistDao getEmailSignConHistDao() throws ErrorCodeException
    {
    	return BusinessLogicRegistry.getInstance(EmailSignConHistDao.class);
    }

    @NotNull
    public IdProfileConfDao getIdProfileConfDao() throws ErrorCodeException
    {
    	return (IdProfileConfDao) InheritableConfigManager.getRepository(welroren.user.bo.IdProfileConf.class);
    }

    @NotNull
    public RemoteSigProvService getRemoteSigProvDao() throws ErrorCodeException
    {
    	// The providers are inheritable configurations: their repository is the config manager's.
    	return (RemoteSigProvService) InheritableConfigManager.getRepository(welroren.secpki.bo.RemoteSigProv.class);
    }

    @NotNull
    public SmsProvConfigFactory getSmsProvConfigDao() throws ErrorCodeException
    {
    	// An inheritable configuration: its repository is the config manager's, as the class itself may not be made.
    	return (SmsProvConfigFactory) InheritableConfigManager.getRepository(welroren.user.bo.SmsProvConfig.class);
    }

    /** The state changes of running portfolios, see {@link WorkflowService}. */
    @NotNull
    public WorkflowService getWorkflowService() throws ErrorCodeException
    {
    	return resolve(WorkflowService.class);
    }

    /** Same as {@link #getWorkflowService()}: starts the signature processes of the session. */
    @NotNull
    public WorkflowService getProcessService() throws ErrorCodeException
    {
    	return getWorkflowService();
    }

    /** Same as {@link #getWorkflowService()}: invalidation and denial of portfolios. */
    @NotNull
    public WorkflowService getInvalidationService() throws ErrorCodeException
    {
    	return getWorkflowService();
    }

    /** Same as {@link #getWorkflowService()}: cancels portfolios. */
    @NotNull
    public WorkflowService getDeclineHandler() throws ErrorCodeException
    {
    	return getWorkflowService();
    }

    /** Same as {@link #getWorkflowService()}: the history entries behind a portfolio status. */
    @NotNull
    public WorkflowService getPortfolioStatusDetails() throws ErrorCodeException
    {
    	return getWorkflowService();
    }

    /** Same as {@link #getPortfolioService()}: hands on the events of the portfolios. */
    @NotNull
    public WorkflowPortfolioService getEventDispatcher() throws ErrorCodeException
    {
    	return getPortfolioService();
    }

    /** Same as {@link #getWorkflPortfolioStepService()}: its request cache of the steps. */
    @NotNull
    public WorkflPortfolioStepService getCacheRegistry() throws ErrorCodeException
    {
    	return getWorkflPortfolioStepService();
    }

    /** Same as {@link #getWorkflPortfolioStepService()}: the step a user may access. */
    @NotNull
    public WorkflPortfolioStepService getStepAccessDao() throws ErrorCodeException
    {
    	return getWorkflPortfolioStepService();
    }

    /** Same as {@link #getWorkflPortfolioStepService()}: the documents signed in a step. */
    @NotNull
    public WorkflPortfolioStepService getSignedDocumentRegistry() throws ErrorCodeException
    {
    	return getWorkflPortfolioStepService();
    }

    /** Same as {@link #getDataProcessRightChecker()}. */
    @NotNull
    public DataProcessRightChecker getPermissionChecker() throws ErrorCodeException
    {
    	return getDataProcessRightChecker();
    }

    /** Same as {@link #getRemoteSignatureStateService()}: its cache of the remote signature accounts. */
    @NotNull
    public RemoteSignatureStateService getRemSigAccountCache() throws ErrorCodeException
    {
    	return getRemoteSignatureStateService();
    }

    /** Same as {@link #getWorkflowConfigService()}: the signature checks the organisations enable. */
    @NotNull
    public WorkflowConfigService2 getSignatureCheckSettings() throws ErrorCodeException
    {
    	return getWorkflowConfigService();
    }

    /** Same as {@link #getSoftSignUnitService()}. */
    @NotNull
    public SoftSignUnitService getSoftKeyService() throws ErrorCodeException
    {
    	return getSoftSignUnitService();
    }

    /** The server's event log, which records the actions users take. */
    public DatabaseLogMgr getAuditService()
    {
    	return AppContext.getInstance().getDatabaseLogMgr();
    }

    /** The soft sign units, whose owners may sign advanced local signatures. */
    public SoftSignUnitService getSigGroupDao() throws ErrorCodeException
    {
    	return getSoftSignUnitService();
    }

    /** Clears the cached user data, so that the next lookups read the database. */
    public void refreshCache() throws ErrorCodeException
    {
    	getCache().clear();
    }

    /** Same as {@link #getAuditService()}: records the refused access rights. */
    public DatabaseLogMgr getAuditLogger()
    {
    	return getAuditService();
    }

    /** Same as {@link #getDataProcessRightChecker()}: the access checks of the portfolios. */
    public DataProcessRightChecker getPortfolioAccessService() throws ErrorCodeException
    {
    	return getDataProcessRightChecker();
    }

    /** Same as {@link #getWorkflowProtocolConfigService()}. */
    public WorkflowProtocolConfigService2 getProtConfService() throws ErrorCodeException
    {
    	return getWorkflowProtocolConfigService();
    }

    /** Same as {@link #getWorkflPortfolioStepService()}. */
    public WorkflPortfolioStepService getStepService() throws ErrorCodeException
    {
    	return getWorkflPortfolioStepService();
    }

    /** Same as {@link #getContactDirGroupService()}: the members of the contact directory groups. */
    public ContactDirGroupService getBusinessLogicService() throws ErrorCodeException
    {
    	return getContactDirGroupService();
    }

    /** Same as {@link #getStepRightsService()}. */
    public StepRightsService getSignatureService() throws ErrorCodeException
    {
    	return getStepRightsService();
    }

    /** Same as {@link #getRemoteSigProvService()}: the providers of the remote signature actions. */
    public RemoteSigProvService2 getActionConfigService() throws ErrorCodeException
    {
    	return getRemoteSigProvService();
    }

    /** Same as {@link #getContactDirectoryService()}: the address books a participant search may use. */
    public ContactDirectoryService getSearchScopeService() throws ErrorCodeException
    {
    	return getContactDirectoryService();
    }

    /** Same as {@link #getUserConfigService()}: the user contingent settings of the orgs. */
    public UserConfigService2 getContingentService() throws ErrorCodeException
    {
    	return getUserConfigService();
    }

    /** Same as {@link #getWorkflPortfolioStepService()}: the signature annotations of the portfolios. */
    public WorkflPortfolioStepService getSigAnnotationManager() throws ErrorCodeException
    {
    	return getWorkflPortfolioStepService();
    }

    /** Same as {@link #getAnnotationSettingsBuilder()}: the annotation settings of the workflow actions. */
    public AnnotationSettingsBuilder getWorkflowActionAnnotManager() throws ErrorCodeException
    {
    	return getAnnotationSettingsBuilder();
    }

    /** Same as {@link #getSigAnnotationService()}: the annotation settings by type. */
    public SigAnnotationService getSigAnnotSettingManager() throws ErrorCodeException
    {
    	return getSigAnnotationService();
    }

    /** Same as {@link #getGroupUserIdFinder()}: the users of the groups by name. */
    public GroupUserIdFinder getGroupDao() throws ErrorCodeException
    {
    	return getGroupUserIdFinder();
    }

    /** Same as {@link #getUserGroupService()}: the members of the user groups. */
    public UserGroupService getGroupMemberDao() throws ErrorCodeException
    {
    	return getUserGroupService();
    }

    /** The SecSign IDs of the signers by user name, with the connection of the request. */
    public SignerIdLookup getSecSignIdBl() throws ErrorCodeException
    {
    	return resolve(SignerIdLookup.class);
    }

    /** The session of the request. */
    public AbstractServerSession getServerSession() throws ErrorCodeException
    {
    	return resolve(AbstractServerSession.class);
    }

    /** Same as {@link #getUserSearchService()}: the search for workflow participants. */
    public UserSearchService getParticipantSearchService() throws ErrorCodeException
    {
    	return getUserSearchService();
    }

    public CertSubjectParser getCertSubjectParser() throws ErrorCodeException
    {
    	return resolve(CertSubjectParser.class);
    }

    /** Same as {@link #getContactDirEntryCollectorService()}: the contacts of the contact requests of a user. */
    public ContactDirEntryCollectorService getContactRequestDao() throws ErrorCodeException
    {
    	return getContactDirEntryCollectorService();
    }

    /** Same as {@link #getOrgInheritService()}, which also filters the user groups of an org. */
    public OrgInheritService getUserGroupLoader() throws ErrorCodeException
    {
    	return getOrgInheritService();
    }

    /** Same as {@link #getUserRoleUpdater()}: sets the user groups of a user. */
    public UserRoleUpdater getGroupAssignmentService() throws ErrorCodeException
    {
    	return getUserRoleUpdater();
    }

    /** The system that keeps the users and restrictions of the tenants. */
    public ExternalPkiSystem getPkiSystem()
    {
    	return new ExternalPkiSystem();
    }

    /** The update of the stored licence counters, run in the calling thread. */
    public Runnable getCounterUpdateTask()
    {
    	return LicenceCounters::updateStoredCounters;
    }
}
