/*
 * Records one plugin registration: creation date, contact email, requesting IP address, a pin id,
 * the site's URL and name, the plugin type and name, and when its information was last updated.
 * validate runs its checks in a fixed order and throws at the first failure. It does not check
 * secSignIdId or lastInfoUpdate.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class PluginReg extends Entity {

	private static final long serialVersionUID = 20200824001L;
	
	/**
	 * dateCreated is listed here but has no field in this class; it is read through the inherited
	 * getDateCreated.
	 */
	private static final String attributeNames[] = { "secSignIdId", "dateCreated", "email", "ipAddress", "pinId", "url", "siteName", "pluginTypeId", "pluginName", "lastInfoUpdate" };
	private Long secSignIdId;
	private String email;
	private String ipAddress;
	private Long pinId;
	private String url;
	private String siteName;
	private Long pluginTypeId;
	private String pluginName;
	private Date lastInfoUpdate;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		
		// The inherited creation date is checked first, so an object without it fails on
		// dateCreated even when every other field is also missing.
		if (getDateCreated() == null) {
			throw new LookupException(this, "dateCreated", BoErrorType.VALUE_REQUIRED);
		} 
		
		String email = getEmail();
		// Email is the only optional text field. Null passes, and a non-null value of up to 255
		// characters is accepted.
		if (email != null) {
			if (email.length() > 255) {
				throw new LookupException(this, "email", BoErrorType.VALUE_TOO_LONG);
			}
		}
		
		String ipAddress = getIpAddress();
		if (ipAddress == null) {
			throw new LookupException(this, "ipAddress", BoErrorType.VALUE_REQUIRED);
		} else if (ipAddress.length() > 100) {
			throw new LookupException(this, "ipAddress", BoErrorType.VALUE_TOO_LONG);
		}
		
		// pinId, and later pluginTypeId, need only be non-null. No range is checked, so 0 or a
		// negative id passes.
		if (getPinId() == null) {
			throw new LookupException(this, "pinId", BoErrorType.VALUE_REQUIRED);
		} 
		
		String url = getUrl();
		if (url == null) {
			throw new LookupException(this, "url", BoErrorType.VALUE_REQUIRED);
		} else if (url.length() > 255) {
			throw new LookupException(this, "url", BoErrorType.VALUE_TOO_LONG);
		}
		
		String siteName = getSiteName();
		if (siteName == null) {
			throw new LookupException(this, "siteName", BoErrorType.VALUE_REQUIRED);
		} else if (siteName.length() > 255) {
			throw new LookupException(this, "siteName", BoErrorType.VALUE_TOO_LONG);
		}
		
		if (getPluginTypeId() == null) {
			throw new LookupException(this, "pluginTypeId", BoErrorType.VALUE_REQUIRED);
		} 
		
		String pluginName = getPluginName();
		if (pluginName == null) {
			throw new LookupException(this, "pluginName", BoErrorType.VALUE_REQUIRED);
		} else if (pluginName.length() > 255) {
			throw new LookupException(this, "pluginName", BoErrorType.VALUE_TOO_LONG);
		}
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Long getPinId() {
		return pinId;
	}

	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public Long getPluginTypeId() {
		return pluginTypeId;
	}

	public void setPluginTypeId(Long pluginTypeId) {
		this.pluginTypeId = pluginTypeId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * Date is mutable and is stored and returned as the same object, so a caller that changes it
	 * changes this registration.
	 */
	public Date getLastInfoUpdate() {
		return lastInfoUpdate;
	}

	public void setLastInfoUpdate(Date lastInfoUpdate) {
		this.lastInfoUpdate = lastInfoUpdate;
	}
}
