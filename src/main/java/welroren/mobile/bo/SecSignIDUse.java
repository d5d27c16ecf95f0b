package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Records one use of a SecSignID. validate() requires the two ids and caps the length of the
 * address, type and user-agent strings.
 */
public class SecSignIDUse extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20190517001L;
	
	// Attributes
	private Long secSignIdId;
	private Long secSignIdUseTypeId;
	private String serviceIpAddr;
	private String serviceStatedAddr;
	private String serviceType;
	private String pluginName;
	private String mobileIpAddr;
	private String browserIpAddr;
	private Long pinUserIdId;
	private Long deviceIndex;
	private String browserUserAgent;
	private Long asn1MessageTypeId;

	//
	private static final String [] attributeNames = {
			"SecSignIdId", 
			"DateCreated",
			"SecSignIDUseTypeId",
			"ServiceIpAddr",
			"serviceStatedAddr",
			"serviceType",
			"pluginName",
			"MobileIpAddr",
			"BrowserIpAddr",
			"BrowserUserAgent",
			"AuthSessionId",
			"PinUserIdId",
			"DeviceIndex",
			"ASN1MessageTypeId"
			};
	
	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		// This returns the shared static array. Any change a caller makes to it affects every
		// instance.
		return attributeNames;
	}

	/**	
	 * Validate this BO instance. 
	 * Throws LookupException if not valid.
	 */
	@Override
	public void validate() throws LookupException {
		// SecSignIdId and SecSignIDUseTypeId are required. All string fields may be null. The
		// checks run in order, and the first failure throws, so each call reports only one error.
		Long stId, stuTypeId;
		String str;
		
		// The field names passed to LookupException follow the attribute spelling, e.g.
		// "SecSignIDUseTypeId".
		if ((stId = getSecSignIdId()) == null)
			throw new LookupException(this, "SecSignIdId", BoErrorType.MISSING);
		if ((stuTypeId = getSecSignIdUseTypeId()) == null)
			throw new LookupException(this, "SecSignIDUseTypeId", BoErrorType.MISSING);		
		// The limits are inclusive. A 100-character address passes and 101 characters throws
		// TOO_LONG. The IP fields allow 100 characters, ServiceType and BrowserUserAgent allow
		// 255.
		if ((str = getServiceIpAddr()) != null && str.length() > 100)
			throw new LookupException(this, "ServiceIpAddr", BoErrorType.TOO_LONG);		
		// serviceStatedAddr and pluginName have no length check in this method.
		if ((str = getServiceType()) != null && str.length() > 255)
			throw new LookupException(this, "ServiceType", BoErrorType.TOO_LONG);		
		if ((str = getMobileIpAddr()) != null && str.length() > 100)
			throw new LookupException(this, "MobileIpAddr", BoErrorType.TOO_LONG);	
		if ((str = getBrowserIpAddr()) != null && str.length() > 100)
			throw new LookupException(this, "BrowserIpAddr", BoErrorType.TOO_LONG);		
		if ((str = getBrowserUserAgent()) != null && str.length() > 255)
			throw new LookupException(this, "BrowserUserAgent", BoErrorType.TOO_LONG);			
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getSecSignIdUseTypeId() {
		return secSignIdUseTypeId;
	}

	public void setSecSignIdUseTypeId(Long secSignIdUseTypeId) {
		this.secSignIdUseTypeId = secSignIdUseTypeId;
	}

	public String getServiceIpAddr() {
		return serviceIpAddr;
	}

	public void setServiceIpAddr(String serviceIpAddr) {
		this.serviceIpAddr = serviceIpAddr;
	}

	public String getServiceStatedAddr() {
		return serviceStatedAddr;
	}

	public void setServiceStatedAddr(String serviceStatedAddr) {
		this.serviceStatedAddr = serviceStatedAddr;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getMobileIpAddr() {
		return mobileIpAddr;
	}

	public void setMobileIpAddr(String mobileIpAddr) {
		this.mobileIpAddr = mobileIpAddr;
	}

	public String getBrowserIpAddr() {
		return browserIpAddr;
	}

	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}

	public Long getPinUserIdId() {
		return pinUserIdId;
	}

	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public void setAsn1MessageTypeId(Long asn1MessageTypeId) {
		this.asn1MessageTypeId = asn1MessageTypeId;
	}
	

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public Long getAsn1MessageTypeId() {
		return asn1MessageTypeId;
	}

	// The code that records the uses names the columns by what it stores in them.

	/** The use type; the same as {@link #getSecSignIdUseTypeId()}. */
	public Long getUseTypeId() {
		return secSignIdUseTypeId;
	}

	public void setUseTypeId(Long useTypeId) {
		this.secSignIdUseTypeId = useTypeId;
	}

	public void setUseType(Long useType) {
		this.secSignIdUseTypeId = useType;
	}

	/** The use type that tells the outcome, for example of a TOTP log-in (35 valid, 36 invalid). */
	public void setStatus(Long status) {
		this.secSignIdUseTypeId = status;
	}

	/** The same as {@link #setId(Long)}. */
	public void setSecSignIdUseId(Long id) {
		setId(id);
	}

	public void setUseId(Long id) {
		setId(id);
	}

	/** The id of the use record; the same as {@link #getId()}. */
	public Long getUseId() {
		return getId();
	}

	/** When the SecSign ID was used; the creation date of the record. */
	public Date getUseDate() {
		return getCreationDate();
	}

	/** When the SecSign ID was used; the creation date of the record. */
	public void setUseDate(Date useDate) {
		setDateCreated(useDate);
	}

	/** The address of the mobile device. */
	public void setIpAddress(String ipAddress) {
		this.mobileIpAddr = ipAddress;
	}

	/** The address of the browser or client. */
	public void setClientIp(String clientIp) {
		this.browserIpAddr = clientIp;
	}

	public void setClientAddress(String clientAddress) {
		this.browserIpAddr = clientAddress;
	}

	/** The address the service was reached at. */
	public void setAddress(String address) {
		this.serviceIpAddr = address;
	}

	public void setServerName(String serverName) {
		this.serviceIpAddr = serverName;
	}

	/** The address (URL) the service stated. */
	public void setServiceAddress(String serviceAddress) {
		this.serviceStatedAddr = serviceAddress;
	}

	public void setRequestPath(String requestPath) {
		this.serviceStatedAddr = requestPath;
	}

	/** The URL of the app the use came from; the stated service address. */
	public String getAppUrl() {
		return serviceStatedAddr;
	}

	/** The name of the service, or the API it was reached through (OIDC, SAML). */
	public void setServiceName(String serviceName) {
		this.serviceType = serviceName;
	}

	public void setApiType(String apiType) {
		this.serviceType = apiType;
	}

	/** The provider (plugin or client) the use came through. */
	public void setServiceProvider(String serviceProvider) {
		this.pluginName = serviceProvider;
	}

	public void setClientId(String clientId) {
		this.pluginName = clientId;
	}

	/** The user agent of the browser or client. */
	public void setUserAgent(String userAgent) {
		this.browserUserAgent = userAgent;
	}

	public void setClientInfo(String clientInfo) {
		this.browserUserAgent = clientInfo;
	}

	/** The index of the mobile device; the same as the device index. */
	public Long getMobileDeviceIndex() {
		return deviceIndex;
	}

	public void setMobileDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	/** The user whose SecSign ID was used (the PIN user id column). */
	public void setUserIdId(Long userIdId) {
		this.pinUserIdId = userIdId;
	}

	/** The code of the app message the use answered. */
	public void setMessageCode(Long messageCode) {
		this.asn1MessageTypeId = messageCode;
	}

	/** Reads at most the given number of uses. */
	public void setMaxResults(long maxResults) {
		setLimit(maxResults);
	}

	/** Selects the columns set in the template only. */
	public void setTemplate(SecSignIDUse template) {
		setSelectListPattern(template);
	}

	/** The user logged in when the use happened; kept with the object, the table has no column for it. */
	private transient String loggedInUserName;

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public void setLoggedInUserName(String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}
}
