package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * A user group every organisation gets: its name, the ids of the texts that name and describe it,
 * and the data processes (REST methods) it grants. {@link #checkDefaultGroupsForOrg} creates the
 * groups an organisation lacks and grants them their processes.
 */
public abstract class DefaultUserGroup {

	private final String name;

	/** The id of the text that names the group. */
	private final String nameTextId;

	/** The id of the text that describes the group. */
	private final String descriptionTextId;

	/** The data processes the group grants, as dot-com names. */
	protected final List<String> dataProcessRights;

	protected DefaultUserGroup(String name, String nameTextId, String descriptionTextId, String... dataProcesses) {
		this.name = name;
		this.nameTextId = nameTextId;
		this.descriptionTextId = descriptionTextId;
		// A null array gives an empty list; otherwise the list is a read-only view over the array
		// passed in, so a caller who later changes that array changes the rights.
		this.dataProcessRights = null == dataProcesses ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(dataProcesses));
	}

	public String getName() {
		return name;
	}

	public String getNameTextId() {
		return nameTextId;
	}

	public String getDescriptionTextId() {
		return descriptionTextId;
	}

	public List<String> getDataProcessRights() {
		return dataProcessRights;
	}

	/**
	 * Whether this server sets the group up; by default every server does.
	 */
	protected boolean isApplicable(AppContext ctx) {
		return true;
	}

	/**
	 * The PIN accounts that come with the group; by default none.
	 */
	protected List<Pin> getPins(AppContext ctx) {
		return Collections.emptyList();
	}

	/**
	 * All default user groups, one instance each.
	 */
	public static List<DefaultUserGroup> allGroups() {
		// Builds new instances on every call, in the order in which checkDefaultGroupsForOrg sets
		// them up; a default group missing here is never created. Each plugin name gives a group
		// of its own.
		return Arrays.asList(new TenantAdminProfile(), new UserAdminProfile(), new UserGroupAdminProfile(), new SupportAccountProfile(),
				new ViewAdminPermissions(), new SecSignIdUserInfoPermissions(), new UserSignatureImageEditorProfile(),
				new AutogenerateCertificateTask(), new SealConfigurationAdministrator(), new SignaturePortalRemoteAdvancedSignature(),
				new SignaturePortalRemoteQualifiedSignature(), new SignaturePortalRemoteDigitalSealSignature(),
				new SignaturePortalLocalSimpleSignature(), new SignaturePortalLocalAdvancedSignature(),
				new SignaturePortalLocalQualifiedSignature(), new SignaturePortalLocalDigitalSealSignature(), new SignaturePortalBulkSignature(),
				new SignaturePortalTimestampGroup(), new SignaturePortalVerificationGroup(), new SignaturePortalGeneralSignature(),
				new SignaturePortalSecSignerUsage(), new LoginWithPassword(), new LoginWithAccessPass(), new LoginWithPasswordAndAccessPass(),
				new LoginWithPasswordAndMailOtp(), new LoginWithPasswordAndTotp(), new LoginWithPasswordAndFido(), new LoginWithPasswordAndSmsOtp(),
				new PluginAddons("ADFS"), new PluginAddons("Atlassian"), new PluginAddons("Custom"), new PluginAddons("Keycloak"),
				new PluginAddons("Nextcloud"), new PluginAddons("Shibboleth"), new PluginAddons("Typo3"));
	}

	/**
	 * The default user groups that exist as user groups of the organisation. A failure to read the
	 * groups is logged and gives an empty list.
	 */
	public static List<DefaultUserGroup> getDefaultGroups(Long orgId, Connection con) {
		List<DefaultUserGroup> found = new ArrayList<>();
		// Uses the shared application context rather than one passed in by the caller.
		UserGroupDao2 groupDao = new UserGroupDao2(AppContext.getInstance(), null);
		// The first failing lookup stops the scan, and the groups found before it are still
		// returned.
		try {
			for (DefaultUserGroup group : allGroups()) {
				// A group counts as present by its name alone; its granted processes are not
				// checked.
				if (null != groupDao.findIdByName(group.getName(), orgId, con)) {
					found.add(group);
				}
			}
		}
		catch (SQLException | StatusException e) {
			Logger.logException(e, "Could not read the default user groups of organisation " + orgId);
		}
		return found;
	}

	/**
	 * Creates the default user groups that apply to this server and that the organisation lacks,
	 * and grants each group its data processes. A process this server does not know is logged and
	 * left out.
	 */
	public static void checkDefaultGroupsForOrg(Long orgId, AppContext context, Connection con) throws ErrorCodeException {
		UserGroupDao2 groupDao = new UserGroupDao2(context, null);
		DataProcessService processes = new DataProcessService(context, null);
		ProcessAccessService accesses = new ProcessAccessService(context, null);
		for (DefaultUserGroup group : allGroups()) {
			// A group that does not apply here is neither created nor granted rights, even if the
			// organisation already has it.
			if (!group.isApplicable(context)) {
				continue;
			}
			try {
				UserGroup userGroup = groupDao.findByName(group.getName(), orgId, con);
				if (null == userGroup) {
					userGroup = groupDao.create(group.getName(), orgId, con);
					Logger.logInfo("Created the default user group '" + group.getName() + "' in organisation " + orgId + ".");
					// Only a group created in this run is linked to its login types; an existing
					// group is not linked again here.
					if (group instanceof DefaultAuthMethodDefinition) {
						// its members log in to the dashboard with the login types of the group
						UserGroupLookup.linkGenericUserGroup(new GenericUserGroupBo(context, null).getOrCreate(1L, userGroup.getId(), group.getName(), orgId, con),
								((DefaultAuthMethodDefinition) group).getLinkedLoginMethodNames(), "DASHBOARD", con);
					}
				}
				// This also runs for groups that already existed, so every call saves each of
				// their grants again.
				for (String right : group.getDataProcessRights()) {
					DataProcess process = (DataProcess) processes.resolveDotComName(right, con);
					if (null == process) {
						// An unknown process is skipped, so the rest of the group's rights are
						// still granted.
						Logger.logWarning("The data process '" + right + "' of the default user group '" + group.getName() + "' is unknown.");
						continue;
					}
					ProcessAccess access = new ProcessAccess();
					access.setDataProcessId(process.getId());
					access.setUserGroupId(userGroup.getId());
					// The grant covers this process only, not its child processes.
					access.setInclChildren(Boolean.FALSE);
					accesses.save(access, con, false);
				}
			}
			catch (SQLException | StatusException | BoException e) {
				// The first failing group ends the whole run with code 500; the groups after it
				// are not set up.
				throw new ErrorCodeException("Could not set up the default user group '" + group.getName() + "' in organisation " + orgId + ": "
						+ e.getMessage(), 500, e);
			}
		}
	}
}
