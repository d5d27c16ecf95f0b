package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Request-scoped checks of data process rights for the user of the injected session.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class DataAccessChecker
{
	@Injectable
	private ProviderSupplier providerSupplier;
	@Injectable
	private Connection connection;
	@Injectable
	private SecSignSession session;
	@Injectable
	private UserGroupRepository accessService;

	@NotNull
	private final Long getOrgId()
	{
		return this.session.getAccountId();
	}

	@NotNull
	private final Long getUserIdId()
	{
		return this.session.getCurrentOrgId();
	}
	/**
	 * Never returns false: it either returns true or throws with status 403. The package prefixes
	 * are stripped only to shorten the error message.
	 */
	public boolean checkDataAccess(final String dpName) throws ErrorCodeException
	{
		final boolean hasDataRight = this.session.verifyCredentials(dpName, this.providerSupplier, this.connection);
		if (!hasDataRight)
		{
			final String dpHumanReadableName = StringUtils.stripPrefixes(dpName, new String[] { "welroren.secsignid.rest.signatureportal.v1.",
																								"welroren.secsignid.rest.v1." });
			throw new ErrorCodeException("User '" + this.session.getUserName() + "' has not the data access right '" + dpHumanReadableName + "'",
					403);
		}

		return true;
	}

	/**
	 * Check if a user has a specific WebAPI data process right. If the user
	 * does not have it directly, it is checked if the user is assigned to one
	 * of the supplied user roles which has the data right.
	 *
	 * @param dpName processright name
	 * @param dpRoles list of roles which should be checked
	 * @return true if the user has the processright, otherwise false
	 */
	public boolean checkDataProcessRight(final String dpName, final List<TenantRole> dpRoles)
			throws ErrorCodeException, SQLException, StatusException
	{
		Objects.requireNonNull(dpName, "Cannot check dataprocess right and secsign id user roles. Data processright name is null.");
		Objects.requireNonNull(dpRoles, "Cannot check dataprocess right and secsign id user roles. List of user roles is null.");

		// A missing or inactive session is rejected with status 401 before any right is checked.
		if (this.session == null || !this.session.isActive())
		{
			throw new ErrorCodeException("Session is null or expired.", 401);
		}

		boolean hasDataProcessRight = this.session.verifyCredentials(dpName, this.providerSupplier, this.connection);
		if (hasDataProcessRight)
		{
			// user has processright in SECPKI
			return true;
		}

		// check if user has processright via SecSignId user role.
		for (final TenantRole role : dpRoles)
		{
			// The first role that grants access returns true. With an empty role list, only the
			// direct right counts.
			if (this.accessService.checkAccess(getOrgId(), role.getLabel(), getUserIdId(), this.session, null))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if the specified user has the permission for using the specified
	 * data process
	 *
	 * @param actionTypeId	the action type whose data process is checked
	 * @param canonicalName	the name of the user
	 * @param orgId			the id of the org the user belongs to
	 * @return false if the user lacks the data access right, otherwise true
	 */
	public boolean checkUserDataAccess(final Integer actionTypeId, final String canonicalName, final Long orgId)
	{
		// Action types without a signature class name carry no data process, so access is granted.
		final String packageSignature = WorkflowActionTypeDao.getSignatureClassName(actionTypeId);
		if (packageSignature != null)
		{
			if (!checkUserAccessWithCache(packageSignature, canonicalName, orgId))
			{
				Logger.logVerbose("Found user in SecPKI's database, but does not have data access permissions for this action");
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if the specified group has the permission for using the specified
	 * data process
	 *
	 * @param actionTypeId	the action type whose data process is checked
	 * @param canonicalName	the name of the group
	 * @param orgId			the id of the org the group belongs to
	 * @return false if the group lacks the data access right, otherwise true
	 */
	public boolean checkGroupDataAccess(final Integer actionTypeId, final String canonicalName, final Long orgId)
	{
		// Same rule as checkUserDataAccess, but evaluated for a group through
		// checkUserAccessRight.
		final String packageSignature = WorkflowActionTypeDao.getSignatureClassName(actionTypeId);
		if (packageSignature != null)
		{
			if (!checkUserAccessRight(packageSignature, canonicalName, orgId))
			{
				Logger.logVerbose("Found group in SecPKI's database, but does not have data access permissions for this action");
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if the specified group is allowed to call the specified data
	 * process
	 *
	 * @param dataProcess	the name of the data process
	 * @param groupName		the name of the group
	 * @param orgId			the id of the org the group belongs to
	 * @return true if the group is allowed to call the data process, otherwise false
	 */
	public boolean checkUserAccessRight(final String dataProcess, final String groupName, final Long orgId)
	{
		// Any exception, inner or outer, is logged and answered with false. When control reaches
		// the return below, pss has always been assigned.
		ProcessSnapshot pss = null;
		try
		{
			final DataProcessService dlService = BusinessLogicRegistry.getInstance(DataProcessService.class);
			final UserGroupResolver compDs = UserGroupResolver.fromCache(null, orgId).selectAll();

			try
			{
				final UserGroupIpRange emptyRange = new UserGroupIpRange();
				final UserGroupIpRangeDao ugIprDao = BusinessLogicRegistry.getInstance(UserGroupIpRangeDao.class);
				// An IP-range template with no fields set is passed to findMatching, and the
				// result goes to the group check together with the client address.
				final List<UserGroupIpRange> ugIprs = ugIprDao.findMatching(emptyRange, this.connection);
				// is the group allowed to use this data process?

				final boolean allowed = compDs.checkGrantingGroup(groupName, dataProcess, this.session.getClientAddress(),
																  ugIprs, this.connection, false);
				DataProcess dp;
				dp = (DataProcess) dlService.resolveDotComName(dataProcess, null, this.connection);

				pss = new ProcessSnapshot(dp, allowed, true);

			}
			catch (final Exception ex)
			{
				Logger.logException(ex, "Cannot get external usergroups");
				return false;
			}
		}
		catch (final Exception ex)
		{
			Logger.logException(ex, "Error when checking the access right for UserID " + groupName + " to " + dataProcess + ". Denying access. ");
			return false;
		}

		return pss.isNotifyingAndActive();
	}

	public boolean checkUserAccessWithCache(final String dataProcess, final String userId, final Long orgId)
	{
		final SecSignIdBL sId = BusinessLogicRegistry.getInstance(SecSignIdBL.class);
		Long userIdId = null;
		try
		{
			userIdId = sId.getUserIdIdByUsername(userId, orgId, this.connection);
		}
		catch (final SQLException ex)
		{
			Logger.logException(ex);
			return false;
		}
		catch (final StatusException se)
		{
			// Any other status denies at once. With status 2 the check continues with userIdId
			// still null, and parent groups are then not added.
			if (se.getStatus() != 2)
			{
				return false;
			}
		}
		ProcessSnapshot pss = null;
		try
		{
			// Groups are keyed by id, so a parent group that is also a direct group is stored only
			// once.
			final Map<Long, UserGroup> allGroups = new HashMap<Long, UserGroup>();

			// Find all groups the user is in
			final UserGroupDao2 userGroupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
			final List<UserGroup> ugs = userGroupDao.findByUserIdWithOptions(userIdId, true, false, this.connection);
			for (final UserGroup ug : ugs)
			{
				allGroups.put(ug.getId(), ug);
			}

			final DataProcessService dlService = BusinessLogicRegistry.getInstance(DataProcessService.class);
			// For external users, the external directory decides and pss is set here. The group
			// check below is then skipped because pss is no longer null.
			if (StringUtils.isExternalUser(userId))
			{
				final UserGroupResolver compDs = UserGroupResolver.fromCache(null, orgId).selectAll();
				try
				{
					final UserGroupIpRange emptyRange = new UserGroupIpRange();
					final UserGroupIpRangeDao ugIprDao = BusinessLogicRegistry.getInstance(UserGroupIpRangeDao.class);
					final List<UserGroupIpRange> ugIprs = ugIprDao.findMatching(emptyRange, this.connection);
					// does the external directory database allow the
					// specified
					// user(name) to use the data process?
					final boolean allowed = compDs.checkGrantingUser(userId, dataProcess, this.session.getClientAddress(), ugIprs,
																	 this.connection, false);
					final DataProcess dp = (DataProcess) dlService.resolveDotComName(dataProcess, null, this.connection);

					pss = new ProcessSnapshot(dp, allowed, true);

				}
				catch (final Exception ex)
				{
					Logger.logException(ex, "Cannot get external usergroups");
					return false;
				}
			}

			// add the parent groups of the groups found
			if (userIdId != null)
			{
				final GenGrpHierarchyDao genHierarchyDao = BusinessLogicRegistry.getInstance(GenGrpHierarchyDao.class);
				final List<UserGroup> parentGroups = genHierarchyDao.getParentUserGroups(new ArrayList<Long>(allGroups.keySet()), orgId,
																						 this.connection);
				for (final UserGroup userGroup : parentGroups)
				{
					allGroups.put(userGroup.getId(), userGroup);
				}
			}

			final UserIdService2 userIdService = BusinessLogicRegistry.getInstance(UserIdService2.class);
			final DataProcess dp = (DataProcess) dlService.resolveDotComName(dataProcess, null, this.connection);
			if (pss == null)
			{
				// Direct and parent groups are checked together against the resolved data process
				// and the client address.
				pss = userIdService.checkGroupsAccess(allGroups.values(), dp, this.session.getClientAddress(), null, this.connection);
			}

			if (!pss.isNotifyingAndActive())
			{
				Logger.logFine("No access rights for UserID " + userIdId + " to " + dataProcess);
			}
			Logger.logFine("Permission for UserID " + userIdId + " to access the data process " + dataProcess + " put into the cache.");
		}
		catch (final Exception ex)
		{
			Logger.logException(ex, "Error when checking the access right for UserID " + userIdId + " to " + dataProcess + ". Denying access.");
			return false;
		}

		return pss.isNotifyingAndActive();
	}
}
