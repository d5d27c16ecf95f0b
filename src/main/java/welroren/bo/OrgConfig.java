/*
 * Holds one organization's configuration: logo ids and alignment codes for several screens, a
 * favicon, defaults for language, region and phone prefix, a font, base URLs and HTML meta values.
 * The configuration is keyed by the organization's id itself. validate first runs the Entity
 * checks, then caps the text fields at 255 or 20 characters; the id fields get no check here.
 * getDefaultEmailLogoId and getDefaultEmailFontId supply the service logo and the dashboard font,
 * so an e-mail group that leaves its own logo or font empty can fall back on them.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * Org Config for one organization 
 */
public class OrgConfig extends Entity {
    private static final long serialVersionUID = 20250502001L;
	
	/**
	 * Lists orgId, dateChanged and modifiedBy, which live in Entity rather than in fields here;
	 * orgId is Entity's own id.
	 */
	private static final String[] attributeNames = { "orgId", "dateChanged", "modifiedBy", 
	"serviceNameId", "serviceLogoId", "serviceLogoAlignm", 
	"loginLogoId", "loginLogoAlignm", "extSigLogoId", "extSigLogoAlignm", 
	"secSignAppLogoId", "favIconId", "isTestEnv", "defaultLang", "defaultRegion", 
	"defaultPhonePrefix", "userEntityNameId", "dashboardFontId",
	"baseUrl", "baseUrlInProp", "metaRobots", "metaAuthor", "unqIdsOrgTenants",
	"sourceOrgId"
	 };
	
	/**
	 * Logo ids come paired with alignment codes for three screens: service, login and external
	 * signature. secSignAppLogoId and favIconId have no alignment.
	 */
	private Long    serviceNameId;
	private Long    serviceLogoId;
	private Long    serviceLogoAlignm;
	private Long    loginLogoId;
	private Long    loginLogoAlignm;
	private Long    extSigLogoId;
	private Long    extSigLogoAlignm;
	private Long    secSignAppLogoId;
	private Long    favIconId;
	private Boolean isTestEnv;
	/**
	 * These three defaults are plain strings that validate limits to 20 characters each.
	 */
	private String  defaultLang;
	private String  defaultRegion;
	private String  defaultPhonePrefix;
	private Long    userEntityNameId;
	private Long    dashboardFontId;
	private String  baseUrl;
	private String  baseUrlInProp;
	private String  metaRobots;
	private String  metaAuthor;
	private Boolean unqIdsOrgTenants;
	/**
	 * The organization this configuration was imported from, null for one made here.
	 */
	private Long    sourceOrgId;
	
	/**
	 * list of tenant org ids 
	 */
	private String orgTenantIds;
	
	/**
	 * Because orgId is the id attribute, getOrgId and setOrgId map onto Entity's id rather than
	 * onto a field, giving one configuration per organization.
	 */
	@Override public String getIdAttributeName() { return "orgId"; }
	@Override public boolean isAuditable() { return false; }
	@Override public String[] defAttributes() { return attributeNames; }
	
	@Override
	public void validate() throws LookupException {
		
        // super.validate runs first, so any failure from Entity's own checks is reported before
        // these length limits.
        super.validate();
        
        // The URLs and meta values share a 255 limit, while the locale defaults get 20, so a
        // 21-character region fails the check.
        checkLength("baseUrl", getBaseUrl(), 255);
        checkLength("baseUrlInProp", getBaseUrlInProp(), 255);
        checkLength("defaultLang", getDefaultLang(), 20);
        checkLength("defaultRegion", getDefaultRegion(), 20);
        checkLength("defaultPhonePrefix", getDefaultPhonePrefix(), 20);
        
        checkLength("metaRobots", getMetaRobots(), 255);
        checkLength("metaAuthor", getMetaAuthor(), 255);
    }
	
	/** The organization, which is the id of its configuration (column orgId). */
	public Long getOrgId() { return getId(); }
	public void setOrgId(Long orgId) { setId(orgId); }
	public Long getSourceOrgId() { return sourceOrgId; }
	public void setSourceOrgId(Long sourceOrgId) { this.sourceOrgId = sourceOrgId; }
	public String getBaseUrl() { return baseUrl; }
	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
	public String getBaseUrlInProp() { return baseUrlInProp; }
	public void setBaseUrlInProp(String baseUrlInProp) { this.baseUrlInProp = baseUrlInProp; }
	
	public Long getServiceNameId() { return serviceNameId; }
	public void setServiceNameId(Long serviceNameId) { this.serviceNameId = serviceNameId;}
	public Long getServiceLogoId() { return serviceLogoId; }
	public void setServiceLogoId(Long serviceLogoId) { this.serviceLogoId = serviceLogoId; }
	public Long getServiceLogoAlignm() { return serviceLogoAlignm; }
	public void setServiceLogoAlignm(Long serviceLogoAlignm) { this.serviceLogoAlignm = serviceLogoAlignm; }	
	
	public Long getLoginLogoId() { return loginLogoId; }
	public void setLoginLogoId(Long loginLogoId) { this.loginLogoId = loginLogoId; }
	public void setLoginLogoAlignm(Long loginLogoAlignm) { this.loginLogoAlignm = loginLogoAlignm; }

	public Long getLoginLogoAlignm() {
		return loginLogoAlignm;
	}
	public Long getExtSigLogoId() { return extSigLogoId; }
	public void setExtSigLogoId(Long extSigLogoId) { this.extSigLogoId = extSigLogoId; }
	public Long getExtSigLogoAlignm() { return extSigLogoAlignm; }
	public void setExtSigLogoAlignm(Long extSigLogoAlignm) { this.extSigLogoAlignm = extSigLogoAlignm; }
	public Long getSecSignAppLogoId() { return secSignAppLogoId; }
	public void setSecSignAppLogoId(Long secSignAppLogoId) { this.secSignAppLogoId = secSignAppLogoId; }
	public Long getFavIconId() { return favIconId; }	
	public void setFavIconId(Long favIconId) { this.favIconId = favIconId; }

	/**
	 * The getter is named isTestEnv but returns a Boolean, so it can return null.
	 */
	public Boolean isTestEnv() { return isTestEnv; }
	public void setTestEnv(Boolean isTestEnv) { this.isTestEnv = isTestEnv; }
	public String getDefaultLang() { return defaultLang; }
	public void setDefaultLang(String defaultLang) { this.defaultLang = defaultLang; }		
	public String getDefaultRegion() { return defaultRegion; }
	public void setDefaultRegion(String defaultRegion) { this.defaultRegion = defaultRegion; }	
	public String getDefaultPhonePrefix() { return defaultPhonePrefix; }
	public void setDefaultPhonePrefix(String defaultPhonePrefix) { this.defaultPhonePrefix = defaultPhonePrefix; }
	
	public Long getUserEntityNameId() { return userEntityNameId; }
	public void setUserEntityNameId(Long userEntityNameId) { this.userEntityNameId = userEntityNameId;	}	
	public Long getDashboardFontId() { return dashboardFontId; }
	public void setDashboardFontId(Long dashboardFontId) { this.dashboardFontId = dashboardFontId; }
	/** The logo of an email group without its own logo: the service logo. */
	public Long getDefaultEmailLogoId() { return serviceLogoId; }
	/** The font of an email group without its own font: the dashboard font. */
	public Long getDefaultEmailFontId() { return dashboardFontId; }
	
	public String getMetaRobots() { return metaRobots; }
	public void setMetaRobots(String metaRobots) { this.metaRobots = metaRobots; }
	public String getMetaAuthor() { return metaAuthor; }
	public void setMetaAuthor(String metaAuthor) { this.metaAuthor = metaAuthor; }
	public Boolean getUnqIdsOrgTenants() { return unqIdsOrgTenants; }
	public void setUnqIdsOrgTenants(Boolean unqIdsOrgTenants) { this.unqIdsOrgTenants = unqIdsOrgTenants; }
	
	@Override 
	public String toString() { 
		// Prints only the id and the base URL; the other settings are left out.
		return "OrgConfig (orgid:" + getOrgId() + ", baseurl: "+ getBaseUrl() + ")";
	}
	
	public void setOrgTenantIds(String orgTenantIds) {
		this.orgTenantIds = orgTenantIds;		
	}

}
