package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * REST resource that creates SecSign IDs: plain, as admin, or the first user. It can also migrate
 * an existing ID to a new name.
 */
public class SecSignIdResource extends UserRestResource {
	
	private static final String[] DATA_SECTIONS = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard",
			"password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics",
			"history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages",
			"usercontingent", "dltgraceperiod", "paymentinf"};
	private IdProfileConf idProfileConf;
	
	/**
	 * Creates newSecSignId in the old user's org with the old profile and copies over the person,
	 * contacts, ext person data, status 6 and groups. It then locks the old ID and returns the map
	 * from createSecSignIdWithProfile. Everything runs on conn, and any exception stops it
	 * partway.
	 */
	protected Map<String, Object> migrateSecSignId(String oldSecSignId, String newSecSignId, Long oldSessionOrgId, Long oldSessionUserId, AppContext appContext, java.sql.Connection conn) throws ErrorCodeException, StatusException, SQLException {
		// Check the old and new names aren't equal.
		if(oldSecSignId.equalsIgnoreCase(newSecSignId)) {
			// Names are compared ignoring case because createSecSignIdWithProfile lowercases the
			// new name. Migrating "Alice" to "alice" would target the same ID.
			throw new ErrorCodeException("Old and new SecSign ID username are equal. Cannot migrate SecSign ID.", 400);
		}
		
		// Create useful services and dao's for the migration.
		final UserIdService2 userIdSrv = new UserIdService2(appContext, getAuthContext());
		
		// Get the existing old user ID.
		final SecSignID oldUserId = findSecSignId(oldSecSignId, appContext, conn);
		final UserId userId = userIdSrv.getUserId(oldUserId.getUserIdId(), conn);
		
		// Get the corresponding user profile.
		final IdProfileDao profileDao = new IdProfileDao(appContext, getAuthContext());
		// Read before creation because the same object is handed to createSecSignIdWithProfile as
		// the new user's profile.
		final IdProfile profile = profileDao.getByUserIdId(oldUserId.getUserIdId(), conn);
		
		// Create the new SecSign ID.
		final String extPersonId = null;
		final byte[] secret = null;
		final LoginMethodRef loginRef = new LoginMethodRef(LoginMethod2.OTHER, "Northwind migration from: " + oldSecSignId);
		
		// Create a new secsign id for the user.
		Map<String, Object> createdUsers = createSecSignIdWithProfile(
				newSecSignId, 
				userId.getOrgId(), 
				secret, 
				profile, 
				extPersonId, 
				loginRef, 
				appContext, 
				conn);
		
		// Update the profile of the created user.
		final SecSignID newUserId = findSecSignId(newSecSignId, appContext, conn);

		// As clone copy the old user profile to the new user.
		profile.setId(null);
		profile.setUserIdId(null);

		// Prepare the update.
		final IdProfile toBeUpdate = new IdProfile();
		toBeUpdate.setUserIdId(newUserId.getUserIdId());

		// Update it in the database.
		try {
			profileDao.replaceBo(profile, toBeUpdate, conn);
		} catch(BoException e) {
			throw createInternalError("Cannot update profile of migrated secsign id", e);
		}
		
		// Delete user profile shadow.
		IdProfileShadowDao profileShadowDao = new IdProfileShadowDao(appContext, getAuthContext());
		// Shadow rows are deleted in the session org. The count is only logged.
		long deleted = profileShadowDao.deleteShadows(oldUserId.getUserIdId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user profile shadow entries.");
		
		// Update the personal data.
		final UserId newUserId2 = userIdSrv.getUserId(newUserId.getUserIdId(), conn);
		final PersonDao2 personDao = new PersonDao2(appContext, getAuthContext());
		final Person person = personDao.findPersonWithContacts(conn, userId.getPersonId(), false);
		
		// As clone copy the old person to the new user.
		person.setId(null);
		
		// Prepare the update.
		final Person toBeUpdatedPerson = new Person();
		toBeUpdatedPerson.setId(newUserId2.getPersonId());

		// Update it in the database.
		try {
			personDao.update(person, toBeUpdatedPerson, conn);
		} catch(BoException e) {
			throw createInternalError("Cannot update person of migrated secsign id", e);
		}

		// Delete person shadow.
		PersonShadowDao personShadowDao = new PersonShadowDao(appContext, getAuthContext());
		deleted = personShadowDao.deleteByPersonAndOrg(userId.getPersonId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user person shadow entries.");
		
		// Copy the contacts of the person.
		final ContactBl contactService = new ContactBl(appContext, getAuthContext());
		
		// Get all contacts of the old user ID.
		final List<Contact> contactsOfOldPerson = contactService.findByPersonId(userId.getPersonId(), conn);
		
		// Do nothing if there are not contacts.
		if(!contactsOfOldPerson.isEmpty()) {
			// Each newly created user already has a contact entry.
			// Delete this entries first.
			final Contact contactToBeDeleted = new Contact();
			contactToBeDeleted.setPersonId(newUserId2.getPersonId());
			// The example sets only the person ID, so all contacts of the new person are deleted.
			contactService.deleteByExample(contactToBeDeleted, conn);
			
			// Copy each contact to the person.
			for(Contact contact : contactsOfOldPerson) {
				// The ID is cleared so that insertContact creates a new row instead of addressing
				// the old one.
				contact.setId(null);
				contact.setPersonId(newUserId2.getPersonId());
				
				try {
					contactService.insertContact(contact, conn);
				} catch (BoException ex) {
					throw createInternalError("Cannot insert new contact for migrated secsign id", ex);
				}
			}
		}
		
		// Delete contact shadows.
		ContactShadowBl contactShadowbl = new ContactShadowBl(appContext, getAuthContext());
		deleted = contactShadowbl.deleteByPerson(userId.getPersonId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user contact shadow entries.");
		
		// Copy all ExtPersonData.
		final Long orgId = getSessionOrgId();
		
		final PersonDataTypeDao typeDao = new PersonDataTypeDao(appContext, getAuthContext());
		final ExtPersonDataDao dao = new ExtPersonDataDao(appContext, getAuthContext());
		
		final ExtPersonData example = new ExtPersonData();
		example.setPersonId(userId.getPersonId());

		// Copy all extperson data to the newly created user.
		boolean backupOfExtDataComplete = true;
		// A failure to copy an item to the new person aborts the migration. A failure while
		// backing it up on the old person only clears backupOfExtDataComplete.
		for(ExtPersonData dataItem : dao.findByExample(example, conn)) {
			
			// Copy every item to the new user.
			try {
				dao.storeExtPersonData(newUserId2.getPersonId(), dataItem.getPersonDataTypeId(), new String[] {dataItem.getContent()}, orgId, conn);
			} catch (BoException e) {
				throw createInternalError("Cannot update ext person data with type '" + dataItem.getPersonDataTypeId() + "' of migrated secsign id", e);
			}
			
			// Try to backup the custom ext person data of the old user.
			try {
				// Get the description of the person data type.
				final PersonDataType pDatType = typeDao.findById(dataItem.getPersonDataTypeId(), conn);
				String description = pDatType != null ? pDatType.getDescription() : null;
				
				// If the description is null assume that the type was one of the default types.
				if(description == null) {
					// A type without a stored description falls back to the built-in name for its
					// ID.
					description = PersonDataType.getPersonDataTypeAsString(dataItem.getPersonDataTypeId().intValue());
				}
				
				// Try to get the backup ID.
				Long backupTypeId = typeDao.findTypeId(conn, "Migration Backup: " + description);
				// One backup type exists per description, for example "Migration Backup: Phone".
				// Later migrations reuse it, and its ID is read back from the object after
				// createType.
				if(backupTypeId == null) {
					// If the ID cannot be found create it.
					final PersonDataType newDatType = new PersonDataType();
					newDatType.setDescription("Migration Backup: " + description);
					newDatType.setCreatedBy(getSessionUserId());
					typeDao.createType(newDatType, orgId, conn);
					backupTypeId = newDatType.getId();
				}

				// Store the value of the type into the backup type.
				dao.storeExtPersonData(dataItem.getPersonId(), backupTypeId, new String[] {dataItem.getContent()}, orgId, conn);
				
				// Remove the data on the old user.
				dao.removeExtPersonData(dataItem, conn);
			} catch(Exception ex) {
				Logger.logException(ex, "Backup of ext person data type '" + dataItem.getDescription() + "' failed");
				backupOfExtDataComplete = false;
			}
		}
		
		// Delete ext person data shadow entries.
		long deletedShadowEntries = new ExtPersDatShadowDao(appContext, getAuthContext()).deleteShadowEntries(userId.getPersonId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deletedShadowEntries + " ext person data shadow entries.");
		
		// If the backup of the ext person data was not complete then all ext person data will be
		// deleted on the old user.
		if(!backupOfExtDataComplete) {
			Logger.logVerbose("Backup of ext person data failed. Delete all ext person data entries of migrated SecSignID '" + oldSecSignId + "'.");
			
			// Delete every ext person data entry of the person.
			ExtPersonData toDeleteExampleForAll = new ExtPersonData();
			toDeleteExampleForAll.setPersonId(userId.getPersonId());
			long deletedRows = dao.deleteExtPersonDataRows(toDeleteExampleForAll, conn);
			Logger.logVerbose("Deleted " + deletedRows + " ext person data entries.");
		}
		
		// Carry over status 6 ('to be activated') to the new user before the groups are copied.
		if(new UserStatusHistoryService(appContext, getAuthContext()).getLastUserStatusOfType(6, conn, userId.getId()) != null) {
			changeUserStatus(newUserId2.getId(), newUserId, null, 6, "Changed status to 'to be activated' because of migration", appContext, conn);
		}
		
		// Copy every user group of the user to the new user.
		UserGroupDao2 groupDao = new UserGroupDao2(appContext, getAuthContext());
		List<UserGroup> lookupGroups = groupDao.findByUserIdWithOptions(userId.getId(), false, false, conn);
		// A single group from another org aborts the migration with 403 unless foreign org groups
		// are allowed. Nameless and "Anonymous" groups are skipped.
		for(UserGroup group : lookupGroups) {
			addUserToGroup(group, newUserId2.getId(), appContext, conn);
		}
		
		// Lock the old SecSignID.
		InetAddress ipAddress = getClientAddress();
		String agent = accessChecker.getUserName();
		
		try {
			String reason = "User '" + oldSecSignId + "' was migrated to new user '" + newSecSignId + "'.";
			// The lock comes after all copying, so an exception before this point leaves the old
			// ID unlocked. The old session's org and user are passed as the acting party.
			getIdServerClient().lockSecSignId(
					oldUserId, 
					reason, 
					oldSessionOrgId, 
					oldSessionUserId, 
					null, 
					ipAddress, 
					agent, 
					conn);
		} catch(DatabaseException e) {
			throw createInternalError("Cannot lock SecSignID '" + oldSecSignId + "'", e);
		}

		// Delete user status shadows.
		final UserStatusShadowService userStateShadowSrv = new UserStatusShadowService(appContext, getAuthContext());
		deleted = userStateShadowSrv.deleteShadowsByUserAndOrg(oldUserId.getUserIdId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user status shadow entries.");

		// Log the use in the statistics.
		SecSignIdUseBl useBl = new SecSignIdUseBl(appContext, null);
		
		SecSignIDUse statisticsUse = new SecSignIDUse();
		statisticsUse.setSecSignIdId(newUserId.getId());
		statisticsUse.setUseType(Long.valueOf(33L));
		
		try {
			useBl.insert(statisticsUse, conn);
		} catch(Exception e) {
			// A failure here is thrown after the old ID has already been locked.
			throw createInternalError("Could not log the migration of a SecSignID in the database", e);
		}
		
		// Return the created secsign ids.
		return createdUsers;
	}
	
	/**
	 * Adds the user to the group. A group in a foreign org is allowed only when the server
	 * settings permit it, and otherwise gives 403. Nameless and "Anonymous" groups are skipped
	 * with a warning, and an existing membership counts as success.
	 */
	private final void addUserToGroup(UserGroup usergroup, Long userIdId, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
		Long orgId = getSessionOrgId();
		
		// A group with a null org matches only a null session org.
		if(!BooleanUtils.equalsNullSafe((Object) usergroup.getOrgId(), (Object) orgId)) {
			if(appContext.getServerSettings().isForeignOrgGroupAllowed()) {
				Logger.logInfo("User will be added to a group in another org. Usergroup org '" + usergroup.getOrgId() + "' and session org '" + orgId + "'.");
			} else {
				throw new ErrorCodeException("User will be added to a group in another org. Usergroup org '" + usergroup.getOrgId() + "' and session org '" + orgId + "'.", 403);
			}
		}
		
		if(usergroup.getName() == null) {
			Logger.logWarning("Found a group with no groupname. Group has ID :" + usergroup.getId());
			return;
		}
		if(usergroup.getName().equalsIgnoreCase("Anonymous")) {
			Logger.logWarning("Cannot insert a user into the anonymous group, since this group represents users that are anonymous. Will skip the group.");
			return;
		}
		
		UserRole userRole = new UserRole();
		userRole.setUserGroup(usergroup);
		userRole.setUserIdId(userIdId);
		
		UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, getAuthContext());
		try {
			userRoleDao.insert(userRole, conn);
		} catch(SQLException e) {
			// A duplicate membership is logged and treated as done. Other SQL errors are rethrown.
			if(userRoleDao.isDuplicateKeyViolation(e)) {
				Logger.logInfo("UserID " + userIdId + " is already member of user group " + usergroup.getName());
				return;
			} else {
				throw e;
			}
		} catch(BoException e) {
			throw createInternalError("Cannot update user group membership of user.", e);
		}
	}
	
	/**
	 * Requires the createSecSignId right. With tenantOrgId set, it also requires the addTenantUser
	 * right and a tenant check, and the user is created in the tenant org.
	 */
	protected final Map<String,Object> createSecSignId(AppContext appContext, Connection conn) throws ErrorCodeException {
		if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId", appContext, conn) ) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +  "' is not allowed to create secsignid.", 403);
		}
		
		// Parameter secsignid.
		final String secSignId        = getParameter("secsignid");
		final String extPersonIdParam = getParameter("extguid");
		
		final byte[] secretKey = resolveTotpSecret(secSignId);
		
		final LoginMethodRef loginMethod = new LoginMethodRef(LoginMethod2.DASHBOARD, "The user was created by: " + AccessChecker.getCurrentUserName());
		
		// A null profile makes createSecSignIdWithProfile build a default one.
		IdProfile newIdProfile = null;
		
		// Extract the org ID for the new user from session or tenant.
		Long orgId = getSessionOrgId();
		
		if(hasParameter("tenantOrgId")) {
			// Check if the user is allowed to add tenants.
			if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.TenantUsers.addTenantUser", appContext, conn) ) {
				throw new ErrorCodeException("User is not allowed to add tenant users", 403);
			}
			
			// Get the org of the tenant.
			final Long tenantOrgId = getLongValue("tenantOrgId");
			
			// Check if the tenant is correct.
			OrgTenantUtils.checkTenantOfOrg(tenantOrgId, getEffectiveOrgId(), conn);
			
			// Set the new org ID.
			orgId = tenantOrgId;
			Logger.logInfo("Creating a new user for the tenant " + tenantOrgId);
		}
		
		// Call internal creation.
		Map<String, Object> createdUsers = createSecSignIdWithProfile(
				secSignId, 
				orgId, 
				secretKey, 
				newIdProfile, 
				extPersonIdParam, 
				loginMethod, 
				appContext, 
				conn);
		
		return createdUsers;
	}
	
	/**
	 * Creates an ID in orgId, defaulting to the session org, optionally in group userGroupId. It
	 * sets an initial password and mails it. An ID in another org needs an extra right and ends up
	 * in that org's SysAdmin group.
	 */
	protected final Map<String,Object> createSecSignIdAsAdmin(Long orgId, Long userGroupId, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
		if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", appContext, conn) ) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +  "' is not allowed to create secsignid and set the new secsign id as admin.", 403);
		}
		if(orgId == null) {
			orgId = getSessionOrgId();
		}
		String loginMethodDescription = "Admin/Internal user";
		// Check if the usergroup/org is not the same as the session org.
		boolean isUserInOtherOrg = !orgId.equals(getSessionOrgId());
		if(isUserInOtherOrg) {
			loginMethodDescription = "Admin for another org";
			if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg", appContext, conn) ) {
				throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +  "' is not allowed to create secsignid in another org and set the new secsign id as admin.", 403);
			}
		}
		
		// Parameter secsignid.
		final String secSignId = getParameter("secsignid");
		
		final String extPersonIdParam = getParameter("extguid");
		
		// Create the loginMethodRef.
		LoginMethodRef loginMethod = new LoginMethodRef(LoginMethod2.OTHER, "User was created with a usergroup/userrole. (" + loginMethodDescription + ")");
		final byte[] secretKey            = null;
		final IdProfile idProfile         = null;
		
		// Call internal creation.
		Map<String, Object> createdUsers = createSecSignIdWithProfile(secSignId, orgId, secretKey, idProfile, extPersonIdParam, loginMethod, appContext, conn);
		
		Long newUserIdId      = null;
		
		Logger.logVerbose("Update user '" + secSignId + "' and set characteristics for 'intern' users by assign to usergroup with ID '" + userGroupId + "'.");
		
		final SecSignID newUserId = getSecSignId(secSignId, orgId, true, appContext, conn);
		newUserIdId = newUserId.getUserIdId();
		
		UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, getAuthContext());
		UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, getAuthContext());
		
		// Try to assign the group with the ID userGroupId as default group.
		UserGroup defaultGroup = null;
		if(userGroupId != null) {
			try {
				defaultGroup = userGroupDao.findByIdAndOrg(userGroupId, orgId, conn);
			} catch(Exception e) {
				// A lookup error gives 500; a missing group gives 400.
				throw new ErrorCodeException("No usergroup found with id '" + userGroupId + "': " + e.getMessage(), 500, e);
			}
			
			if(defaultGroup == null) {
				throw new ErrorCodeException("No usergroup found with id '" + userGroupId + "'.", 400);
			}
			
			// Assign the user to the group.
			addUserToGroup(defaultGroup, newUserIdId, appContext, conn);
		}
		
		// Add the created user in another org to the group SysAdmin.
		if(isUserInOtherOrg) {
			// Check if the user will became admin with the default group.
			Long sysAdminGrId = userGroupDao.findIdByName("SysAdmin", orgId, conn);

			// Check if SysAdmin group was found. Otherwise create it.
			if(sysAdminGrId == null ) {
				Logger.logWarning("The org with ID '" + orgId + "' does not have a SysAdmin usergroup. Create a new group.");
				
				UserGroup sysAdminGrp = new UserGroup();
				sysAdminGrp.setOrgId(orgId);
				sysAdminGrp.setName("SysAdmin");
				try {
					userGroupDao.insert(sysAdminGrp, conn);
				} catch (BoException | StatusException | SQLException e) {
					throw new ErrorCodeException("Cannot create SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
				}
			}
			
			// If the default group is not sys-admin then the user has to be added to the sys admin group.
			if( userGroupId == null || !userGroupId.equals(sysAdminGrId) ) {
				try {
					userRoleDao.addUserToSysAdminGroup(newUserId.getUserIdId(), conn);					
				} catch (StatusException | SQLException | BoException e) {
					throw new ErrorCodeException("Cannot add user to SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
				}
			}
		}
		
		// If a login type is given as parameter from frontend, update it
		if(hasParameter("logintype") || hasParameter("userlogintype")){
			updateLoginTypeById(secSignId, orgId, appContext, conn);
		}
		
		SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
		
		// Create a password and send it to the user.
		Logger.logVerbose("User will be sent an email with generated password to activate user '" + newUserId + "'.");
		String newPassword;
		String newUserPwd = getParameter("newuserpwd");
		// A given newuserpwd is used as is. Otherwise a password is generated.
		if (StringUtils.isNotEmpty(newUserPwd)) {
			newPassword = newUserPwd;
		} else {
			newPassword = getIdServerClient().generatePassword(secSignId, 2, getSessionOrgId(), conn);
		}
		try {
			secSignIdBL.setInitialPassword(newUserId, newPassword, conn);
		} catch (Exception e) {
			throw new ErrorCodeException("The password cannot be updated for '" + secSignId + "' to sent an email: " + e.getMessage(), 500, e);
		}

		// send email
		try {
			// A failed mail only adds a warning. The user and the password stay in place.
			EmailPatterns.createPattern(9, orgId)
			.addSecSignIdRecipient(newUserId)
			.withPlaceholder("SECSIGNID", secSignId)
			.withPlaceholder("USER_NAME",secSignId)
			.withPlaceholder("USER_PASSWORD",newPassword)
			.send(conn);
		} catch (Exception e) {
			Logger.logException(e, "Cannot send email to SecSign ID '" + secSignId + "'");
			addMessage("Cannot send email to SecSign ID '" + secSignId + "'. " +
					"Wrong email address in users profile? " +
					"(Original error message: " + e.getMessage() + ").");
		}

		initUserStatus(newUserId, isUserInOtherOrg, appContext, conn);
		
		return createdUsers;
	}
	
	/**
	 * Core creation: the name is lowercased, the profile validated, and the ID created without its
	 * own account mail. The method then stores the address, ext fields, groups and password,
	 * activates restoration and may send the created mail. Every failure surfaces as
	 * ErrorCodeException.
	 */
	private final Map<String,Object> createSecSignIdWithProfile(String username, Long orgId, byte[] secret, IdProfile idProfile, String extPersonId, LoginMethodRef loginMethod, AppContext appContext, Connection conn) throws ErrorCodeException {
		try {
			if(StringUtils.isEmpty(username)) {
				throw new ErrorCodeException("Cannot create a SecSignID with empty username.", 400);
			}
			
			String secSignId = username.toLowerCase();
			
			if(StringUtils.isEmpty(secSignId)) {
				throw new ErrorCodeException("Cannot create a SecSignID with empty username.", 400);
			}

			// Get the org ID.
			if(orgId == null) {
				Logger.logVerbose("Org ID of new user is null. Get the session/hostname org ID.");
				orgId = getEffectiveOrgId();
			}
			
			// Check if this is the very first user that is being created.
			boolean isFirstUser = false;
			// Both counts are taken before the new ID is created. A server with no SecSign IDs and
			// no certificate users makes this call the first user.
			if(countSecSignIds(conn) < 1 && countCertificateUsers(conn) < 1) {
				isFirstUser = true;
			}
			
			Logger.logInfo("Create" + (isFirstUser ? " the first" : "") + " secsign id with new name '" + secSignId + "'.");

			// Build the idProfile.
			IdProfile finalIdProfile = null == idProfile ? getIdProfileForNew((Collection) null) : idProfile;

			final IdProfileService idProfSrv = new IdProfileService(appContext, getAuthContext());
			// Validation runs before creation, so an invalid profile creates nothing.
			idProfSrv.validate(finalIdProfile, null, orgId, conn);

			// The created mail is decided and sent further down.
			boolean sendCreateAndUpdateEmail = false; // No new user account email!
			Long loggedInUserId               = getSessionUserId();
			
			getIdServerClient().createSecSignId(secSignId, null, orgId, finalIdProfile, sendCreateAndUpdateEmail, secret, false, extPersonId, loggedInUserId, loginMethod, conn);
			Logger.logInfo("Created SecSign ID with username '" + secSignId + "' in org '" + appContext.orgNameOf(orgId, conn) + "'.");
			
			final Map<String,Object> createdUsers = new HashMap<>();
			createdUsers.put("secsignid", secSignId);
			
			// Get the SecSign ID data so the user profile can be updated.
			final SecSignID userId = getSecSignId(secSignId, orgId, true, appContext, conn);
			
			// Get the user profile so that this one can be updated.
			final IdProfileDao profileDao = new IdProfileDao(appContext, getAuthContext());
			final IdProfile toBeUpdated2 = new IdProfile();
			toBeUpdated2.setUserIdId(userId.getUserIdId());
			// Writes the profile again onto the created user's row, selected by its user ID.
			profileDao.replaceBo(finalIdProfile, toBeUpdated2, conn);
			
			// Store shipping address if exists.
			JsonMap data = getRequest().getAddressData();
			if(data != null && data.has("shippingaddress")) {
				JsonMap shippingaddress = data.getObject("shippingaddress");
				
				String co      = shippingaddress.getString("co");
				String addr1st = shippingaddress.getString("address1");
				String addr2nd = shippingaddress.getString("address2");
				String zip     = shippingaddress.getString("zip");
				String city    = shippingaddress.getString("city");
				String country = shippingaddress.getString("country");
				
				// Check if the shipping address data is set.
				// If all data is null or empty then nothing will be stored because there is no given address.
				if(StringUtils.isNotEmpty(addr1st) || StringUtils.isNotEmpty(zip) || StringUtils.isNotEmpty(city)) {
					// Create useful services.
					final UserIdService2 userIdSrv = new UserIdService2(appContext, this.getAuthContext());
					final Person person = this.getPersonTable(userId.getUserIdId(), appContext, conn);
					final ContactBl contactSrv = new ContactBl(appContext, this.getAuthContext());
					
					// Try to find the shipping address contact.
					Contact contact = person.getContact(ContactType.SHIPPING_ADDRESS);

					// If the contact is null create a new contact.
					if(contact == null) {
						contact = new Contact();
						contact.setPerson(person);
						contact.setContactType(ContactType.SHIPPING_ADDRESS);
					}
					
					contact.setCo(co);
					contact.setAddress1(addr1st);
					contact.setAddress2(addr2nd);
					contact.setZip(zip);
					contact.setCity(city);
					contact.setCountryId(userIdSrv.getCountryId(country, conn));
					
					// Insert the new shipping address but only if not already existing.
					if(null == contact.getId()) {

						// Insert the shipping address.
						contactSrv.insertContact(contact, conn);
						Logger.logVerbose("Inserted contact " + contact + " for SecSignID '" + secSignId + "'");
					} else {
						// Update the shipping address.
						contactSrv.updateContact(contact, conn);
						Logger.logVerbose("Updated contact " + contact + " for SecSignID '" + secSignId + "'");
					}
				}
			}
			
			// Store external ID if parameter extpersonid is set.
			String extPersonIdParameter = getParameter("extpersonid");
			SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
			// Each ext field is stored twice: once by user ID and once by name in the effective
			// org. A null parameter means absent, while an empty string is still stored.
			if(extPersonIdParameter != null) {
				storeExtFieldById(userId.getUserIdId(), 14, new String[] {extPersonIdParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 14, new String[] {extPersonIdParameter}, conn);
			}

			// ExtPersonData Param extcustomerid.
			String extCustomerIdParameter = getParameter("extcustomerid");
			if(extCustomerIdParameter != null) {
				storeExtFieldById(userId.getUserIdId(), 15, new String[] {extCustomerIdParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 15, new String[] {extCustomerIdParameter}, conn);
			}

			// ExtPersonData Param exteppnshibboleth.
			String exteppnshibbolethParameter = getParameter("exteppnshibboleth");
			if(exteppnshibbolethParameter != null) {
				storeExtFieldById(userId.getUserIdId(), 16, new String[] {exteppnshibbolethParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 16, new String[] {exteppnshibbolethParameter}, conn);
			}

			// ExtPersonData Param extemployeeno.
			String exteppnemployeeNoParameter = getParameter("extemployeeno");
			if(exteppnemployeeNoParameter != null) {
				storeExtFieldById(userId.getUserIdId(), 17, new String[] {exteppnemployeeNoParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 17, new String[] {exteppnemployeeNoParameter}, conn);
			}

			// Set the groups of the new user.
			if(this.hasParameter("groupsToAdd")) {
				List<String> groups = this.getStringList("groupsToAdd");
				
				if(!groups.isEmpty()) {
					SecPkiSessionRegistry.getInstance().getGroupService().addGroups(userId.getUserIdId(), groups, true, false, orgId, getAuthContext());
				}
			}

			// Support to set LoginMethod via rest API
			if(this.hasParameter("loginMethod")) {
				List<String> loginMethods = new LinkedList<>();
				List<Long> logins = this.getLongList("loginMethod");
				for(Long auth : logins) {
					// Groups for each login type are looked up in the session org, but they are
					// added in orgId.
					UserGroup[] groups = UserGroupLookup.getUserGroupsForLoginType(getSessionOrgId(), conn, auth);
					
					for(UserGroup group : groups) {
						loginMethods.add(group.getName());
					}
				}
				if(!loginMethods.isEmpty()) {
					SecPkiSessionRegistry.getInstance().getGroupService().addGroups(userId.getUserIdId(), loginMethods, true, false, orgId, getAuthContext());
				}
			}
			
			// Set a new password.
			String newPwd = getParameter("newpwd");
			// A generated password is used only when generatepwd is true and newpwd is empty. A
			// given newpwd always wins.
			boolean forceReset = Boolean.parseBoolean(getParameter("generatepwd"));
			boolean generatedPwd = false;
			int loginType = 2;
			
			if(forceReset && StringUtils.isEmpty(newPwd)) {
				newPwd = getIdServerClient().generatePassword(secSignId, loginType, orgId, conn);
				generatedPwd = true;
			}
			
			// The policy is checked before anything is stored. A rejected password ends creation
			// with 400 after the ID already exists.
			if(StringUtils.isNotEmpty(newPwd)) {
				// Make sure that the password is allowed.
				boolean isPwdSecure = getIdServerClient().checkPasswordPolicy(newPwd, null, userId.getUserName(), userId.getUserIdId(), 2, getSessionOrgId(), conn);
			
				if(!isPwdSecure) {
					Logger.logVerbose("The password for the new user '" + userId.getUserName() + "' is not allowed according to password policy. Creation will be aborted!");
					throw new ErrorCodeException("The password of the new user is not allowed according to the current Password-Policy!", 400);
				}
				
				// Store a new password.
				storePassword(userId, newPwd, generatedPwd, loginType, appContext, conn);
				
				// Activate the password.
				try {
					// The login type is changed only when a password was stored.
					secSignIdBL.updateLoginType(userId, Integer.valueOf(2), conn);
				} catch(DatabaseException e) {
					throw createInternalError("Cannot update login type of SecSignID '" + secSignId + "'", e);
				}
			}
			
			// Only the first user with a password has its reset flag cleared. A failure is logged
			// and creation still succeeds.
			if(isFirstUser && StringUtils.isNotEmpty(newPwd)) {
				// Disable the password reset flag of the first user so that the given password can be used.
				SecSignID where = new SecSignID();
				where.setUserIdId(userId.getUserIdId());
				SecSignID set = new SecSignID();
				set.setResetPassword(Boolean.FALSE);
				
				try {
					secSignIdBL.updateObjectWhere(set, where, conn);
				} catch (Exception e) {
					Logger.logException(e, "Failed to disable the password reset flag for the freshly created super admin.");
				}
			}
			
			// Get the user config of the org.
			final UserConfig orgConf = loadUserConfig(orgId, appContext);
			
			// Decide whether a "created" email is sent.
			String restorecode = getParameter("restorecode");
			boolean sendCreatedMail;
			
			// The first user's mail depends only on the global setting. suppressmail is ignored
			// for the first user.
			if(isFirstUser) {
				sendCreatedMail = appContext.getMailSettings().isFirstUserMailEnabled();
			} else {
				// The mail will be sent if notifications are enabled for the org
				// or if a password but no restore code is given.
				sendCreatedMail = BooleanUtils.isExactlyTrue(orgConf.getSendCreatedMail())
						  	   || (StringUtils.isEmpty(restorecode) && !StringUtils.isEmpty(newPwd));
			}
			
			// Check if the user would not like to suppress the email.
			if(!isFirstUser && hasParameter("suppressmail") && Boolean.parseBoolean(getParameter("suppressmail"))) {
				sendCreatedMail = false;
			}
			
			// Activate the restoration if it is enabled by user config or if a restore code
			// or an email address is given.
			if(BooleanUtils.isExactlyTrue(orgConf.getActivateRestoratn()) 
			   || !StringUtils.isEmpty(restorecode) 
			   || !StringUtils.isEmpty(finalIdProfile.getEmailAddress())) {
				String reason = "";
				if(BooleanUtils.isExactlyTrue(orgConf.getActivateRestoratn())) {
					reason = " because automatically activation restoration is enabled by user config for org '" + orgConf.getOrgId() + "'.";
				} else if(finalIdProfile.getEmailAddress() != null) {
					reason = " because an email address (" + finalIdProfile.getEmailAddress() + ") is found in user profile.";
				}
				
				Logger.logInfo("Activating Restoration and Updating ID Profile for " + secSignId + reason);
				Map<String,Object> additions = setRestoration(userId, finalIdProfile.getEmailAddress(), restorecode, true, false, true, appContext, conn);
				createdUsers.putAll(additions);
			}
			
			// Send the "created" email.
			if(sendCreatedMail && StringUtils.isNotEmpty(finalIdProfile.getEmailAddress()) ) {
				String emailAddress = new SecSignIdBL(appContext, getAuthContext()).getEmailAddress2(userId, conn);

				final String token = new UserIdOtpDao(appContext, getAuthContext()).generateOtpForUserMail(
						userId.getUserIdId(), emailAddress, orgId, conn
				);

				final Map<String, String> tags = new HashMap<>();
				tags.put("SECSIGNID", secSignId);
				tags.put("USER_NAME", secSignId);
				// USER_PASSWORD is null when no password was given or generated.
				tags.put("USER_PASSWORD", newPwd);

				// set new provided server name
				tags.put("ID_SERVER_SERVICE_NAME", getServerName(orgId, conn));
				tags.put(
						"ID_SERVER_URL",
						UrlBuilder.forOrg(orgId).withBasePath(DashboardLoginRouter.loginPath()).withParam("otp", token).build()
				);

				try {
					EmailPatterns.createPattern(9, orgId)
					.addSecSignIdRecipient(userId)
					.withPlaceholders(tags)
					.send(conn);
				} catch(Exception e) {
					Logger.logException(e, "Cannot send email to SecSign ID '" + secSignId + "'");
					addMessage("Cannot send email to SecSign ID '" + secSignId + "'. " +
							"Wrong email address in users profile? " +
							"(Original error message: " + e.getMessage() + ").");
				}
			}
			
			Logger.logInfo("Successfully created the SecSign ID '" + secSignId + "' in org '" + appContext.orgNameOf(orgId, conn) + "'.");
			return createdUsers;
		} catch (JsonDataException e) {
			throw new ErrorCodeException("SecSign ID shall be created but posted json data could not be parsed: " + e.getMessage(), 400, e);
		} catch (Exception e) {
			Logger.logException(e);
			// DatabaseException maps to 400 and every other exception to 500. JsonDataException is
			// caught above with 400.
			int code = e instanceof DatabaseException ? 400 : 500;
			throw new ErrorCodeException("SecSign ID cannot be created: " + e.getMessage(), code, e);
		}
	}
	
	/**
	 * Creates the first user in the effective org with a default profile and no secret. The
	 * statistics cache is cleared only when an ErrorCodeException is thrown.
	 */
	protected final Map<String, Object> createFirstSecSignId(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
		// Parameter secsignid.
		final String secSignId        = getParameter("secsignid");
		final String extPersonIdParam = getParameter("extguid");
		
		try {
			final Long orgId = getEffectiveOrgId();
			
			// Call internal creation for the first user.
			Map<String, Object> createdUsers = createSecSignIdWithProfile(
					secSignId, 
					orgId,
					null, 
					null, 
					extPersonIdParam, 
					new LoginMethodRef(LoginMethod2.OTHER, "First user in SecSign ID server"), 
					appContext, 
					conn);

			// If a login type is given as parameter from frontend, update it
			if(hasParameter("logintype")) {
				// Only "logintype" triggers the update here. The admin path also accepts
				// "userlogintype".
				updateLoginTypeById(secSignId, orgId, appContext, conn);
			}
			
			return createdUsers;
		} catch(ErrorCodeException e) {
			// Clear the user statistics cache.
			SecSignIdWebServer.clearStatisticsCache();
			throw e;
		}
	}
}
