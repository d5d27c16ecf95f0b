package seltato;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Access to users' SecSign IDs.
 * This resource supports methods to
 *  * list all SecSign ID users in the calling organization
 *  * find a specific user by his/her SecSign ID
 */
public class SecSignIdRestResource extends RestResourceBase{ 
	
	/**
	 * Get the list of SecSign ID users of the session organization, filtered by the request
	 * parameters status, name, mobilephonenrset and sigimagesset.
	 *
	 * @param onlyRAUsersAllowed if set, only users who are members of a user group accessible by the
	 *        session user's registration authority admin group are returned
	 */
	final Map<String, Object> getUserList(boolean onlyRAUsersAllowed, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
		long startTime = System.currentTimeMillis();
		logger.logInfo("Get list of all SecSign ID users.");
		Map<String, Object> result = new LinkedHashMap<>();
		Long startIndex = getResultListStartIndex();
		Long maxLen = getResultListMaxLen();
		String sortColumn = getSortColumn("DateCreated");
		boolean ascending = isSortAscending(false);
		StringBuilder filterDescription = new StringBuilder();
		Long statusTypeId = null;
		String statusParam = StringUtils.nullIfEmpty(getParameter(new String[]{"status"}));
		if(statusParam != null) {
			statusTypeId = Long.decode(statusParam);
			filterDescription.append("'").append("status").append("=").append(statusTypeId).append("'");
		}
		String nameFilter = StringUtils.nullIfEmpty(getParameter(new String[]{"name"}));
		if(nameFilter != null) {
			nameFilter = StringUtils.normalize(nameFilter).toLowerCase();
			filterDescription.append("'").append("name").append("=").append(nameFilter).append("'");
		}
		String mobilePhoneNrSetParam = StringUtils.nullIfEmpty(getParameter(new String[]{"mobilephonenrset"}));
		Boolean mobilePhoneNrSet = null;
		if(mobilePhoneNrSetParam != null) {
			mobilePhoneNrSet = Boolean.valueOf(mobilePhoneNrSetParam);
			filterDescription.append("'").append("mobilephonenrset").append("=").append(mobilePhoneNrSet).append("'");
		}
		String sigImagesSetParam = StringUtils.nullIfEmpty(getParameter(new String[]{"sigimagesset"}));
		Long sigImagesSet = null;
		if(sigImagesSetParam != null) {
			sigImagesSet = Long.decode(sigImagesSetParam);
			filterDescription.append("'").append("sigimagesset").append("=").append(sigImagesSet).append("'");
		}
		Long orgId = getSessionOrgId();
		SecSignIdUseService secSignIDToUserIdService = new SecSignIdUseService(appContext, getAuthContext());
		AllSecSignIDUse bo = new AllSecSignIDUse();
		bo.setOrgId(orgId);
		List<GenericUserGroup> adminGroups;
		Map<Long, DirectoryGroup> directoryServiceGroupsByGenericUserGroupID;
		if(onlyRAUsersAllowed) {
			addRaLdapFilter(bo, conn);
			RegistAuthDao regAuthDao = new RegistAuthDao(appContext, null);
			try {
				adminGroups = regAuthDao.findAdminUserGroups(getSessionUserId(), getSessionOrgId(), accessChecker, conn);
			} catch (Exception e) {
				throw new ErrorCodeException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: "+e.getMessage(), 500, e);
			}
			logger.logTrace("The session user is allowed to find members of the usergroups: "+adminGroups);
			Set<DirectoryGroup> authorityUsers;
			try {
				authorityUsers = UserGroupResolver.create(accessChecker, getSessionOrgId()).getGroupDirectory().loadGroups(conn, true);
			} catch (StatusException se) {
				throw new ErrorCodeException("Could not instantiate the directory services to check if found SecSign IDs are members of a user group to which the registration authority has access to whose admin group the current user belongs: "+se.getMessage(), 500, se);
			}
			directoryServiceGroupsByGenericUserGroupID = new HashMap<>();
			for(DirectoryGroup directoryGroup : authorityUsers) {
				directoryGroup.getGenericUserGroupId().ifPresent(id -> directoryServiceGroupsByGenericUserGroupID.put(id, directoryGroup));
			}
		} else {
			adminGroups = null;
			directoryServiceGroupsByGenericUserGroupID = null;
		}
		if(statusTypeId != null) {
			bo.setUserStatusTypeId(statusTypeId);
		}
		try {
			if(nameFilter != null) {
				SecSignIdUseService.addNameCondition(nameFilter, NameMatchMode.DEFAULT, bo);
			}
			if(mobilePhoneNrSet != null) {
				int patternType = 2;
				if(!mobilePhoneNrSet) {
					patternType = 1;
				}
				bo.addPatternCondition("mobilPhoneNr", patternType);
			}
			if(sigImagesSet != null) {
				SigImg sigImgPresent = new SigImg();
				sigImgPresent.setSigImgId(Long.valueOf(1L));
				SigImg sigImgFilter = new SigImg();
				sigImgFilter.setJoinTemplate(sigImgPresent);
				sigImgFilter.addJoinedClass("SigImg");
				switch(sigImagesSet.intValue()) {
				case 1:
					bo.addPatternCondition("userIdId", 13, sigImgFilter);
					break;
				case 2:
					sigImgFilter.setJoinClassNames(new String[]{"SigImg"});
					sigImgFilter.setInverted(Boolean.TRUE);
					bo.addPatternCondition("userIdId", 13, sigImgFilter);
					break;
				case 3:
					bo.addPatternCondition("userIdId", 12, sigImgFilter);
					break;
				case 4:
					sigImgFilter.setJoinClassNames(new String[]{"SigImg"});
					sigImgFilter.setInverted(Boolean.TRUE);
					bo.addPatternCondition("userIdId", 12, sigImgFilter);
					break;
				default:
					break;
				}
			}
		} catch(Exception e) {
			throw new ErrorCodeException("Could not create filter pattern for secsign id list: "+e.getMessage(), 500, e);
		}
		bo.setSortOrder(sortColumn.trim()+" "+(ascending ? "ASC" : "DESC"));
		if(null != maxLen) {
			long maxBoNr = maxLen;
			if(null != startIndex) {
				maxBoNr += startIndex;
			}
			bo.setMaxBoNr(maxBoNr);
			progressTotal = maxBoNr;
		} else {
			progressTotal = 100L;
		}
		progressCount = 0L;
		progressMessage = "Query database for matching SecSign IDs";
		long queryStartTime = System.currentTimeMillis();
		List<AllSecSignIDUse> matches = secSignIDToUserIdService.list(bo, conn);
		logger.logVerbose("Found "+matches.size()+" SecSignIDs in database with filter "+filterDescription+" in "
				+(System.currentTimeMillis() - queryStartTime)+"ms.");
		if(matches.isEmpty()) {
			return result;
		}
		progressTotal = matches.size();
		progressMessage = "Query database for number of matching SecSign IDs";
		long overallCount;
		if(null != maxLen && maxLen <= matches.size()) {
			// The result list was cut off: count all matches without limit and sort order.
			bo.setMaxBoNr(0L);
			bo.setSortOrder(null);
			try {
				overallCount = secSignIDToUserIdService.count(bo, conn);
			} catch(Exception e) {
				logger.logException(e);
				overallCount = matches.size();
			}
			logger.logVerbose("The query for SecSignIDs has "+overallCount+" results but only the first "+maxLen+" will be returned.");
		} else {
			overallCount = matches.size();
		}
		long firstIndex = 0L;
		if(null != startIndex) {
			if(startIndex > overallCount) {
				// Start at the beginning of the last page.
				long pageSize = maxLen == null ? defaultResultListMaxLen : maxLen;
				startIndex = overallCount / pageSize * pageSize;
			} else if(startIndex < 0L) {
				startIndex = 0L;
			}
			firstIndex = startIndex;
		}
		long index = 0L;
		long matchCount = 0L;
		for(AllSecSignIDUse match : matches) {
			if(index >= firstIndex) {
				String userName = match.getUserName();
				progressCount += 1L;
				boolean isAccessible = false;
				if(onlyRAUsersAllowed) {
					for(GenericUserGroup hierarchGroup : adminGroups) {
						DirectoryGroup selDirectoryGroup = directoryServiceGroupsByGenericUserGroupID.get(hierarchGroup.getGenericUserGroupId());
						if(null == selDirectoryGroup) {
							throw new ErrorCodeException("Could not check if the matching local user '"+userName+"', '"
									+match.getEmailAddress()+" is member of the generic user group "+hierarchGroup.getGenericUserGroupId()
									+" since there is no directory service group for it.", 500);
						}
						if(selDirectoryGroup.hasMember(userName, null, conn)) {
							isAccessible = true;
							break;
						}
					}
				}
				if(!isAccessible && onlyRAUsersAllowed) {
					logger.logVerbose("The matching local user '"+userName+"', '"+match.getEmailAddress()
							+"' is not member of any user group which the session user's registration authority admin group can access and will not be presented to him.");
				} else {
					progressMessage = "Create response for "+userName;
					Map<String, Object> entry = new HashMap<>();
					entry.put("name", userName);
					UserStatus status = new UserStatus();
					status.setUserStatusTypeId(match.getUserStatusTypeId());
					entry.put("status", createStatusMap(status, appContext, conn, false));
					Map<String, Object> idProfile = new HashMap<>();
					idProfile.put("firstname", match.getFirstName());
					idProfile.put("lastname", match.getLastName());
					idProfile.put("emailaddress", match.getEmailAddress());
					idProfile.put("mobilphonenr", match.getMobilPhoneNr());
					idProfile.put("datecreated", match.getDateCreated());
					idProfile.put("lastlogindate", match.getLastLoginDate());
					idProfile.put("useridid", match.getUserIdId());
					if(match.getLastLoginDate() != null) {
						idProfile.put("lastlogindatetime", match.getLastLoginDate().getTime());
					} else {
						idProfile.put("lastlogindatetime", 0);
					}
					entry.put("idprofile", idProfile);
					result.put(userName.toLowerCase(), entry);
					matchCount += 1L;
				}
			}
			index += 1L;
			if(index % 200L == 0L) {
				logger.logVerbose("So far "+matchCount+" SecSignIDs search results match the query.");
			}
		}
		if(isFeatureEnabled(Feature.SHADOWS, appContext, conn)) {
			for(UserStatusShadow shadow : new UserStatusShadowDao(appContext, getAuthContext()).findByOrgId(orgId, conn)) {
				SecSignID affectedSecSignId = shadow.getAffectedSecSignId();
				if(affectedSecSignId != null) {
					Map entry = (Map) result.get(affectedSecSignId.getName().toLowerCase());
					if(entry != null) {
						((Map) entry.get("status")).put("shadow", createStatusShadowMap(shadow, appContext, conn, false));
					}
				}
			}
			for(SecSignIDShadow shadow : new SecSignIDShadowDao(appContext, getAuthContext()).findByOrgId(orgId, conn)) {
				String shadowSecSignId = shadow.getSecSignIdName();
				if(BoolUtil.isTrue(shadow.getActive())) {
					Map entry = (Map) result.get(shadowSecSignId.toLowerCase());
					if(entry != null) {
						entry.put("shadow", toJsonString(shadow));
					}
				}
			}
		}
		logger.logVerbose("Overall "+matchCount+" SecSign IDs search results match the query.");
		if(isExtendedResult()) {
			result.put("overallResultCount", overallCount);
			result.put("resultListMaxLen", maxLen);
			result.put("resultListStartIndex", startIndex);
			boolean mayUpdateUserStatus = accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", appContext, conn);
			boolean mayBlock = mayUpdateUserStatus || accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", appContext, conn);
			boolean mayUnblock = mayUpdateUserStatus || accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", appContext, conn);
			result.put("blockSecSignID", mayBlock);
			result.put("unblockSecSignID", mayUnblock);
		}
		long duration = System.currentTimeMillis() - startTime;
		logger.logInfo("REST '"+getRestPath()+"/getUserList' ("+overallCount+" secsignids) in "+duration+" milliseconds processed.");
		return result;
	}
	
	private final boolean isAccessibleByRaAdmin(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		Objects.requireNonNull(secSignID, "The SecSign ID to check for access by the registration authority admin is null.");
		Long orgId = getSessionOrgId();
		SecSignIdUseService secSignIDToUserIdService = new SecSignIdUseService(AppContext.getInstance(), getAuthContext());
		AllSecSignIDUse bo = new AllSecSignIDUse();
		bo.setOrgId(orgId);
		bo.setUserIdId(secSignID.getUserIdId());
		addRaLdapFilter(bo, conn);
		long count = secSignIDToUserIdService.count(bo, conn);
		if(count > 1) {
			throw new StatusException("Found "+count+" SecSign IDs for userId "+secSignID.getUserIdId()+" to check for access by the registration authority admin instead of 0 or 1.");
		} else if(count < 1) {
			logger.logTrace("The userId "+secSignID.getUserIdId()+" is not accessible by the registration authority admin according to the database check.");
			return false;
		}
		
		RegistAuthDao regAuthDao = new RegistAuthDao(AppContext.getInstance(), getAuthContext());
		List<GenericUserGroup> adminGroups;
		try {
			adminGroups = regAuthDao.findAdminUserGroups(getSessionUserId(), getSessionOrgId(), accessChecker, conn);
		} catch (Exception e) {
			throw new StatusException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: "+e.getMessage(), e);
		}
		logger.logTrace("The session user is allowed to access members of the usergroups: "+adminGroups);
		Set<DirectoryGroup> authorityUsers = UserGroupResolver.create(accessChecker, getSessionOrgId()).getGroupDirectory().loadGroups(conn, true);
		
		Map<Long, DirectoryGroup> directoryServiceGroupsByGenericUserGroupID = new HashMap<>();
		authorityUsers.forEach(d -> d.getGenericUserGroupId().ifPresent(id -> directoryServiceGroupsByGenericUserGroupID.put(id, d)));
		boolean isAccessible = false;
		for(GenericUserGroup hierarchGroup : adminGroups) {
			DirectoryGroup selDirectoryGroup = directoryServiceGroupsByGenericUserGroupID.get(hierarchGroup.getGenericUserGroupId());
			if(null == selDirectoryGroup) {
				throw new StatusException("Could not check if the SecSign ID '"+secSignID.getName()+"', is member of the generic user group "+hierarchGroup.getGenericUserGroupId()+" since there is no directory service group for it.");
			} else if(selDirectoryGroup.hasMember(secSignID.getName(), null, conn)) {
				isAccessible = true;
				break;
			}
		}
		if(!isAccessible) {
			logger.logVerbose("The SecSign ID '"+secSignID.getName()+"', ' is not member of any user group which the session user's registration authority admin group can access.");
		}
		return isAccessible;
	}
	
	/**
	 * Add conditions based on the limitations of the RA of the session user.
	 */
	private final void addRaLdapFilter(AllSecSignIDUse secSignIDToUserId, Connection conn) throws StatusException {
		Long userId = getSessionUserId();
		logger.logTrace("Get only user's who came from the LDAP directories assigned to a registration authority of whose administrator's usergroup the userId "+userId+" is member.");
		Long orgId = getSessionOrgId();
		UserGroupResolver directories = AppContext.getInstance().getDirectoryServices(orgId);
		
		boolean logSearchResults = false;
		
		Set<Long> properUserGroupIDs = new HashSet<>();
		for(DirectoryGroup group : directories.findGroupsOfUser(userId, conn, logSearchResults)) {
			logger.logVerbose("RA LDAP search limit: The userId "+userId+" is member of the group "+group+".");
			Optional<Long> generatingID = group.getGenericUserGroupId();
			if(generatingID.isPresent()) {
				properUserGroupIDs.add(generatingID.get());
			} else {
				logger.logError("RA LDAP search limit: The userId "+userId+" is member of the group "+group+" which lacks a generic user group ID.");
			}
		}
		if(properUserGroupIDs.isEmpty()) {
			properUserGroupIDs.add(-1L);
		}
		RegistAuth registAuthBO = new RegistAuth();
		try {
			registAuthBO.addPatternCondition("adminUserGroupID", 12, properUserGroupIDs);
		} catch (BoException be) {
			throw new StatusException("Cannot set pattern IN condition for adminUserGroupID to find smartcard profiles for userIdId '"+userId+"' in org with ID '"+orgId+"': "+be.getMessage(), be);
		}
		RegistAuth registationAuthority2 = new RegistAuth();
		registationAuthority2.setLdapDirUsed(Long.valueOf(1L));
		
		registAuthBO.addJoinedClass("RegistAuth");
		registAuthBO.setJoinTemplate(registationAuthority2);
		RegAuthExtLdapDr authorityLdapDirectory = new RegAuthExtLdapDr();
		try {
			authorityLdapDirectory.addPatternCondition("REGISTAUTHID", 12, registAuthBO);
		} catch (BoException be) {
			throw new StatusException("Cannot set pattern IN condition for registAuthId to find SecSign IDs in the LDAP directories of the registration authorities in whose admin user groups the userIdId '"+userId+"' in org with ID '"+orgId+" is member': "+be.getMessage(), be);
		}
		
		RegAuthExtLdapDr authLdapDrPresent = new RegAuthExtLdapDr();
		authLdapDrPresent.setLdapDirUsed(Long.valueOf(1L));
		
		authorityLdapDirectory.addJoinedClass(RegAuthExtLdapDr.class.getSimpleName());
		authorityLdapDirectory.setJoinTemplate(authLdapDrPresent);
		try {
			secSignIDToUserId.addPatternCondition("extldapdirid", 12, authorityLdapDirectory);
		} catch(Exception e) {
			throw new StatusException("Cannot set pattern IN condition for extldapdirid to find SecSign IDs in the LDAP directories of the registration authorities in whose admin user groups the userIdId '"+userId+"' in org with ID '"+orgId+" is member': "+e.getMessage(), e);
		}
	}
	
	private final Map<String, Object> querySecSignId(String secsignid, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
		boolean isAllowedToKnowIfUserExists = false;
		if(null != accessChecker) {
			isAllowedToKnowIfUserExists = secsignid.equalsIgnoreCase(accessChecker.getSessionSecSignId()) 
				|| accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetails", appContext, conn);
		}
		if(hasParameter("exist")) {
			// Without a session user, the SecSign ID cannot exist if there are neither SecSign IDs nor certificate users.
			boolean noUsersExist = false;
			if(null == accessChecker) {
				noUsersExist = this.countSecSignIds(conn) < 1 && this.countCertificateUsers(conn) < 1;
			}
			if(noUsersExist) {
				Map<String, Object> result = new HashMap<>();
				result.put("secsignid", secsignid);
				result.put("exist", Boolean.FALSE);
				return result;
			}
			if(!isAllowedToKnowIfUserExists && !accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.checkSecSignExists", appContext, conn)) {
				throw new ErrorCodeException("User is not allowed to check whether SecSign ID '"+secsignid+"' exists.", 403);
			}
			return checkSecSignIdExists(secsignid, appContext, conn);
		}
		
		if(hasParameter("createqrcode")) {
			return getAppCreationQrCode(secsignid, getEffectiveOrgId(), appContext, conn);
		}
		
		if(hasParameter("totpallowed")) {
			return getTotpAllowed(secsignid, appContext, conn);
		}

		SecSignID secSignID = loadSecSignId(secsignid, appContext, conn);
		UserId userId = loadUserId(secSignID.getUserIdId(), false, appContext, conn);
		if(userId == null || ! userId.getOrgId().equals(getSessionOrgId())) {
			// This resource does not exist.
			throw new ErrorCodeException("No SecSign ID '"+secsignid + "'", 404);
		}
		return getSecSignIdDetails(secSignID, appContext, conn);
	}

}
