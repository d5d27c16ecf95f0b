package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * A class that handles the export of all the different
 * sections of the configuration exchange package.
 * 
 */
class ExportHandler {

	//<editor-fold desc="Private members">
	private final Long organizationId;
	/**
	 * Every export method ignores its argument. SQLException and the other declared exceptions
	 * propagate to the caller unchanged.
	 */
	private final AppContext dataAccess;
	/**
	 * Most exports read through this connection. The ones using SecPkiSessionRegistry read through
	 * the registry's services instead.
	 */
	private final Connection connection;
	//</editor-fold>

	//<editor-fold desc="Constructor">
	/**
	 * Initializes a new {@link ExportHandler} with an organization ID.
	 * 
	 * <p>
	 * @param organizationId
	 * 			The ID of the organization whose configuration settings
	 * 			are exported.
	 */
	ExportHandler(
		@NotNull
		final Long organizationId,
		final AppContext dataAccess,
		final Connection connection
	) {
		// Only the ID is checked. dataAccess and connection are stored as given.
		Objects.requireNonNull(
			organizationId,
			"Cannot create " + ExportHandler.class.getSimpleName()
				+ ". Given organization ID must not be null."
		);

		this.organizationId = organizationId;
		this.dataAccess = dataAccess;
		this.connection = connection;
	}
	//</editor-fold>

	//<editor-fold desc="Export methods">
	/**
	 * Exports all languages.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the languages
	 *		   in JSON format.
	 */
	@NotNull
	final String exportCustomTheme(
		final String columnsWithPrefix
	) throws SQLException {
		final LanguageDao languageDao = new LanguageDao(
			dataAccess,
			null
		);

		// Languages are read without an organization filter, so every organization exports the
		// same list.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				languageDao.getAllLanguages(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all e-mail pattern types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the e-mail pattern types
	 *		   in JSON format.
	 */
	@NotNull
	final String exportMailSmsPatterns(
		final String columnsWithPrefix
	) throws SQLException {
		final EMailPatternTypeService ePatternTypeService
			= new EMailPatternTypeService(
				dataAccess,
				null
			);

		// There is no organization filter, so the full list of pattern types is exported.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				ePatternTypeService.listAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the e-mail patterns of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the e-mail patterns
	 *		   in JSON format.
	 */
	@NotNull
	final String exportDashboardLayout(
		final String columnsWithPrefix
	) throws SQLException {
		final EMailPatternService ePatternService = new EMailPatternService(
			dataAccess,
			null
		);

		// This passes false as the last boListToMaps flag, unlike most exports here. exportRoles
		// and exportPermissions do the same.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				ePatternService.getByOrg(organizationId, connection),
				false,
				false
			),
			true
		);
	}

	/**
	 * Exports the e-mail value patterns of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the e-mail value patterns
	 * 		   in JSON format.
	 */
	@NotNull
	final String exportProcessRights(
		final String columnsWithPrefix
	) throws SQLException {
		final EMailValPatternService ePtrnValPatternService
			= new EMailValPatternService(
				dataAccess,
				null
			);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				ePtrnValPatternService.listByOrg(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all external user group types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the external user group
	 *		   types in JSON format.
	 */
	@NotNull
	final String exportUserNotifications(
		final String columnsWithPrefix
	) throws SQLException {
		final ExternalUserGroupTypeDao externalUserGroupTypeDao
			= new ExternalUserGroupTypeDao(
				dataAccess,
				null
			);

		// This is a global list with no organization filter, so the output is the same for every
		// organization.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				externalUserGroupTypeDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the external user groups of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the external user groups
	 *		   in JSON format.
	 */
	@NotNull
	final String exportOrgConfig(
		final String columnsWithPrefix
	) throws SQLException, StatusException  {
		// This export also declares StatusException, raised from the group service call.
		final ExtUserGroupService extUserGroupService
			= new ExtUserGroupService(
				dataAccess,
				null
			);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				extUserGroupService.getGroups(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the user groups of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the user groups
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowActions(
		final String columnsWithPrefix
	) throws SQLException, StatusException {
		final UserGroupDao2 ugDao2 = new UserGroupDao2(
			dataAccess,
			null
		);

		// findByOrgIdOnly takes the connection first and the ID second, the reverse order of the
		// other DAO calls in this class.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				ugDao2.findByOrgIdOnly(
					connection,
					organizationId
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the user group attributes of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the user group attributes
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowAnnotations(
		final String columnsWithPrefix
	) throws SQLException {
		final UserGroupAttributeDao UgaDao
			= new UserGroupAttributeDao(
				dataAccess,
				null
			);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				UgaDao.findByOrgId(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the group assignments of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the group assignments
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowConfig(
		final String columnsWithPrefix
	) throws SQLException {
		final GroupAssignmentService gaService
			= new GroupAssignmentService(
				dataAccess,
				null
			);
		
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				gaService.getAssignments(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all workflow action types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow action types
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowContext(
		final String columnsWithPrefix
	) throws SQLException {
		final WorkflowActionTypeDao waDao = new WorkflowActionTypeDao(
			dataAccess,
			null
		);

		// All action types are loaded regardless of organization.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				waDao.loadTypes(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the generic user groups of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the generic user groups
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowDownloads(
		final String columnsWithPrefix
	) throws SQLException {
		final GenericUserGroupBo gugBo = new GenericUserGroupBo(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				gugBo.findByOrgId(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow presets of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow presets
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowPresetsA(
		final String columnsWithPrefix
	) throws SQLException, StatusException, ErrorCodeException {
		// The preset service comes from the registry on every call, and the handler's connection
		// is not used.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				SecPkiSessionRegistry.getInstance().getPresetService().getPresetsByOrg(
					organizationId
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow preset groups of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow preset groups
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowPresetsB(
		final String columnsWithPrefix
	) throws SQLException, StatusException, ErrorCodeException {
		// This uses the same registry lookup as exportWorkflowPresetsA, but reads preset groups
		// instead of presets.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				SecPkiSessionRegistry.getInstance().getPresetService().getPresetGroupsByOrg(
					organizationId
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all generic user group types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the generic user group
	 *		   types in JSON format.
	 */
	@NotNull
	final String exportUserGroups(
		final String columnsWithPrefix
	) throws SQLException {
		final GenUserGroupTypeDao gugtDao
			= new GenUserGroupTypeDao(
				dataAccess,
				null
			);

		// This is a global type list with no organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				gugtDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow configuration of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow configuration
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowConf(
		final String columnsWithPrefix
	) throws SQLException, StatusException, ErrorCodeException {
		final WorkflowConf wfConf
			= SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConf(
				organizationId
			);

		// A single configuration is returned, so boToMap with the object's own attribute
		// definitions is used instead of boListToMaps.
		return JsonFormatter.toJson(
			BusinessLogic.boToMap(
				wfConf,
				wfConf.defAttributes(),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow configurations of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow configurations
	 *		   in JSON format.
	 */
	@NotNull
	final String exportWorkflowConfs(
		final String columnsWithPrefix
	) throws SQLException, StatusException, ErrorCodeException {
		// The service result goes straight to toJson, without the boListToMaps conversion the
		// other exports apply.
		return JsonFormatter.toJson(
			SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getSettingsMap(organizationId),
			true
		);
	}

	/**
	 * Exports all workflow access types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow access types
	 *		   in JSON format.
	 */
	@NotNull
	final String exportUserGroupMaps(
		final String columnsWithPrefix
	) throws SQLException {
		final WorkflowAccessTypeDao watDao = new WorkflowAccessTypeDao(
			dataAccess,
			null
		);

		// Access types are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				watDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all workflow action options.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow action options
	 *		   in JSON format.
	 */
	@NotNull
	final String exportSignerPatterns(
		final String columnsWithPrefix
	) throws SQLException {
		final WflActionOptionRepository waorWflActionOptionRepository
			= new WflActionOptionRepository(
				dataAccess,
				null
			);

		// Action options are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				waorWflActionOptionRepository.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all e-mail group types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the e-mail group types
	 *		   in JSON format.
	 */
	@NotNull
	final String exportEmailGroups(
		final String columnsWithPrefix
	) throws SQLException {
		final EMailGroupTypeService egtService = new EMailGroupTypeService(
			dataAccess,
			null
		);

		// Group types are read without an organization filter. The organization's groups come from
		// exportAccessTypes.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				egtService.listAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the e-mail groups of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the e-mail groups
	 *		   in JSON format.
	 */
	@NotNull
	final String exportAccessTypes(
		final String columnsWithPrefix
	) throws SQLException {
		final EMailGroupService egService = new EMailGroupService(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				egService.listEMailGroups(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow contexts of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow contexts
	 *		   in JSON format.
	 */
	@NotNull
	final String exportDocumentPatterns(
		final String columnsWithPrefix
	) throws SQLException, StatusException {
		final WorkflowContextDao wcDao = new WorkflowContextDao(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				wcDao.findByOrg(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow document patterns of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow document
	 *		   patterns in JSON format.
	 */
	@NotNull
	final String exportActionOptions(
		final String columnsWithPrefix
	) throws SQLException {
		final WorkflowDocPatternDao wdpDao = new WorkflowDocPatternDao(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				wdpDao.findByOrg(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all signer types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the signer types
	 *		   in JSON format.
	 */
	@NotNull
	final String exportSignatureSettings(
		final String columnsWithPrefix
	) throws SQLException {
		final SignerTypeDao stDao = new SignerTypeDao(
			dataAccess,
			null
		);

		// Signer types are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				stDao.findAllSignerTypes(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all workflow actions.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow actions
	 *		   in JSON format.
	 */
	@NotNull
	final String exportAnnotationTypes(
		final String columnsWithPrefix
	) throws SQLException {
		final WorkflowActionDao waDao = new WorkflowActionDao(
			dataAccess,
			null
		);

		// All workflow actions are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				waDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the workflow signer patterns of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the workflow signer
	 *		   patterns in JSON format.
	 */
	@NotNull
	final String exportRemoteSignatureConfig(
		final String columnsWithPrefix
	) throws SQLException {
		final WrkflSgnrPatternDao wspDao = new WrkflSgnrPatternDao(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				wspDao.findByOrg(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the data processes.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the data processes
	 *		   in JSON format.
	 */
	@NotNull
	final String exportFormFields(
		final String columnsWithPrefix
	) throws SQLException {
		final DataProcessService dpService = new DataProcessService(
			dataAccess,
			null
		);

		// listProcesses gets no organization ID, so every process is exported. Its second argument
		// is always false here.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				dpService.listProcesses(
					connection,
					false
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the process accesses of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the process accesses
	 *		   in JSON format.
	 */
	@NotNull
	final String exportStatusLabels(
		final String columnsWithPrefix
	) throws SQLException {
		final ProcessAccessService paService = new ProcessAccessService(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				paService.getProcessAccessesByOrg(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all texts.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the texts
	 *		   in JSON format.
	 */
	@NotNull
	final String exportTemplates(
		final String columnsWithPrefix
	) throws SQLException {
		final TextService tplService = new TextService(
			dataAccess,
			null
		);

		// All texts are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				tplService.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all dashboard positions.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the dashboard positions
	 *		   in JSON format.
	 */
	@NotNull
	final String exportLocales(
		final String columnsWithPrefix
	) throws SQLException {
		final DashbrdPositionDao dpDao = new DashbrdPositionDao(
			dataAccess,
			null
		);

		// All dashboard positions are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				dpDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the theme images of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the theme images
	 *		   in JSON format.
	 */
	@NotNull
	final String exportRoles(
		final String columnsWithPrefix
	) throws SQLException {
		final OrgThemeImageDao otiDao = new OrgThemeImageDao(
			dataAccess,
			null
		);

		// The last boListToMaps flag is false here, as in exportDashboardLayout and
		// exportPermissions.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				otiDao.findByOrgId(
					organizationId,
					connection
				),
				false,
				false
			),
			true
		);
	}

	/**
	 * Exports the theme fonts of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the theme fonts
	 *		   in JSON format.
	 */
	@NotNull
	final String exportPermissions(
		final String columnsWithPrefix
	) throws SQLException {
		final OrgThemeFontDao otfDao = new OrgThemeFontDao(
			dataAccess,
			null
		);

		// The last boListToMaps flag is false here, as in exportDashboardLayout and exportRoles.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				otfDao.listThemeFonts(
					organizationId,
					connection
				),
				false,
				false
			),
			true
		);
	}

	/**
	 * Exports the theme styles of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the theme styles
	 *		   in JSON format.
	 */
	@NotNull
	final String exportDisplayOptions(
		final String columnsWithPrefix
	) throws SQLException {
		final OrgThemeStyleDao otsDao = new OrgThemeStyleDao(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				otsDao.findByOrgId(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the theme colors of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the theme colors
	 *		   in JSON format.
	 */
	@NotNull
	final String exportNotices(
		final String columnsWithPrefix
	) throws SQLException {
		final OrgThemeColorDao otcDao = new OrgThemeColorDao(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				otcDao.listThemeColors(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the theme texts of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the theme texts
	 *		   in JSON format.
	 */
	@NotNull
	final String exportSchedules(
		final String columnsWithPrefix
	) throws SQLException, StatusException {
		final OrgThemeTextDao ottDao = new OrgThemeTextDao(
			dataAccess,
			null
		);

		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				ottDao.findByOrgId(
					organizationId,
					connection
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the organization configuration.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the organization
	 *		   configuration in JSON format.
	 */
	@NotNull
	final String exportOrgSettings(
		final String columnsWithPrefix
	) throws SQLException, StatusException {
		final OrgConfigDao ocDao = new OrgConfigDao(
			dataAccess,
			null
		);
		// This loads a single OrgConfig for the organization. It is converted with boToMap using
		// its own attribute definitions.
		final OrgConfig orgConfig = ocDao.getOrgConfig(
			organizationId,
			connection
		);

		return JsonFormatter.toJson(
			BusinessLogic.boToMap(
				orgConfig,
				orgConfig.defAttributes(),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all signature annotation types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the signature annotation
	 *		   types in JSON format.
	 */
	@NotNull
	final String exportCategories(
		final String columnsWithPrefix
	) throws SQLException {
		final SigAnnotTypeDao satDao = new SigAnnotTypeDao(
			dataAccess,
			null
		);

		// Annotation types are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				satDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all signature annotation contact infos.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the signature annotation
	 *		   contact infos in JSON format.
	 */
	@NotNull
	final String exportFolders(
		final String columnsWithPrefix
	) throws SQLException {
		final SigAnnotCntctInfoDao sacciDao = new SigAnnotCntctInfoDao(
			dataAccess,
			null
		);

		// Contact infos are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				sacciDao.findAll(connection),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports the attachments of the organization.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the attachments
	 *		   in JSON format.
	 */
	@NotNull
	final String exportAttachments(
		final String columnsWithPrefix
	) throws SQLException, StatusException, ErrorCodeException {
		// Attachments are read through the registry's attachment service, not the handler's
		// connection.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				SecPkiSessionRegistry.getInstance().getSigAnnotationService().listAnnotationsByOrg(
					organizationId
				),
				false,
				true
			),
			true
		);
	}

	/**
	 * Exports all alignment types.
	 * 
	 * <p>
	 * @param columnsWithPrefix
	 * 			Not used.
	 * 
	 * <p>
	 * @return A formatted string representing the alignment types
	 *		   in JSON format.
	 */
	@NotNull
	final String exportReports(
		final String columnsWithPrefix
	) throws SQLException {
		final AlignmentTypeDao atDao = new AlignmentTypeDao(
			dataAccess,
			null
		);

		// Alignment types are read without an organization filter.
		return JsonFormatter.toJson(
			BusinessLogic.boListToMaps(
				atDao.findAll(connection),
				false,
				true
			),
			true
		);
	}
	//</editor-fold>
}
