/*
 * Shared helpers for the SAML menu resources that turn the session org's service providers and
 * response attributes into nested maps keyed by id as a string. Each of the two list lookups
 * checks its own permission before reading through the DAOs. markMultivalue then adds a display
 * value to the attribute maps that the lookup returns.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.user.bo.PersonDataType;

abstract class SamlSetupBase extends RestRequestHandler {
	/**
	 * Maps each service provider id to its description, plus a logo name found from the provider
	 * name and its allowed user groups.
	 */
	protected Map<String, Object> getProviderNames(AppContext context, 
			Connection conn) throws ErrorCodeException, SQLException,
			StatusException {
		if(AccessChecker.hasPermission(
				"welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList", context, conn) != true) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() 
					+ "' is not allowed to get list of saml service provider.", 403);
		}
		Map<String, Object> nameMap = new HashMap<String, Object>();
		List<SamlServiceProv> spList =  SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().findByOrg(getSessionOrgId());
		if(!spList.isEmpty()) {
			SamlSPUserGroupDao samlSpUserGpDao = new SamlSPUserGroupDao(context, getAuthContext());
			for(SamlServiceProv serv: spList) {
				Map<String, Object> servProvMap = describeServiceProv(serv);
				
				servProvMap.put("logo", SamlServiceProvRest.detectVendorName(serv.getName()));
				/*
				 * For each provider service, shows allowed groups
				 */
				SamlSPUserGroup samlSpUserGroup = new SamlSPUserGroup();
				samlSpUserGroup.setSamlServiceProvId(serv.getId());
				// The example has only the provider id set, so the query returns that provider's
				// group assignments.
				List<SamlSPUserGroup> samlSpUserGroupList = samlSpUserGpDao.findByUserGroup(samlSpUserGroup, conn);
				StringBuilder allowedGroups = new StringBuilder();
				if(!samlSpUserGroupList.isEmpty()) {
					UserGroupDao2 userGroupdao = new UserGroupDao2(context, getAuthContext());
					for(SamlSPUserGroup spUserGp: samlSpUserGroupList) {
						allowedGroups.append(userGroupdao.findById(spUserGp
								.getUserGroupId(), conn).getName());
						allowedGroups.append(", ");
					}
					// The trailing ", " is removed, so groups A and B give "A, B"; this runs only
					// when there is at least one group, so the delete never goes below zero.
					allowedGroups.delete(allowedGroups.length() - 2, allowedGroups.length());
				}
				// allowedgroups is stored as a StringBuilder, and it is empty for a provider
				// without groups.
				servProvMap.put("allowedgroups", allowedGroups);
				
				nameMap.put(String.valueOf(serv.getId()), servProvMap);
			}
		}
		
		return nameMap;
	}
	
	/**
	 * Returns the SAML response attributes of the session org, each described by
	 * describeRespAttrib and keyed by its id as a string.
	 */
	protected Map<String, Object> getIdentityProviderList(AppContext context, Connection conn) 
			throws SQLException, ErrorCodeException {
		if(AccessChecker.hasPermission(
				"welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList", context, conn) != true) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() 
					+ "' is not allowed to get list of saml response attributes.", 403);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(context, getAuthContext());
		// The example has only the org id set, so the query matches every attribute of the session
		// org.
		SamlRespAttrib samlRespAttrib = new SamlRespAttrib();
		samlRespAttrib.setOrgId(getSessionOrgId());
		List<SamlRespAttrib> respAttrList = samlRespAttribDao.findMatching(samlRespAttrib, conn);
		Map<Long, PersonDataType> personDataTypeMap = loadPersonDataTypeMap(
				getSessionOrgId(), conn);
		for(SamlRespAttrib respAttr: respAttrList) {
			Map<String, Object> respMap = describeRespAttrib(respAttr, personDataTypeMap);
			resultMap.put(String.valueOf(respAttr.getId()), respMap);
		}
		return resultMap;	
	}

	/** The response attributes of the session org; see {@link #getIdentityProviderList}. */
	protected Map<String, Object> listAttributes(AppContext context, Connection conn) throws SQLException, ErrorCodeException {
		return getIdentityProviderList(context, conn);
	}
	
	/** The description of a service provider, as {@link #samlProvToMap}. */
	protected static Map<String, Object> describeServiceProv(SamlServiceProv serv) {
		return samlProvToMap(serv);
	}

	protected static Map<String, Object> describeRespAttrib(
			SamlRespAttrib respAttrib, 
				Map<Long, PersonDataType> dataTypeMap) {
		Map<String, Object> respMap = toBaseMap(respAttrib);
		respMap.put("srcattrname", respAttrib.getSourceAttrName());
		respMap.put("fixedattrvalue", respAttrib.getFixedAttrValue());
		respMap.put("multivalue", respAttrib.getMultiValue());	
		respMap.put("useinternalgroups", respAttrib.getUseInternalGroups());
		respMap.put("useexternalgroups", respAttrib.getUseExternalGroups());
		respMap.put("usemappedgroups", respAttrib.getUseMappedGroups());
		
		// Every attribute reports the same fixed source name.
		respMap.put("extldapdirurl", "SecSign ID Server");
		return respMap;
	}
	
	/**
	 * Gives each listed response attribute the state of its multivalue checkbox, "checked" when it
	 * is multivalued, as its details show it.
	 */
	@SuppressWarnings("unchecked")
	protected static void markMultivalue(Map<String, Object> respAttribs) {
		for (Object respAttrib : respAttribs.values()) {
			// Values that are not maps are left unchanged.
			if (respAttrib instanceof Map) {
				Map<String, Object> respMap = (Map<String, Object>) respAttrib;
				// Only a Boolean TRUE gives "checked"; false, null or a value of another type
				// gives "".
				respMap.put("multivalueactive", Boolean.TRUE.equals(respMap.get("multivalue")) ? "checked" : "");
			}
		}
	}

	/**
	 * Loads every person data type found by an empty example and keys it by id; a repeated id
	 * keeps the later entry.
	 */
	protected static Map<Long, PersonDataType> loadPersonDataTypeMap(Long orgId, Connection conn) throws SQLException {
		PersonDataTypeDao userDataTypeDao = new PersonDataTypeDao(
                AppContext.getCurrent(), null);
		List<PersonDataType> typeList = userDataTypeDao.findByExample(new PersonDataType(), conn);
		Map<Long, PersonDataType> dataTypeMap = new HashMap<Long, PersonDataType>();
		for(PersonDataType type: typeList) {
			dataTypeMap.put(type.getId(), type);
		}
		return dataTypeMap;
	}

}
