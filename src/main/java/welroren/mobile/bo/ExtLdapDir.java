/*
 * Holds the settings for reading users, groups and organizational units from one external LDAP
 * directory: connection and login values, base DNs, object class names, and the directory
 * attribute names that local properties are taken from. Beyond plain accessors it does two things:
 * validate bounds the length of most text settings, and the use-case lookups scan the attached
 * ExtLdapUseCase list for the entry with a given id. Several accessors are aliases that read or
 * write the same field under a second name, and getServiceName returns the inherited name rather
 * than any field declared here.
 */
package welroren.mobile.bo;

import java.util.List;

import seltato.Entity;
import seltato.LookupException;
import seltato.NamedItem;

/**
 * An external LDAP directory (server, base DNs, attribute names) that users and groups of an organization
 * are read from, and the use cases it serves.
 */
public class ExtLdapDir extends Entity implements NamedItem {

	/**
	 * Serialized form id; changing the fields without changing it can make reading instances
	 * serialized earlier fail or lose data.
	 */
	private static final long serialVersionUID = 20250801001L;

	/**
	 * Kept as Boolean, like resolveName and samAccountNameOnly, so null is a third state beside
	 * true and false; unboxing a null value throws.
	 */
	private Boolean active;
	private String attrAccountName;
	private String attrGroupMember;
	private String attrGroupName;
	private String attrOuName;
	private String attrUserMemberOf;
	/**
	 * Backs both getDirName and getDirectoryName; it is a field of its own, separate from the
	 * inherited name.
	 */
	private String dirName;
	/**
	 * The pairs generalUserName with generalPassword and login with userPwd are held as given in
	 * String fields; validate only bounds each at 255 characters.
	 */
	private String generalPassword;
	private String generalUserName;
	private String host;
	/**
	 * key is one of four settings allowed up to 4000 characters in validate, with url,
	 * userGroupBaseDn and usersBaseDn; every other checked text stops at 255.
	 */
	private String key;
	/**
	 * Each ldapAttr field holds the name of one directory attribute as text, e.g. ldapAttrMail for
	 * the mail address; the value read from the directory is not kept here.
	 */
	private String ldapAttrAddress1;
	private String ldapAttrBirthCountry;
	private String ldapAttrBirthPlace;
	private String ldapAttrCity;
	private String ldapAttrCo;
	private String ldapAttrCompany;
	private String ldapAttrCountry;
	private String ldapAttrDepartment;
	private String ldapAttrFirstName;
	private String ldapAttrGroupName;
	private String ldapAttrLanguage;
	private String ldapAttrLastName;
	private String ldapAttrMail;
	private String ldapAttrMember;
	private String ldapAttrMemberOf;
	private String ldapAttrMiddleName;
	private String ldapAttrMobile;
	private String ldapAttrNationality;
	private String ldapAttrObjectGuid;
	private String ldapAttrObjectSid;
	private String ldapAttrOu;
	private String ldapAttrPhone;
	private String ldapAttrState;
	private String ldapAttrTitle;
	private String ldapAttrUserName;
	private String ldapAttrUserPrincipalName;
	private String ldapAttrZipCode;
	/**
	 * The ldapClass fields and the objectClass fields both hold object class names as text;
	 * nothing here links or compares the two groups.
	 */
	private String ldapClassGroup;
	private String ldapClassOrgUnit;
	private String ldapClassPerson;
	private String ldapClassUser;
	/**
	 * The four array settings have no entry in attributeNames and no check in validate; their
	 * setters keep the caller's array rather than a copy.
	 */
	private String[] ldapFilterAttributes;
	private String[] ldapGroupAttributes;
	private String[] ldapOuAttributes;
	private String[] ldapUserAttributes;
	private String login;
	/**
	 * modelName, like useCases, has no entry in attributeNames and no check in validate.
	 */
	private String modelName;
	private String negotiatorIp;
	/**
	 * A Long with no range check in validate; zero, negative and null values are kept unchanged.
	 */
	private Long nestedGroupsDepth;
	private String objectClassGroup;
	private String objectClassOu;
	private String objectClassUser;
	/**
	 * orgId is stored as given; nothing here looks it up or checks it.
	 */
	private Long orgId;
	private Boolean resolveName;
	private Boolean samAccountNameOnly;
	/**
	 * searchBase is limited to 255 characters in validate, while usersBaseDn and userGroupBaseDn
	 * may reach 4000.
	 */
	private String searchBase;
	private String serverName;
	private String url;
	private String urlAfterLogin;
	/**
	 * Matched by id in findUseCase; a null list gives the same answers as an empty one.
	 */
	private List<ExtLdapUseCase> useCases;
	private String userGroupBaseDn;
	/**
	 * Backs both getUserNameAttribute and getUsernameAttribute.
	 */
	private String userNameAttribute;
	private String userPwd;
	private String usersBaseDn;

	/**
	 * Lists the mapped attributes in alphabetical order of their fields, then "name", which has no
	 * field here and is read through the inherited getName; the array is shared by every instance
	 * and defAttributes returns it as is.
	 */
	private static final String[] attributeNames = {
		"active",
		"attrAccountName",
		"attrGroupMember",
		"attrGroupName",
		"attrOuName",
		"attrUserMemberOf",
		"dirName",
		"generalPassword",
		"generalUserName",
		"host",
		"key",
		"ldapAttrAddress1",
		"ldapAttrBirthCountry",
		"ldapAttrBirthPlace",
		"ldapAttrCity",
		"ldapAttrCo",
		"ldapAttrCompany",
		"ldapAttrCountry",
		"ldapAttrDepartment",
		"ldapAttrFirstName",
		"ldapAttrGroupName",
		"ldapAttrLanguage",
		"ldapAttrLastName",
		"ldapAttrMail",
		"ldapAttrMember",
		"ldapAttrMemberOf",
		"ldapAttrMiddleName",
		"ldapAttrMobile",
		"ldapAttrNationality",
		"ldapAttrObjectGuid",
		"ldapAttrObjectSid",
		"ldapAttrOu",
		"ldapAttrPhone",
		"ldapAttrState",
		"ldapAttrTitle",
		"ldapAttrUserName",
		"ldapAttrUserPrincipalName",
		"ldapAttrZipCode",
		"ldapClassGroup",
		"ldapClassOrgUnit",
		"ldapClassPerson",
		"ldapClassUser",
		"login",
		"negotiatorIp",
		"nestedGroupsDepth",
		"objectClassGroup",
		"objectClassOu",
		"objectClassUser",
		"orgId",
		"resolveName",
		"samAccountNameOnly",
		"searchBase",
		"serverName",
		"url",
		"urlAfterLogin",
		"userGroupBaseDn",
		"userNameAttribute",
		"userPwd",
		"usersBaseDn",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks lengths only: no setting is required, so an instance with nothing set passes.
	 * Unchecked are active, nestedGroupsDepth, orgId, resolveName, samAccountNameOnly, modelName,
	 * the four arrays, useCases and name.
	 */
	@Override
	public void validate() throws LookupException {
		// Most limits are 255 characters; e.g. a 300-character attrAccountName fails here, while a
		// 300-character url passes because its limit is 4000.
		checkMaxLength("attrAccountName", attrAccountName, 255);
		checkMaxLength("attrGroupMember", attrGroupMember, 255);
		checkMaxLength("attrGroupName", attrGroupName, 255);
		checkMaxLength("attrOuName", attrOuName, 255);
		checkMaxLength("attrUserMemberOf", attrUserMemberOf, 255);
		checkMaxLength("dirName", dirName, 255);
		checkMaxLength("generalPassword", generalPassword, 255);
		checkMaxLength("generalUserName", generalUserName, 255);
		checkMaxLength("host", host, 255);
		checkMaxLength("key", key, 4000);
		checkMaxLength("ldapAttrAddress1", ldapAttrAddress1, 255);
		checkMaxLength("ldapAttrBirthCountry", ldapAttrBirthCountry, 255);
		checkMaxLength("ldapAttrBirthPlace", ldapAttrBirthPlace, 255);
		checkMaxLength("ldapAttrCity", ldapAttrCity, 255);
		checkMaxLength("ldapAttrCo", ldapAttrCo, 255);
		checkMaxLength("ldapAttrCompany", ldapAttrCompany, 255);
		checkMaxLength("ldapAttrCountry", ldapAttrCountry, 255);
		checkMaxLength("ldapAttrDepartment", ldapAttrDepartment, 255);
		checkMaxLength("ldapAttrFirstName", ldapAttrFirstName, 255);
		checkMaxLength("ldapAttrGroupName", ldapAttrGroupName, 255);
		checkMaxLength("ldapAttrLanguage", ldapAttrLanguage, 255);
		checkMaxLength("ldapAttrLastName", ldapAttrLastName, 255);
		checkMaxLength("ldapAttrMail", ldapAttrMail, 255);
		checkMaxLength("ldapAttrMember", ldapAttrMember, 255);
		checkMaxLength("ldapAttrMemberOf", ldapAttrMemberOf, 255);
		checkMaxLength("ldapAttrMiddleName", ldapAttrMiddleName, 255);
		checkMaxLength("ldapAttrMobile", ldapAttrMobile, 255);
		checkMaxLength("ldapAttrNationality", ldapAttrNationality, 255);
		checkMaxLength("ldapAttrObjectGuid", ldapAttrObjectGuid, 255);
		checkMaxLength("ldapAttrObjectSid", ldapAttrObjectSid, 255);
		checkMaxLength("ldapAttrOu", ldapAttrOu, 255);
		checkMaxLength("ldapAttrPhone", ldapAttrPhone, 255);
		checkMaxLength("ldapAttrState", ldapAttrState, 255);
		checkMaxLength("ldapAttrTitle", ldapAttrTitle, 255);
		checkMaxLength("ldapAttrUserName", ldapAttrUserName, 255);
		checkMaxLength("ldapAttrUserPrincipalName", ldapAttrUserPrincipalName, 255);
		checkMaxLength("ldapAttrZipCode", ldapAttrZipCode, 255);
		checkMaxLength("ldapClassGroup", ldapClassGroup, 255);
		checkMaxLength("ldapClassOrgUnit", ldapClassOrgUnit, 255);
		checkMaxLength("ldapClassPerson", ldapClassPerson, 255);
		checkMaxLength("ldapClassUser", ldapClassUser, 255);
		checkMaxLength("login", login, 255);
		checkMaxLength("negotiatorIp", negotiatorIp, 255);
		checkMaxLength("objectClassGroup", objectClassGroup, 255);
		checkMaxLength("objectClassOu", objectClassOu, 255);
		checkMaxLength("objectClassUser", objectClassUser, 255);
		checkMaxLength("searchBase", searchBase, 255);
		checkMaxLength("serverName", serverName, 255);
		checkMaxLength("url", url, 4000);
		checkMaxLength("urlAfterLogin", urlAfterLogin, 255);
		checkMaxLength("userGroupBaseDn", userGroupBaseDn, 4000);
		checkMaxLength("userNameAttribute", userNameAttribute, 255);
		checkMaxLength("userPwd", userPwd, 255);
		checkMaxLength("usersBaseDn", usersBaseDn, 4000);
	}

	/**
	 * Returns null when never set, so callers that unbox it must check for null first.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getAttrAccountName() {
		return attrAccountName;
	}

	public void setAttrAccountName(String attrAccountName) {
		this.attrAccountName = attrAccountName;
	}

	public String getAttrGroupMember() {
		return attrGroupMember;
	}

	public void setAttrGroupMember(String attrGroupMember) {
		this.attrGroupMember = attrGroupMember;
	}

	public String getAttrGroupName() {
		return attrGroupName;
	}

	public void setAttrGroupName(String attrGroupName) {
		this.attrGroupName = attrGroupName;
	}

	public String getAttrOuName() {
		return attrOuName;
	}

	public void setAttrOuName(String attrOuName) {
		this.attrOuName = attrOuName;
	}

	public String getAttrUserMemberOf() {
		return attrUserMemberOf;
	}

	public void setAttrUserMemberOf(String attrUserMemberOf) {
		this.attrUserMemberOf = attrUserMemberOf;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public String getGeneralPassword() {
		return generalPassword;
	}

	public void setGeneralPassword(String generalPassword) {
		this.generalPassword = generalPassword;
	}

	public String getGeneralUserName() {
		return generalUserName;
	}

	public void setGeneralUserName(String generalUserName) {
		this.generalUserName = generalUserName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLdapAttrAddress1() {
		return ldapAttrAddress1;
	}

	public void setLdapAttrAddress1(String ldapAttrAddress1) {
		this.ldapAttrAddress1 = ldapAttrAddress1;
	}

	public String getLdapAttrBirthCountry() {
		return ldapAttrBirthCountry;
	}

	public void setLdapAttrBirthCountry(String ldapAttrBirthCountry) {
		this.ldapAttrBirthCountry = ldapAttrBirthCountry;
	}

	public String getLdapAttrBirthPlace() {
		return ldapAttrBirthPlace;
	}

	public void setLdapAttrBirthPlace(String ldapAttrBirthPlace) {
		this.ldapAttrBirthPlace = ldapAttrBirthPlace;
	}

	public String getLdapAttrCity() {
		return ldapAttrCity;
	}

	public void setLdapAttrCity(String ldapAttrCity) {
		this.ldapAttrCity = ldapAttrCity;
	}

	public String getLdapAttrCo() {
		return ldapAttrCo;
	}

	public void setLdapAttrCo(String ldapAttrCo) {
		this.ldapAttrCo = ldapAttrCo;
	}

	public String getLdapAttrCompany() {
		return ldapAttrCompany;
	}

	public void setLdapAttrCompany(String ldapAttrCompany) {
		this.ldapAttrCompany = ldapAttrCompany;
	}

	public String getLdapAttrCountry() {
		return ldapAttrCountry;
	}

	public void setLdapAttrCountry(String ldapAttrCountry) {
		this.ldapAttrCountry = ldapAttrCountry;
	}

	public String getLdapAttrDepartment() {
		return ldapAttrDepartment;
	}

	public void setLdapAttrDepartment(String ldapAttrDepartment) {
		this.ldapAttrDepartment = ldapAttrDepartment;
	}

	public String getLdapAttrFirstName() {
		return ldapAttrFirstName;
	}

	public void setLdapAttrFirstName(String ldapAttrFirstName) {
		this.ldapAttrFirstName = ldapAttrFirstName;
	}

	public String getLdapAttrGroupName() {
		return ldapAttrGroupName;
	}

	public void setLdapAttrGroupName(String ldapAttrGroupName) {
		this.ldapAttrGroupName = ldapAttrGroupName;
	}

	public String getLdapAttrLanguage() {
		return ldapAttrLanguage;
	}

	public void setLdapAttrLanguage(String ldapAttrLanguage) {
		this.ldapAttrLanguage = ldapAttrLanguage;
	}

	public String getLdapAttrLastName() {
		return ldapAttrLastName;
	}

	public void setLdapAttrLastName(String ldapAttrLastName) {
		this.ldapAttrLastName = ldapAttrLastName;
	}

	public String getLdapAttrMail() {
		return ldapAttrMail;
	}

	public void setLdapAttrMail(String ldapAttrMail) {
		this.ldapAttrMail = ldapAttrMail;
	}

	public String getLdapAttrMember() {
		return ldapAttrMember;
	}

	public void setLdapAttrMember(String ldapAttrMember) {
		this.ldapAttrMember = ldapAttrMember;
	}

	public String getLdapAttrMemberOf() {
		return ldapAttrMemberOf;
	}

	public void setLdapAttrMemberOf(String ldapAttrMemberOf) {
		this.ldapAttrMemberOf = ldapAttrMemberOf;
	}

	public String getLdapAttrMiddleName() {
		return ldapAttrMiddleName;
	}

	public void setLdapAttrMiddleName(String ldapAttrMiddleName) {
		this.ldapAttrMiddleName = ldapAttrMiddleName;
	}

	public String getLdapAttrMobile() {
		return ldapAttrMobile;
	}

	public void setLdapAttrMobile(String ldapAttrMobile) {
		this.ldapAttrMobile = ldapAttrMobile;
	}

	public String getLdapAttrNationality() {
		return ldapAttrNationality;
	}

	public void setLdapAttrNationality(String ldapAttrNationality) {
		this.ldapAttrNationality = ldapAttrNationality;
	}

	public String getLdapAttrObjectGuid() {
		return ldapAttrObjectGuid;
	}

	public void setLdapAttrObjectGuid(String ldapAttrObjectGuid) {
		this.ldapAttrObjectGuid = ldapAttrObjectGuid;
	}

	public String getLdapAttrObjectSid() {
		return ldapAttrObjectSid;
	}

	public void setLdapAttrObjectSid(String ldapAttrObjectSid) {
		this.ldapAttrObjectSid = ldapAttrObjectSid;
	}

	public String getLdapAttrOu() {
		return ldapAttrOu;
	}

	public void setLdapAttrOu(String ldapAttrOu) {
		this.ldapAttrOu = ldapAttrOu;
	}

	public String getLdapAttrPhone() {
		return ldapAttrPhone;
	}

	public void setLdapAttrPhone(String ldapAttrPhone) {
		this.ldapAttrPhone = ldapAttrPhone;
	}

	public String getLdapAttrState() {
		return ldapAttrState;
	}

	public void setLdapAttrState(String ldapAttrState) {
		this.ldapAttrState = ldapAttrState;
	}

	public String getLdapAttrTitle() {
		return ldapAttrTitle;
	}

	public void setLdapAttrTitle(String ldapAttrTitle) {
		this.ldapAttrTitle = ldapAttrTitle;
	}

	public String getLdapAttrUserName() {
		return ldapAttrUserName;
	}

	public void setLdapAttrUserName(String ldapAttrUserName) {
		this.ldapAttrUserName = ldapAttrUserName;
	}

	public String getLdapAttrUserPrincipalName() {
		return ldapAttrUserPrincipalName;
	}

	public void setLdapAttrUserPrincipalName(String ldapAttrUserPrincipalName) {
		this.ldapAttrUserPrincipalName = ldapAttrUserPrincipalName;
	}

	public String getLdapAttrZipCode() {
		return ldapAttrZipCode;
	}

	public void setLdapAttrZipCode(String ldapAttrZipCode) {
		this.ldapAttrZipCode = ldapAttrZipCode;
	}

	public String getLdapClassGroup() {
		return ldapClassGroup;
	}

	public void setLdapClassGroup(String ldapClassGroup) {
		this.ldapClassGroup = ldapClassGroup;
	}

	public String getLdapClassOrgUnit() {
		return ldapClassOrgUnit;
	}

	public void setLdapClassOrgUnit(String ldapClassOrgUnit) {
		this.ldapClassOrgUnit = ldapClassOrgUnit;
	}

	public String getLdapClassPerson() {
		return ldapClassPerson;
	}

	public void setLdapClassPerson(String ldapClassPerson) {
		this.ldapClassPerson = ldapClassPerson;
	}

	public String getLdapClassUser() {
		return ldapClassUser;
	}

	public void setLdapClassUser(String ldapClassUser) {
		this.ldapClassUser = ldapClassUser;
	}

	/**
	 * Returns the stored array itself, so a caller's change to its elements changes this instance.
	 */
	public String[] getLdapFilterAttributes() {
		return ldapFilterAttributes;
	}

	public void setLdapFilterAttributes(String[] ldapFilterAttributes) {
		this.ldapFilterAttributes = ldapFilterAttributes;
	}

	public String[] getLdapGroupAttributes() {
		return ldapGroupAttributes;
	}

	public void setLdapGroupAttributes(String[] ldapGroupAttributes) {
		this.ldapGroupAttributes = ldapGroupAttributes;
	}

	public String[] getLdapOuAttributes() {
		return ldapOuAttributes;
	}

	public void setLdapOuAttributes(String[] ldapOuAttributes) {
		this.ldapOuAttributes = ldapOuAttributes;
	}

	public String[] getLdapUserAttributes() {
		return ldapUserAttributes;
	}

	public void setLdapUserAttributes(String[] ldapUserAttributes) {
		this.ldapUserAttributes = ldapUserAttributes;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getNegotiatorIp() {
		return negotiatorIp;
	}

	public void setNegotiatorIp(String negotiatorIp) {
		this.negotiatorIp = negotiatorIp;
	}

	public Long getNestedGroupsDepth() {
		return nestedGroupsDepth;
	}

	public void setNestedGroupsDepth(Long nestedGroupsDepth) {
		this.nestedGroupsDepth = nestedGroupsDepth;
	}

	public String getObjectClassGroup() {
		return objectClassGroup;
	}

	public void setObjectClassGroup(String objectClassGroup) {
		this.objectClassGroup = objectClassGroup;
	}

	public String getObjectClassOu() {
		return objectClassOu;
	}

	public void setObjectClassOu(String objectClassOu) {
		this.objectClassOu = objectClassOu;
	}

	public String getObjectClassUser() {
		return objectClassUser;
	}

	public void setObjectClassUser(String objectClassUser) {
		this.objectClassUser = objectClassUser;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getResolveName() {
		return resolveName;
	}

	public void setResolveName(Boolean resolveName) {
		this.resolveName = resolveName;
	}

	public Boolean getSamAccountNameOnly() {
		return samAccountNameOnly;
	}

	public void setSamAccountNameOnly(Boolean samAccountNameOnly) {
		this.samAccountNameOnly = samAccountNameOnly;
	}

	public String getSearchBase() {
		return searchBase;
	}

	public void setSearchBase(String searchBase) {
		this.searchBase = searchBase;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}

	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}

	/**
	 * Returns the stored list itself and the setter keeps the caller's list, so later changes to
	 * it show in hasUseCase and the other lookups.
	 */
	public List<ExtLdapUseCase> getUseCases() {
		return useCases;
	}

	public void setUseCases(List<ExtLdapUseCase> useCases) {
		this.useCases = useCases;
	}

	/**
	 * Scans the list in order and returns the first entry whose id equals useCaseId, so with
	 * duplicate ids the later entries are never found; the int is widened to long for the compare.
	 * Example: ids [null, 2, 5, 2] with useCaseId 2 return the second element, and useCaseId 3
	 * returns null.
	 */
	private ExtLdapUseCase findUseCase(int useCaseId) {
		// A null list yields null, the same answer as no match.
		if (useCases != null) {
			for (ExtLdapUseCase useCase : useCases) {
				// The null check comes first because calling longValue on a null id would throw;
				// entries without an id are skipped.
				if (useCase.getUseCaseId() != null && useCase.getUseCaseId().longValue() == useCaseId) {
					return useCase;
				}
			}
		}
		return null;
	}

	/**
	 * @param useCaseId the id of the use case (see {@link LdapUseCaseType})
	 * @return true when the directory serves the use case
	 */
	public boolean hasUseCase(int useCaseId) {
		// True exactly when findUseCase finds an entry, whatever that entry's group or search
		// attributes hold.
		return findUseCase(useCaseId) != null;
	}

	/**
	 * @param useCaseId the id of the use case (see {@link LdapUseCaseType})
	 * @return the LDAP group a user must belong to for the use case, or null
	 */
	public String getRequiredUserGroup(int useCaseId) {
		// Each call scans the list again; no match is cached between calls.
		ExtLdapUseCase useCase = findUseCase(useCaseId);
		// Null here covers two cases, no matching use case or a matching one without a group, and
		// the returned value alone cannot tell them apart.
		return useCase == null ? null : useCase.getRequiredUserGroup();
	}

	/**
	 * @param useCaseId the id of the use case (see {@link LdapUseCaseType})
	 * @return the LDAP attributes users are searched by for the use case, separated by ';', or null
	 */
	public String getSearchAttributes(int useCaseId) {
		ExtLdapUseCase useCase = findUseCase(useCaseId);
		// Same lookup as getRequiredUserGroup; the text is returned unsplit, so splitting it is
		// left to the caller.
		return useCase == null ? null : useCase.getSearchAttributes();
	}

	public String getUserGroupBaseDn() {
		return userGroupBaseDn;
	}

	public void setUserGroupBaseDn(String userGroupBaseDn) {
		this.userGroupBaseDn = userGroupBaseDn;
	}

	public String getUserNameAttribute() {
		return userNameAttribute;
	}

	public void setUserNameAttribute(String userNameAttribute) {
		this.userNameAttribute = userNameAttribute;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getUsersBaseDn() {
		return usersBaseDn;
	}

	public void setUsersBaseDn(String usersBaseDn) {
		this.usersBaseDn = usersBaseDn;
	}

	/**
	 * The same attribute as dirName.
	 */
	public String getDirectoryName() {
		// Reads the same dirName field as getDirName, so both always return the same value.
		return dirName;
	}

	/**
	 * Writes dirName, replacing what setDirName stored; validate applies the 255-character limit
	 * to it.
	 */
	public void setDirectoryName(String directoryName) {
		this.dirName = directoryName;
	}

	/**
	 * The same attribute as userNameAttribute.
	 */
	public String getUsernameAttribute() {
		// Alias of getUserNameAttribute over the one userNameAttribute field; the names differ
		// only in the case of the n.
		return userNameAttribute;
	}

	/**
	 * Writes userNameAttribute, replacing what setUserNameAttribute stored; validate limits it to
	 * 255 characters.
	 */
	public void setUsernameAttribute(String usernameAttribute) {
		this.userNameAttribute = usernameAttribute;
	}

	/** The name of the directory as the service that approves signatures. */
	public String getServiceName() {
		// Returns the inherited name, listed last in attributeNames, not dirName; the two can
		// differ, as nothing here keeps them in step.
		return getName();
	}
}
