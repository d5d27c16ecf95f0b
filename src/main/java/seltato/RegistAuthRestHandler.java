/*
 * Serves REST requests on registration authorities scoped to the caller's session org. GET returns
 * either the org's authorities (all of them or only active ones) or the full details of one. POST
 * updates an existing authority or creates a new one. DELETE removes a list of IDs. Each operation
 * first checks its permission with AccessChecker, and ID-based ones then confirm through
 * requireInSessionOrg that the authority belongs to the session org. createFromRequest turns
 * request parameters into an authority plus link objects, which update and create persist. The
 * chosen operation stores its result in the inherited resultMap, which getTemplateBuilder later
 * renders into HTML.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Assignment lists (certificate profiles, smartcard profiles, external LDAP directories, generic
 * user groups) are kept as link rows keyed by the authority ID, and updates replace a whole list
 * at a time.
 */
public class RegistAuthRestHandler extends RestRequestHandler
{
	/**
	 * With redirect enabled, the first path parameter chooses between the active-only list and the
	 * details of one ID. Without it, every authority of the session org is listed.
	 */
	@Override
        protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
    	if (isRedirectEnabled())
    	{
    		// The keyword is compared case-insensitively before the parameter is read as a number,
    		// so "ActiveOnly" or "activeonly" selects the list and is never taken as an ID.
    		if (getParam(0).equalsIgnoreCase("ActiveOnly"))
    		{
    			resultMap = getList(true, appContext, connection);
    		}
    		else
    		{
    			resultMap = getDetails(getParamLong(0), appContext, connection);
    		}
    	}
    	else
    	{
			resultMap = getList(false, appContext, connection);
    	}
	}

	/**
	 * With redirect enabled, the first path parameter is the ID to update and the response is that
	 * authority's re-read details. Otherwise the request body describes a new authority.
	 */
	@Override
        protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			resultMap = update(getParamLong(0), appContext, connection);
		}
		else
		{
			resultMap = create(appContext, connection);
		}
	}

	/**
	 * Deletion only works through the redirected path, whose first parameter carries the IDs. A
	 * request without it fails as a wrong parameter count.
	 */
	@Override
        protected void executeDelete(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			delete(getParamLongArray(0), appContext, connection);
		}
		else
		{
			throw wrongParameterCountError();
		}
	}

	/**
	 * Does one of six kinds of update, selected by the "update" parameter: status, certprofiles,
	 * smartcardprofiles, extldapdirs, genericgroups, or (for any other value, including none) the
	 * main attributes. The four list kinds delete every existing link row of the authority and
	 * then insert the new ones.
	 */
	private final Map<String, Object> update(Long regAuthId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update a registration authority.", 403);
		}
		// Runs before any write, so an ID from another org fails with 404 and nothing is changed.
		requireInSessionOrg(regAuthId, appContext, connection);
		
		try
		{
	        RegistAuthDao regAuthDao = new RegistAuthDao(appContext, getAuthContext());
	        // The old object carries only the ID and serves as the match example for replaceBo, so
	        // each replace targets just this authority's row.
	        RegistAuth oldRegAuth = new RegistAuth();
	        oldRegAuth.setId(regAuthId);
	        RegistAuth newRegAuth = null;
	        String update = getParameter("update");
	        if ("status".equalsIgnoreCase(update)) 
	        {
	        	Logger.logInfo("Updating the status of registration authority with ID " + regAuthId + ".");
	        	// Only the exact value "1" means active. Any other value, such as "0" or "true",
	        	// sets the authority inactive.
	        	boolean active = getParameter("status").equals("1");
	        	RegistAuth currentRegAuth = regAuthDao.findById(regAuthId, connection);
	        	// The write is skipped when the stored flag already matches. A stored null counts
	        	// as inactive because only Boolean.TRUE compares equal.
	        	if (active != Boolean.TRUE.equals(currentRegAuth.getActive()))
	        	{
	        		newRegAuth = new RegistAuth();
		        	newRegAuth.setActive(Boolean.valueOf(active));
		        	long updated = regAuthDao.replaceBo(newRegAuth, oldRegAuth, connection);
		        	// The match is by primary ID, so anything other than exactly one changed row
		        	// is reported as a server error.
		        	if (1L != updated)
		        	{
		        		throw new ErrorCodeException("The database update of the status of registration authority " + regAuthId + " has changed "
		        				+ updated + " database rows instead of 1.", 500);
		        	}
	        	}
	        }
	        else if ("certprofiles".equalsIgnoreCase(update))
	        {
	        	Logger.logInfo("Updating the list of certificate profiles assigned to the registration authority with ID " + regAuthId + ".");
	        	List<String> nullAttributes = new LinkedList<>();
	        	List<RegAuthExtLdapDr> noLdapDirs = null;
	        	List<RegAuthCrtProf> newRegAuthCrtProfs = new ArrayList<>();
		        // Only the certificate profile list is non-null, so only "certprofileids" is read
		        // into it. The returned authority and the collected null attributes are not used
		        // in this branch.
		        createFromRequest(true, nullAttributes, noLdapDirs, newRegAuthCrtProfs, null, null);
		        RegAuthProfileMapper regAuthCrtProfDao = new RegAuthProfileMapper(appContext, getAuthContext());
	        	RegAuthCrtProf oldRegAuthCrtProfQuery = new RegAuthCrtProf();
	        	oldRegAuthCrtProfQuery.setRegAuthId(regAuthId);
	        	// Delete all certificate profiles currently assigned to the registration authority.
	    		regAuthCrtProfDao.deleteBoCount(oldRegAuthCrtProfQuery, connection);
	    		if (!newRegAuthCrtProfs.isEmpty())
	    		{
	    			// Assign the new set of certificate profiles to the registration authority.
	    			for (RegAuthCrtProf newRegAuthCrtProf : newRegAuthCrtProfs)
	    			{
	    				// createFromRequest fills in only the profile ID, so the owning authority
	    				// ID is set here before the insert.
	    				newRegAuthCrtProf.setRegAuthId(regAuthId);
	    			}
	    			regAuthCrtProfDao.insertBoList(newRegAuthCrtProfs, connection);
	    		}
	        }
	        else if ("smartcardprofiles".equalsIgnoreCase(update))
	        {
	        	Logger.logInfo("Updating the list of smartcard profiles assigned to the registration authority with ID " + regAuthId + ".");
	        	List<String> nullAttributes = new LinkedList<>();
	        	List<RegAuthExtLdapDr> noLdapDirs = null;
	        	List<RegAuthCrtProf> noCertProfiles = null;
	        	ArrayList<RegASmartCrdProf> newRegAuthSmartCardProfiles = new ArrayList<>();
		        // Only the smartcard list is passed non-null, so only "smartcardprofileids" is
		        // parsed. Deletion and reinsertion then follow the same pattern as the certificate
		        // profiles.
		        createFromRequest(true, nullAttributes, noLdapDirs, noCertProfiles, newRegAuthSmartCardProfiles, null);
		        RegSmartCardProfileBl regAuthSmartCardProfileDao = new RegSmartCardProfileBl(appContext, getAuthContext());
	        	RegASmartCrdProf oldRegAuthSmartCardProfileQuery = new RegASmartCrdProf();
	        	oldRegAuthSmartCardProfileQuery.setRegAuthId(regAuthId);
	        	// Delete all smartcard profiles currently assigned to the registration authority.
	    		regAuthSmartCardProfileDao.deleteBoCount(oldRegAuthSmartCardProfileQuery, connection);
	    		if (!newRegAuthSmartCardProfiles.isEmpty())
	    		{
	    			// Assign the new set of smartcard profiles to the registration authority.
	    			for (RegASmartCrdProf newRegAuthSmartCardProfile : newRegAuthSmartCardProfiles)
	    			{
	    				newRegAuthSmartCardProfile.setRegAuthId(regAuthId);
	    			}
	    			regAuthSmartCardProfileDao.insertBoList(newRegAuthSmartCardProfiles, connection);
	    		}
	        }
	        else if ("extldapdirs".equalsIgnoreCase(update))
	        {
	        	Logger.logInfo("Updating the list of external LDAP directories assigned to the registration authority with ID " + regAuthId + ".");
	        	List<String> nullAttributes = new LinkedList<>();
	        	List<RegAuthExtLdapDr> newRegAuthExtLdapDirs = new ArrayList<>();
		        // Only "extldapdirids" is read here. The existing directory links are dropped even
		        // when the new list is empty.
		        createFromRequest(true, nullAttributes, newRegAuthExtLdapDirs, null, null, null);
		        RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(appContext, getAuthContext());
	        	RegAuthExtLdapDr oldRegAuthExtLdapDirQuery = new RegAuthExtLdapDr();
	        	oldRegAuthExtLdapDirQuery.setRegAuthId(regAuthId);
	        	// Delete all external LDAP directories currently assigned to the registration authority.
	        	regAuthExtLdapDirDao.deleteBoCount(oldRegAuthExtLdapDirQuery, connection);
	    		if (!newRegAuthExtLdapDirs.isEmpty())
	    		{
	    			// Assign the new set of external LDAP directories to the registration authority.
	    			for (RegAuthExtLdapDr newRegAuthExtLdapDir : newRegAuthExtLdapDirs)
	    			{
	    				newRegAuthExtLdapDir.setRegAuthId(regAuthId);
	    			}
	    			regAuthExtLdapDirDao.insertBoList(newRegAuthExtLdapDirs, connection);
	    		}
	        }
	        else if ("genericgroups".equalsIgnoreCase(update))
	        {
	        	Logger.logInfo("Updating the list of usergroups for whose members the registration authority with ID "
						+ regAuthId + " may issue certificates.");
	        	List<String> nullAttributes = new LinkedList<>();
	        	List<RegAuthExtLdapDr> noLdapDirs = null;
	        	List<RegAuthCrtProf> noCertProfiles = null;
	        	List<RegASmartCrdProf> noSmartCardProfils = null;
	        	List<RegAuthForUsrGrp> newRegAuthGenUserGroups = new ArrayList<>();
		        // Only "genericgroupids" is read. These groups decide whose members the authority
		        // may issue certificates for.
		        createFromRequest(true, nullAttributes, noLdapDirs, noCertProfiles, noSmartCardProfils, newRegAuthGenUserGroups);
		        RegAuthUserGroupDao regAuthUserGroupDao = new RegAuthUserGroupDao(appContext, getAuthContext());
				RegAuthForUsrGrp oldRegAuthForGenUserGroupQuery = new RegAuthForUsrGrp();
				oldRegAuthForGenUserGroupQuery.setRegAuthId(regAuthId);
				// Delete all generic user groups currently assigned to the registration authority.
				regAuthUserGroupDao.deleteBoCount(oldRegAuthForGenUserGroupQuery, connection);
				if (!newRegAuthGenUserGroups.isEmpty())
				{
					// Assign the new set of generic user groups to the registration authority.
					for (RegAuthForUsrGrp newRegAuthGenUserGroup : newRegAuthGenUserGroups)
					{
						newRegAuthGenUserGroup.setRegAuthId(regAuthId);
					}
					regAuthUserGroupDao.insertBoList(newRegAuthGenUserGroups, connection);
				}
	        }
	        else 
	        {
	        	Logger.logInfo("Updating the main attributes of the registration authority with ID " + regAuthId + ".");
	        	List<String> nullAttributes = new LinkedList<>();
		        // On update, createFromRequest records optional fields missing from the request
		        // (debtornumber, adminemailaddr, emailgroupid) in nullAttributes, while the other
		        // fields are copied as given.
		        newRegAuth = createFromRequest(true, nullAttributes,
		        		new ArrayList<RegAuthExtLdapDr>(),
		        		new ArrayList<RegAuthCrtProf>(),
		        		null, null);
		        // The null attribute names are attached only when there is at least one. For
		        // example, a request that omits debtornumber and emailgroupid yields the array
		        // ["debtorNumber", "emailgroupid"].
		        if (!nullAttributes.isEmpty()) 
		        {
		        	String[] nullAttributesArray = new String[nullAttributes.size()];
		        	nullAttributes.toArray(nullAttributesArray);
		        	newRegAuth.setNullAttributes(nullAttributesArray);
		        }
		        // newRegAuth supplies the new values and oldRegAuth, holding only the ID, selects
		        // the row. Exactly one changed row is required.
		        long updated = regAuthDao.replaceBo(newRegAuth, oldRegAuth, connection);
	        	if (1L != updated)
	        	{
	        		throw new ErrorCodeException("The database update of registration authority " + regAuthId + " has changed "
	        				+ updated + " database rows instead of 1.", 500);
	        	}
	        }
        }
		catch (BoException e)
		{			
			throw new ErrorCodeException("A certificate profiles shall be updated but a database error occured: " + e.getMessage(),
					500, e);
		}
		// The response is re-read from the database, so it shows the stored state. getDetails
		// repeats its own permission and parameter-count checks, so the caller also needs the
		// details permission.
		return getDetails(regAuthId, appContext, connection);
	}

	/**
	 * Builds the authority with isUpdate false, which sets the session org and marks it active. On
	 * create, only LDAP directory and certificate profile assignments are taken from the request.
	 * The authority row is written first, because the link rows need its ID.
	 */
	private final Map<String, Object> create(AppContext appContext, Connection connection)
        throws ErrorCodeException
	{
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create a registration authority.", 403);
		}
		List<String> nullAttributes = new LinkedList<>();
		List<RegAuthExtLdapDr> newRegAuthExtLdapDirs = new ArrayList<>();
		List<RegAuthCrtProf> newRegAuthCrtProfs = new ArrayList<>();
		RegistAuth newRegAuth = createFromRequest(false, nullAttributes, newRegAuthExtLdapDirs, newRegAuthCrtProfs, null, null);
		Logger.logInfo("Creating the registration authority '" + newRegAuth.getName() + "'.");
		RegistAuthDao regAuthDao = new RegistAuthDao(appContext, getAuthContext());
		RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(appContext, getAuthContext());
		RegAuthProfileMapper regAuthCertProfileDao = new RegAuthProfileMapper(appContext, getAuthContext());
		try
		{
			// The ID is read back from the same object after upsertBo and is then stamped onto
			// every link object.
			regAuthDao.upsertBo(newRegAuth, connection);
			Long newRegAuthId = newRegAuth.getId();
			// Assign all certificate profiles selected by the user to the new registration authority.
			if (!newRegAuthCrtProfs.isEmpty())
			{
				for (RegAuthCrtProf newRegAuthCrtProf : newRegAuthCrtProfs)
				{
					newRegAuthCrtProf.setRegAuthId(newRegAuthId);
				}
				regAuthCertProfileDao.insertBoList(newRegAuthCrtProfs, connection);
			}
			// Assign all external LDAP directories selected by the user to the new registration authority.
			if (!newRegAuthExtLdapDirs.isEmpty())
			{
				for (RegAuthExtLdapDr newRegAuthExtLdapDir : newRegAuthExtLdapDirs)
				{
					newRegAuthExtLdapDir.setRegAuthId(newRegAuthId);
				}
				regAuthExtLdapDirDao.insertBoList(newRegAuthExtLdapDirs, connection);
			}
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Registration authority could not be created: " + e.getMessage(), 400, e);
		}
		// The response is built from the in-memory objects, not re-read, so it contains the
		// request's LDAP directory and profile IDs as they were submitted.
		return toDetailMap(newRegAuth, newRegAuthExtLdapDirs, newRegAuthCrtProfs);
	}

	/**
	 * Checks the delete permission once, then handles the IDs in array order. A null array does
	 * nothing. Each ID is checked against the session org, its link rows are removed, and then its
	 * authority row. The first failure throws, and IDs earlier in the array have already been
	 * processed by then.
	 */
	private final void delete(Long[] regAuthIds, AppContext appContext,
		Connection connection) throws ErrorCodeException
	{
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete a registration authority.", 403);
		}
		if (regAuthIds == null)
		{
			return;
		}
        RegistAuthDao regAuthDao = new RegistAuthDao(appContext, getAuthContext());
        RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(appContext, getAuthContext());
        RegAuthProfileMapper regAuthCrtProfDao = new RegAuthProfileMapper(appContext, getAuthContext());
        RegSmartCardProfileBl regAuthSmartCardProfileDao = new RegSmartCardProfileBl(appContext, getAuthContext());
		RegAuthUserGroupDao regAuthUserGroupDao = new RegAuthUserGroupDao(appContext, getAuthContext());
		RegistAuth regAuthQuery;
		long deleted;
		for (Long regAuthId : regAuthIds)
		{
			// Runs per ID, so one foreign or unknown ID stops the loop with 404 before any of its
			// own rows are touched.
			requireInSessionOrg(regAuthId, appContext, connection);
			Logger.logInfo("Deleting registration authority " + regAuthId + ".");
	        try
	        {
	    		// Assignments in all four link tables are removed before the authority row itself,
	    		// so no link rows are left referring to the deleted ID.
	    		RegAuthCrtProf certProfileQuery = new RegAuthCrtProf();
	    		certProfileQuery.setRegAuthId(regAuthId);
				regAuthCrtProfDao.deleteBoCount(certProfileQuery, connection);
	    		RegAuthExtLdapDr extLdapDirQuery = new RegAuthExtLdapDr();
	    		extLdapDirQuery.setRegAuthId(regAuthId);
				regAuthExtLdapDirDao.deleteBoCount(extLdapDirQuery, connection);
	    		RegASmartCrdProf smartCardProfileQuery = new RegASmartCrdProf();
	    		smartCardProfileQuery.setRegAuthId(regAuthId);
				regAuthSmartCardProfileDao.deleteBoCount(smartCardProfileQuery, connection);
				RegAuthForUsrGrp genUserGroupQuery = new RegAuthForUsrGrp();
				genUserGroupQuery.setRegAuthId(regAuthId);
				regAuthUserGroupDao.deleteBoCount(genUserGroupQuery, connection);
				regAuthQuery = new RegistAuth();
				regAuthQuery.setId(regAuthId);
				deleted = regAuthDao.deleteBoCount(regAuthQuery, connection);
			}
	        catch (Exception e)
	        {
	        	throw new ErrorCodeException("registration authority " + regAuthId + " cannot be deleted: " + e.getMessage(),
	        			500, e);
			}
	        // deleted is always assigned when the try block completes, because any exception there
	        // leaves the method. Removing anything other than one authority row is a server error.
	        if (1L != deleted)
	        {
        		throw new ErrorCodeException("The deletion of registration authority " + regAuthId + " has removed "
        				+ deleted + " database rows instead of 1.", 500);
        	}
		}
	}
	
	/**
	 * Builds the detail map in stages: the base fields with the linked LDAP directory and
	 * certificate profile IDs, then the admin group name, the mapped user groups, LDAP
	 * directories, certificate profiles and smartcard profiles (each as a map keyed by ID or key),
	 * and finally the email group name. A lookup failure generally becomes 404. A wrong count of
	 * admin groups becomes 500.
	 */
	private final Map<String, Object> getDetails(Long regAuthId,
		AppContext appContext, Connection connection)
        throws ErrorCodeException, SQLException, StatusException
	{
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get the details of a registration authority.", 403);
		}
        // Get the details of the registration authority.
        if (getParamCount() > 1)
        {
        	throw wrongParameterCountError();
        }
        requireInSessionOrg(regAuthId, appContext, connection);

		RegistAuthDao regAuthDao = new RegistAuthDao(appContext, getAuthContext());
        // Get the requested registration authority.
        RegistAuth regAuth;
		try
		{
			// Any failure while loading the authority, not only a missing row, is reported as 404.
			regAuth = regAuthDao.findById(regAuthId, connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("RegistAuth with ID " + regAuthId + " could not be found", 404, e);
		}

		RegAuthProfileMapper regAuthCrtProfDao = new RegAuthProfileMapper(appContext, getAuthContext());
		RegAuthCrtProf regAuthCrtProfQuery = new RegAuthCrtProf();
		regAuthCrtProfQuery.setRegAuthId(regAuthId);
		List<RegAuthCrtProf> regAuthCrtProfs;
		try
		{
			regAuthCrtProfs = regAuthCrtProfDao.findByExample(regAuthCrtProfQuery, connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned certificate profiles of the registration authority with ID "
					+ regAuthId + " could not be found", 404, e);
		}

		RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(appContext, getAuthContext());
		RegAuthExtLdapDr regAuthExtLdapQuery = new RegAuthExtLdapDr();
		regAuthExtLdapQuery.setRegAuthId(regAuthId);
		List<RegAuthExtLdapDr> regAuthExtLdapDirs;
		try
		{
			regAuthExtLdapDirs = regAuthExtLdapDirDao.findByExample(regAuthExtLdapQuery, connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned LDAP directories of the registration authority with ID "
					+ regAuthId + " could not be found", 404, e);
		}
		
		// These link rows only add the ID lists "extldapdirid" and "certprofid". The richer
		// per-item maps are added further below.
		Map<String, Object> regAuthMap = toDetailMap(regAuth, regAuthExtLdapDirs, regAuthCrtProfs);
		
		// Get the generic user group for administration of this registration authority.
		GenericUserGroup genUserGroupQuery = new GenericUserGroup();
		// The lookup is limited to the session org as well as the group ID, so an admin group in
		// another org counts as not found.
		genUserGroupQuery.setId(regAuth.getAdminUserGroupId());
		genUserGroupQuery.setOrgId(getSessionOrgId()); 
		GenericUserGroup genUserGroup;
		try
		{
			List<GenericUserGroup> genUserGroups
				= BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findByExample(genUserGroupQuery, connection);
			int size = genUserGroups.size();
			// Exactly one match is required. This ErrorCodeException is not caught by the
			// SQLException handler below, so it reaches the caller as a 500.
			if (size != 1)
			{
				throw new ErrorCodeException("Found " + size + " generic administration user groups of the registration"
						+ " authority with ID " + regAuthId + " instead of 1.", 500);
			}
			genUserGroup = genUserGroups.get(0);
		}
		catch (SQLException e)
		{
			throw new ErrorCodeException("Could not read the generic administration user group of the registration"
					+ " authority with ID " + regAuthId + " from the database: " + e.getMessage(),
					404, e);
		}
		// The name is taken from the one group confirmed above.
		regAuthMap.put("adminusergroupname", genUserGroup.getName());

		// Get the generic user groups for which this registration authority is configured.
		RegAuthUserGroupDao regAuthUserGroupDao = new RegAuthUserGroupDao(appContext, getAuthContext());
		List<GenericUserGroup> genUserGroups;
		try
		{
			genUserGroups = regAuthUserGroupDao.findGenericUserGroups(regAuthId, getSessionOrgId(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned generic user groups of the registration authority with ID "
					+ regAuthId + " could not be found", 404, e);
		}
        // Each group is keyed by its ID as a string, for example group 12 is stored under "12". If
        // there are no groups, the key holds null rather than an empty map, and the renderers
        // later receive that null.
        if (!genUserGroups.isEmpty())
        {
        	Map<String, Map<String, Object>> dataMap = new HashMap<>();
            Map<String, Object> genUserGroupMap;
            for (GenericUserGroup genUserGroup2 : genUserGroups)
            {
            	// A linked group from another org aborts the whole request instead of being
            	// skipped.
            	if (!genUserGroup2.getOrgId().equals(getSessionOrgId()))
            	{
            		throw internalError("Cannot get the details of the registration authority " + regAuthId
            				+ " as it is linked to the generic group " + genUserGroup2.getId()
            				+ " of a different org.");
            	}
            	genUserGroupMap = genericUserGroupToMap(genUserGroup2, connection);
            	String id = genUserGroup2.getId().toString();
            	dataMap.put(id, genUserGroupMap);
            }
            regAuthMap.put("mappedforusergroups", dataMap);
        }
        else
        {
        	regAuthMap.put("mappedforusergroups", null);
        }

		// Get and add the extLdapDirs data map of this RA.
		List<ExtLdapDir> extLdapDirList;
		try
		{
			extLdapDirList = regAuthExtLdapDirDao.getMappedExtLdapDirs(regAuthId, getSessionOrgId(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned external LDAP directories of the registration authority with ID "
					+ regAuthId + " could not be found", 404, e);
		}
        // LDAP directories are keyed by their getKey value. Two directories with the same key
        // would leave only the last one in the map.
        if (CollectionUtils.isNotEmpty(extLdapDirList))
        {
        	Map<String, Map<String, Object>> mapForExtLdapDirList = new HashMap<>();
            Map<String, Object> extLdapDirMap;
            for (ExtLdapDir extLdapDir : extLdapDirList)
            {
                extLdapDirMap = extLdapDirToMap(extLdapDir);
                mapForExtLdapDirList.put(extLdapDir.getKey(), extLdapDirMap);
            }
            regAuthMap.put("mappedextldapdirs", mapForExtLdapDirList);
        }
        else
        {
        	regAuthMap.put("mappedextldapdirs", null); 
        }

		// Get and add the certProfile data map of this RA.
		List<CertProfile> certProfileList;
		try
		{
			certProfileList = regAuthCrtProfDao.getMappedCertProfiles(regAuthId, getSessionOrgId(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned certificate profiles of the registration authority with ID "
					+ regAuthId + " could not be found", 404, e);
		}
        // Certificate profiles are collected the same way, keyed by getKey and set to null when
        // there are none.
        if (CollectionUtils.isNotEmpty(certProfileList))
        {
        	Map<String, Map<String, Object>> mapForCertProfileList = new HashMap<>();
            Map<String, Object> certProfileMap;
            for (CertProfile certProfile : certProfileList)
            {
            	certProfileMap = certProfileToMap(certProfile, null);
            	mapForCertProfileList.put(certProfile.getKey(), certProfileMap);
            }
            regAuthMap.put("mappedcertprofiles", mapForCertProfileList);
        }
        else 
        {
        	regAuthMap.put("mappedcertprofiles", null);
        }	
		
		// Get and add the smartcard profile data map of this RA.
		List<SmartcardProfile> smartcardProfileList;
		try
		{
			// Smartcard profiles are fetched through the certificate profile mapper, not through
			// RegSmartCardProfileBl.
			smartcardProfileList = regAuthCrtProfDao.getMappedSmartcardProfiles(regAuthId, getSessionOrgId(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned smartcard profiles of the registration authority with ID "
					+ regAuthId + " could not be found", 404, e);
		}
        if (CollectionUtils.isNotEmpty(smartcardProfileList))
        {
        	Map<String, Map<String, Object>> mapForSmartcardProfileList = new HashMap<>();
            Map<String, Object> smartcardProfileMap;
            for (SmartcardProfile smartcardProfile : smartcardProfileList)
            {
            	smartcardProfileMap = smartcardProfileToMap(smartcardProfile);
            	mapForSmartcardProfileList.put(smartcardProfile.getKey(), smartcardProfileMap);
            }
            regAuthMap.put("mappedsmartcardprofiles", mapForSmartcardProfileList);
        }
        else 
        {
        	regAuthMap.put("mappedsmartcardprofiles", null);
        }			

		// Get the name of the email group assigned to the registration authority.
		EMailGroupService emailGroupService = new EMailGroupService(appContext, getAuthContext());
		String emailGroupName;
		Long emailGroupId = regAuth.getEMailGroupId();
		// The email group is looked up only when the authority has one. Otherwise "emailgroupname"
		// is stored as null.
		if (null != emailGroupId)
		{
			emailGroupName = emailGroupService.getEMailGroup(emailGroupId, getSessionOrgId(), connection).getName();
		}
		else
		{
			emailGroupName = null;
		}
		regAuthMap.put("emailgroupname", emailGroupName);

		return regAuthMap;
	}

	/**
	 * Lists the session org's authorities, optionally only those whose active flag is TRUE. Each
	 * one becomes a detail map keyed by its ID as a string, so IDs 7 and 9 give {"7": {...}, "9":
	 * {...}}. Passing null lists to toDetailMap makes "extldapdirid" and "certprofid" empty lists
	 * for every entry. The elapsed time is logged.
	 */
	@SuppressWarnings("boxing")
	private final Map<String, Object> getList(boolean activeOnly, AppContext appContext, Connection connection)
        throws SQLException, ErrorCodeException
	{
		
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get the list of registration authorities.", 403);
		}
		
        // Get all registration authorities.
        long start = System.currentTimeMillis();
        Logger.logInfo("Get all registration authorities.");
        Map<String, Object> regAuthsMap = new HashMap<>();
        RegistAuthDao regAuthDao = new RegistAuthDao(appContext, getAuthContext());
        RegistAuth regAuthQuery = new RegistAuth();
        regAuthQuery.setOrgId(getSessionOrgId());
        if (activeOnly)
        {
        	// Leaving active unset in the example query means the flag does not filter, so every
        	// authority of the org is returned.
        	regAuthQuery.setActive(Boolean.TRUE);
        }
        List<RegistAuth> regAuths
        	= regAuthDao.findByExample(regAuthQuery, connection);
		Map<String, Object> regAuthMap;
        Long id;
        for (RegistAuth regAuth : regAuths)
        {
        	regAuthMap = toDetailMap(regAuth, null, null);
        	id = regAuth.getId();
        	regAuthsMap.put(String.valueOf(id), regAuthMap);
        }
        long duration = System.currentTimeMillis() - start;
        Logger.logInfo("Registration authority list (REST '" + getBasePath() + "') in " + duration + " milliseconds generated.");

        return regAuthsMap;
	}

    /**
     * Confirms that an authority with this ID exists within the session org. A query error or an
     * empty result both throw 404, so an authority of another org looks the same as a missing one.
     */
    private final void requireInSessionOrg(Long regAuthId, AppContext appContext, Connection connection)
        throws ErrorCodeException
    {
        RegistAuthDao regAuthDao = new RegistAuthDao(appContext, getAuthContext());
        RegistAuth regAuthQuery = new RegistAuth();
        regAuthQuery.setId(regAuthId);
        regAuthQuery.setOrgId(getSessionOrgId());
        List<RegistAuth> regAuths;
        try
        {
            regAuths = regAuthDao.findByExample(regAuthQuery, connection);
        }
        catch (Exception e)
        {
            throw new ErrorCodeException("RegistAuth with ID " + regAuthId + " could not be found", 404, e);
        }
        if (regAuths == null || regAuths.isEmpty())
        {
            throw new ErrorCodeException("RegistAuth with ID " + regAuthId + " could not be found", 404);
        }
    }

    /**
     * Reads the request parameters into a new authority. Each list argument that is non-null gets
     * one link object per ID from its matching parameter, and a null list means that parameter is
     * not read at all. On update, missing optional fields are appended to nullAttributes. On
     * create, the session org and active flag are set. The ID lists are not deduplicated, so a
     * repeated ID produces repeated link objects.
     */
    private final RegistAuth createFromRequest(boolean isUpdate,
		List<String> nullAttributes, List<RegAuthExtLdapDr> newRegAuthExtLdapDirs,
		List<RegAuthCrtProf> newRegAuthCrtProfs, List<RegASmartCrdProf> newRegAuthSmartCardProfiles,
		List<RegAuthForUsrGrp> newRegAuthGenUserGroups)
	{
		// Callers must always supply this list, even on create, where nothing is ever added to it.
		Objects.requireNonNull(nullAttributes, "createRegistAuthFromRequestData() nullAttributes is null.");

    	RegistAuth regAuth = new RegistAuth();
    	if (!isUpdate)
    	{
    		regAuth.setOrgId(getSessionOrgId());
    		regAuth.setActive(Boolean.TRUE);
    	}
    	String name = getParameter("name");
    	regAuth.setName(name);
		// Name and admin group ID are set even when missing, and they are never recorded as null
		// attributes.
		Long adminUserGroupId = getLongValue("adminusergroupid");
		regAuth.setAdminUserGroupId(adminUserGroupId);
    	String debtorNumber = getParameter("debtornumber");
    	// The name recorded here is the business object attribute name, not the request parameter
    	// name "debtornumber".
    	if (isUpdate && (null == debtorNumber))
    	{
    		nullAttributes.add("debtorNumber");
    	}
    	regAuth.setDebtorNumber(debtorNumber);
    	String email = getParameter("adminemailaddr");
    	if (isUpdate && (null == email))
    	{
    		nullAttributes.add("adminEMailAddr");
    	}
    	regAuth.setAdminEMailAddr(email);

		// Process the assignment of external LDAP directories.
		if (null != newRegAuthExtLdapDirs)
		{
			RegAuthExtLdapDr newRegAuthExtLdapDir;
			List<Long> regAuthExtLdapDirIds = getLongList("extldapdirids");
			if (CollectionUtils.isNotEmpty(regAuthExtLdapDirIds))
			{
				for (Long regAuthExtLdapDirId : regAuthExtLdapDirIds)
				{
					newRegAuthExtLdapDir = new RegAuthExtLdapDr();
					newRegAuthExtLdapDir.setExtLdapDirId(regAuthExtLdapDirId);
					
					// Appends to the caller's list and does not clear it, so each caller passes a
					// fresh list.
					newRegAuthExtLdapDirs.add(newRegAuthExtLdapDir);
				}
			}
		}

		// Process the assignment of certificate profiles.
		if (null != newRegAuthCrtProfs)
		{
			RegAuthCrtProf newRegAuthCertProf;
			List<Long> regAuthCertProfIds = getLongList("certprofileids");
			if (CollectionUtils.isNotEmpty(regAuthCertProfIds))
			{
				for (Long crtProfId : regAuthCertProfIds)
				{
					newRegAuthCertProf = new RegAuthCrtProf();
					// Only the profile ID is set here. Callers stamp the authority ID afterwards.
					newRegAuthCertProf.setCertProfileId(crtProfId);
					
					newRegAuthCrtProfs.add(newRegAuthCertProf);
				}
			}
		}

		// Process the assignment of smartcard profiles.
		if (null != newRegAuthSmartCardProfiles)
		{
			RegASmartCrdProf newRegAuthSmartCardProfile;
			List<Long> regAuthSmartCardProfileIds = getLongList("smartcardprofileids");
			if (CollectionUtils.isNotEmpty(regAuthSmartCardProfileIds))
			{
				for (Long smartCardProfileId : regAuthSmartCardProfileIds)
				{
					newRegAuthSmartCardProfile = new RegASmartCrdProf();
					// Each smartcard profile ID from the request becomes its own link object.
					newRegAuthSmartCardProfile.setSmartcardProfileId(smartCardProfileId);
					
					newRegAuthSmartCardProfiles.add(newRegAuthSmartCardProfile);
				}
			}
		}		
		
		// Process the assignments for generic user groups.
		if (null != newRegAuthGenUserGroups)
		{
			RegAuthForUsrGrp newRegAuthGenUserGroup;
			List<Long> regAuthGenUserGroupIds = getLongList("genericgroupids");
			if (CollectionUtils.isNotEmpty(regAuthGenUserGroupIds))
			{
				for (Long id : regAuthGenUserGroupIds)
				{
					newRegAuthGenUserGroup = new RegAuthForUsrGrp();
					// Each generic group ID becomes a link object, which the genericgroups update
					// branch stores.
					newRegAuthGenUserGroup.setGenericUserGroupId(id);
					
					newRegAuthGenUserGroups.add(newRegAuthGenUserGroup);
				}
			}
		}
		// Get the email group.
		Long emailGroupId = getLongValue("emailgroupid");
		// Unlike the other recorded names, this one is written as the lowercase parameter form.
		if (isUpdate && (null == emailGroupId))
    	{
    		nullAttributes.add("emailgroupid");
    	}
		regAuth.setEMailGroupId(emailGroupId);

		return regAuth;
	}

    /**
     * Starts from the generic data map of the authority, adds the active flag, and then adds two
     * ID lists. For example, LDAP links to directories 4 and 6 give "extldapdirid" = [4, 6]. A
     * null or empty input list gives an empty list, never null.
     */
    private final Map<String, Object> toDetailMap(RegistAuth regAuth,
		List<RegAuthExtLdapDr> newRegAuthExtLdapDirs, List<RegAuthCrtProf> newRegAuthCrtProfs)
    {
		Map<String, Object> regAuthMap = toDataMap(regAuth);
		setActiveFlag(regAuth.getActive(), regAuthMap);
		regAuthMap.put("extldapdirid",
				CollectionUtils.isNotEmpty(newRegAuthExtLdapDirs)
					? newRegAuthExtLdapDirs.stream().map(RegAuthExtLdapDr::getExtLdapDirId).collect(Collectors.toList())
					: Collections.emptyList());
		regAuthMap.put("certprofid",
				CollectionUtils.isNotEmpty(newRegAuthCrtProfs)
					? newRegAuthCrtProfs.stream().map(RegAuthCrtProf::getCertProfileId).collect(Collectors.toList())
					: Collections.emptyList());
    	return regAuthMap;
	}

	/**
	 * Depends on resultMap having been filled by one of the execute methods. Redirected requests
	 * render the details view, others render the list dialog.
	 */
	@Override
	public StringBuilder getTemplateBuilder()
	{
	    if (isRedirectEnabled())
	    {
	    	return createDetailsDialog();
	    }
	    else
	    {
	    	return createDialog();
	    }
	}
    
	/**
	 * Returns the inherited allowedMethods set unchanged.
	 */
	@Override
    @SuppressWarnings("boxing")
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}   

	/**
	 * Appends the rendered resultMap, under the "registauth" name, to the shared create/update
	 * dialog pattern.
	 */
	private final StringBuilder createDialog()
    {
		StringBuilder html = getPatternText("pattern/pattern_registauth_dialog_create_update.html");
		html.append(renderMap(resultMap, "registauth", true));
		return html;
    }
	
	/**
	 * Puts the create/update pattern and the details pattern together, fills the top-level
	 * placeholders from resultMap, and then replaces four item placeholders one after another with
	 * rendered tables. The casts expect the map shapes that getDetails stores, and a null entry
	 * (an empty collection) is handed to the renderer as it is.
	 */
	private final StringBuilder createDetailsDialog()
    {
		StringBuilder html = getPatternText("pattern/pattern_registauth_dialog_create_update.html");
		html.append(getPatternText("pattern/pattern_registauth_details.html"));	    				
		// Top-level values are filled first. The list placeholders are replaced separately below
		// because their content is rendered HTML, not single values.
		StringUtils.fillPlaceholders(html, toStringMap(resultMap));

		// Assigned certificate profiles

		StringBuilder dataSb = DataTableRenderer.renderCertProfiles(this, (Map<String, Map<String, Object>>) resultMap.get("mappedcertprofiles"));				

		Map<String, String> translationMap = new HashMap<>();
		translationMap.put("%certprofilesitem%", dataSb.toString());

		StringUtils.replacePlaceholders(html, translationMap, false);

		// Assigned smartcard profiles

		StringBuilder smartcardProfilesSb = createSmartcardList((Map<String, Object>) resultMap.get("mappedsmartcardprofiles"));
		
		translationMap = new HashMap<>();
		translationMap.put("%smartcardprofilesitem%", smartcardProfilesSb.toString());

		StringUtils.replacePlaceholders(html, translationMap, false);

		// Assigned external LDAP directories
		
		StringBuilder extLdapDirBuilder = DataTableRenderer.renderExtLdapDirs(this, (Map<String, Map<String, Object>>) resultMap.get("mappedextldapdirs"));
		
		translationMap = new HashMap<>();
		translationMap.put("%extldapdirsitem%", extLdapDirBuilder.toString());

		StringUtils.replacePlaceholders(html, translationMap, false);

		// Assigned user groups of the organization

		StringBuilder forUserGroupSb = DataTableRenderer.renderForUserGroups(this, (Map<String, Map<String, Object>>) resultMap.get("mappedforusergroups"));				

		translationMap = new HashMap<>();
		// The two header placeholders are translated inside the user group table itself before
		// that table is put into the page.
		translationMap.put("%genUserGroupListHeader%", getTranslatedText("10000234"));				
		translationMap.put("%assignGenUserGroupHeader%", getTranslatedText("10000235"));				
		StringUtils.replacePlaceholders(forUserGroupSb, translationMap, false);

		translationMap = new HashMap<>();
		translationMap.put("%forusergroupsitem%", forUserGroupSb.toString());

		StringUtils.replacePlaceholders(html, translationMap, false);

		return html;
	}

	/**
	 * Wraps the rendered smartcard profile map, using the "smartcardprofile-short" view, between a
	 * list opening pattern and a list closing pattern.
	 */
	@SuppressWarnings("boxing")
	protected StringBuilder createSmartcardList(Map<String, Object> smartcardProfileData)
	{
		StringBuilder smartcardListBuilder = getPatternText("pattern/pattern_details_regauth_smartcardprofile_list.html");
	    smartcardListBuilder.append(renderMap(smartcardProfileData, "smartcardprofile-short", false));
	    smartcardListBuilder.append(getPatternText("pattern/pattern_details_regauth_smartcardprofile_list_end.html"));

	    return smartcardListBuilder;
	}
}
